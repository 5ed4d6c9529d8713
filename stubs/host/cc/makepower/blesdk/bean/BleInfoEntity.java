/*
 * 替身：代替宿主 BLE 插件的 API（宿主在运行时提供 cc.makepower.blesdk，任何仓库都不提供）。
 */
package cc.makepower.blesdk.bean;

import java.util.Date;

/**
 * 蓝牙钥匙信息
 */
public class BleInfoEntity {

    private int batteryPower;                                                   //剩余电量，百分比
    private Date clock;                                                         //钥匙时间
    private String hardwareVersion;                                             //硬件版本号
    private String firmwareVersion;                                             //固件版本号

    public int getBatteryPower() {
        return batteryPower;
    }

    public void setBatteryPower(int batteryPower) {
        this.batteryPower = batteryPower;
    }

    public Date getClock() {
        return clock;
    }

    public void setClock(Date clock) {
        this.clock = clock;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
