/*
 * Keeps command packets in insertion order. Every method locks the instance, so one thread can add
 * packets while another reads the head.
 */
package com.sj.hnttsdkbase;

import java.util.LinkedList;

/**
 * 待发送的指令集，先进先出
 */
public class SendPackageBuffer {

    private final LinkedList<SendPackage> packages = new LinkedList<>();       //待发送的指令

    /**
     * 加入一条待发送的指令
     *
     * @param sdkPackage 指令包
     * @param sendStatus 发送时执行的事务，WorkStatus 的序号
     */
    public synchronized void Add(SDKPackage sdkPackage, int sendStatus) {
        packages.add(new SendPackage(sdkPackage, sendStatus));
    }

    /**
     * 清空待发送的指令
     */
    public synchronized void Clear() {
        packages.clear();
    }

    /**
     * @return 待发送的指令数
     */
    public synchronized int Size() {
        return packages.size();
    }

    /**
     * @return 最早加入的指令，没有时为 null
     */
    public synchronized SendPackage getFirstPackage() {
        // The packet is not removed here. The caller must call RemoveFirstPackage afterwards, or
        // the same packet is returned again.
        return packages.peekFirst();
    }

    /**
     * 移除最早加入的指令
     */
    public synchronized void RemoveFirstPackage() {
        packages.pollFirst();
    }
}
