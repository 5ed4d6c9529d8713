package com.sj.hnttsdkbase;

/**
 * 状态、收发消息的回调
 */
public interface SDKStatusCallback {

    /**
     * 蓝牙收发事件类型
     */
    enum HNTTBleEventType {
        /**
         * A single getBleInfo request and its reply report all four types, as the tests expect.
         */
        SEND_PACKAGE,                   //发送指令包（未加密）
        SEND_DATA,                      //写入通道的分段数据
        RECEIVE_DATA,                   //收到的分段数据
        RECEIVED_PACKAGE                //收全并解析的指令包（未加密）
    }

    /**
     * 状态改变
     *
     * @param eventType 事件类型
     * @param message   Hex 字符串，以空格分隔
     */
    void onStatusChanged(HNTTBleEventType eventType, String message);
}
