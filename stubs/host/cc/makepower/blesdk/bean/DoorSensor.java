/*
 * 替身：代替宿主 BLE 插件的 API（宿主在运行时提供 cc.makepower.blesdk，任何仓库都不提供）。
 */
package cc.makepower.blesdk.bean;

/**
 * 门磁状态
 */
public enum DoorSensor {
    ON,              //门磁闭合
    OFF              //门磁断开
}
