/*
 * 替身：代替宿主 BLE 插件的 API（宿主在运行时提供 cc.makepower.blesdk，任何仓库都不提供）。
 */
package cc.makepower.blesdk.bean;

/**
 * 日志类型
 */
public enum LogType {
    KEY,             //钥匙开锁
    BLE,             //蓝牙开锁
    FSU              //FSU 开锁
}
