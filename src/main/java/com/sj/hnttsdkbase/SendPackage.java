/*
 * Pairs a command packet with the WorkStatus ordinal to run when it is sent. Both fields are
 * public and mutable.
 */
package com.sj.hnttsdkbase;

/**
 * 等待发送的指令
 */
public class SendPackage {

    public SDKPackage sdkPack;                                                  //待发送的指令包
    public int sendStatus;                                                      //发送时执行的事务，WorkStatus 的序号

    public SendPackage(SDKPackage sdkPack, int sendStatus) {
        this.sdkPack = sdkPack;
        this.sendStatus = sendStatus;
    }
}
