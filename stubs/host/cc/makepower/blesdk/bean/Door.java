/*
 * 替身：代替宿主 BLE 插件的 API（宿主在运行时提供 cc.makepower.blesdk，任何仓库都不提供）。
 */
package cc.makepower.blesdk.bean;

/**
 * 门状态
 */
public enum Door {
    CLOSE,           //关门上锁
    OPEN,            //开门
    UNLOCK,          //未上锁
    UNKNOWN          //未知
}
