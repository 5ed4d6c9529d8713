/*
 * Checks the protocol layer without Bluetooth: frame layout and key encryption, decoding with the
 * right key and with a wrong one, reassembly in the receive buffer, hex parsing, BCD dates and
 * error-code text.
 */
package com.sj.hnttsdkbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * 帧格式、接收缓存与工具函数的规则
 */
public class SDKProtocolTest {

    private static final byte[] KEY = {0x12, 0x34, 0x56, (byte) 0xFE};

    @Test
    public void aFrame_isLaidOutAndEncryptedAsTheProtocolSays() {
        SDKPackage sdkPackage = SDKProtocol.buildReadKeyInfo(KEY);
        // Signal 49 is 0x0031, LEN counts the 8 bytes after it, and the check is
        // 08^01^00^31^12^34^56^FE = B6.
        assertEquals("AA 08 01 00 31 12 34 56 FE B6", SDKUtil.bytesToHex(sdkPackage.toUnEncryptBytes(), " "));
        // Bytes from SIGNAL on are XORed with the repeating key (00^12 = 12, 31^34 = 05, …). The
        // check byte is left out, so it stays B6.
        assertEquals("AA 08 01 12 05 44 CA 44 CA B6", SDKUtil.bytesToHex(sdkPackage.toBytes(KEY), " "));
    }

    @Test
    public void aFrame_roundTripsWithItsKeyOnly() {
        byte[] id = {0x01, 0x02, 0x03, 0x04};
        byte[] time = {0x26, 0x01, 0x01, 0x08, 0x00};
        SDKPackage sent = SDKProtocol.buildOpenLockBatch(KEY, id, id, (byte) 9, time, time, id, new byte[8], id);
        byte[] frame = sent.toBytes(KEY);

        SDKPackage received = SDKProtocol.fromBytes(frame, KEY);
        assertEquals(13, received.getSignal());
        assertArrayEquals(sent.getParas(), received.getParas());
        assertTrue(SDKProtocol.isAreaIDValid(received));

        // xorWithKey accepts any key, so a wrong key is caught only when the recomputed check byte
        // fails to match.
        assertNull(SDKProtocol.fromBytes(frame, new byte[4]));                  //另一个密钥
        frame[frame.length - 1] ^= 0x01;
        assertNull(SDKProtocol.fromBytes(frame, KEY));                          //校验错误
    }

    @Test
    public void receiveBuffer_joinsPiecesDropsBytesBeforeHeadAndKeepsWhatFollows() {
        byte[] first = SDKProtocol.buildReadKeyInfo(KEY).toBytes(KEY);
        byte[] second = SDKProtocol.buildOpenStepOne(KEY, new byte[4]).toBytes(KEY);
        SDKReceiveBuffer buffer = new SDKReceiveBuffer();

        // Two junk bytes plus the first three bytes of a frame are not a complete frame yet.
        buffer.AddData(new byte[]{0x01, 0x02, first[0], first[1], first[2]}, 5);
        assertNull(buffer.GetPackageData());

        // Builds the rest of the first frame followed by the whole second frame: copyOfRange pads
        // with zeros past the end, and the second frame is then copied into that space.
        byte[] rest = Arrays.copyOfRange(first, 3, first.length + second.length);
        System.arraycopy(second, 0, rest, first.length - 3, second.length);
        buffer.AddData(rest, rest.length);
        assertArrayEquals(first, buffer.GetPackageData());
        assertArrayEquals(second, buffer.GetPackageData());
        assertNull(buffer.GetPackageData());
    }

    @Test
    public void hexToBytes_refusesNullOddLengthAndNonHex() {
        assertNull(SDKUtil.hexToBytes(null));
        assertNull(SDKUtil.hexToBytes("123"));
        assertNull(SDKUtil.hexToBytes("12G4"));
        assertEquals(0, SDKUtil.hexToBytes("").length);
        assertArrayEquals(new byte[]{0x12, (byte) 0xAB}, SDKUtil.hexToBytes("12ab"));
    }

    @Test
    public void bcdDate_roundTrips() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2031, Calendar.NOVEMBER, 28, 23, 59, 58);
        Date date = calendar.getTime();

        byte[] bcd = SDKUtil.getDate2Bytes(date);
        // Year 2031 is stored as 31 (year % 100), and each field packs its tens digit in the high
        // nibble, so 23 becomes 0x23; GetDateByBCD adds 2000 back.
        assertEquals("31 11 28 23 59 58", SDKUtil.bytesToHex(bcd, " "));
        assertEquals(date, SDKUtil.GetDateByBCD(bcd, 0, 6));
    }

    @Test
    public void handleSignalError_namesKnownAndUnknownCodes() {
        assertEquals("锁ID不匹配！", SDKProtocol.handleSignalError(new byte[]{0x03}));
        // An unknown code falls to the default branch, which appends the code as upper-case hex.
        assertTrue(SDKProtocol.handleSignalError(new byte[]{0x7F}).endsWith("0x7F"));
    }
}
