/*
 * Joins bytes received in chunks and cuts them into frames. A frame starts with the 0xAA head, and
 * its second byte counts the bytes that follow. Each GetPackageData call returns at most one
 * frame, so callers should call it repeatedly after AddData.
 */
package com.sj.hnttsdkbase;

import java.util.Arrays;

/**
 * 接收包缓存：把分段收到的数据拼成完整的帧
 */
public class SDKReceiveBuffer {

    private byte[] buffer = new byte[0];                                        //已收到、未取出的数据

    /**
     * 加入收到的数据
     *
     * @param data   收到的数据
     * @param length 有效长度
     */
    public void AddData(byte[] data, int length) {
        int oldLength = buffer.length;
        buffer = Arrays.copyOf(buffer, oldLength + length);
        System.arraycopy(data, 0, buffer, oldLength, length);
    }

    /**
     * 取出一个完整的帧，帧头前的数据丢弃，帧后的数据保留
     *
     * @return 完整的帧；数据未收全时为 null
     */
    public byte[] GetPackageData() {
        int start = 0;
        // Bytes before the head are dropped even when no frame can be returned yet.
        while (start < buffer.length && (buffer[start] & 0xFF) != SDKPackage.HEAD) {
            start++;
        }
        buffer = Arrays.copyOfRange(buffer, start, buffer.length);

        // For example, a second byte of 0x05 means a frame of 7 bytes. With fewer than 2 bytes the
        // length is still unknown, so the data counts as incomplete.
        int frameLength = buffer.length < 2 ? Integer.MAX_VALUE : (buffer[1] & 0xFF) + 2;
        if (buffer.length < frameLength) {                                      //数据未收全
            return null;
        }

        byte[] frame = Arrays.copyOf(buffer, frameLength);
        buffer = Arrays.copyOfRange(buffer, frameLength, buffer.length);
        return frame;
    }
}
