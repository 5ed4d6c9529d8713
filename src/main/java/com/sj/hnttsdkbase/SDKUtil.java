package com.sj.hnttsdkbase;

import java.util.Calendar;
import java.util.Date;

/**
 * 工具函数：Hex 与字节转换、BCD 时间、版本号
 */
public class SDKUtil {

    private static final String HEX_CHARS = "0123456789ABCDEF";                 //Hex 字符

    //region Hex 与字节

    /**
     * Hex 字符串转字节组
     *
     * @param hex Hex 字符串，不区分大小写，如 "12AB"
     * @return 字节组；为 null、长度为奇数或含非 Hex 字符时为 null
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }

        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = HEX_CHARS.indexOf(Character.toUpperCase(hex.charAt(i * 2)));
            int low = HEX_CHARS.indexOf(Character.toUpperCase(hex.charAt(i * 2 + 1)));
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) + low);
        }
        return bytes;
    }

    /**
     * 字节组转大写 Hex 字符串
     *
     * @param bytes     字节组
     * @param separator 字节间的分隔符
     * @return Hex 字符串
     */
    public static String bytesToHex(byte[] bytes, String separator) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                hex.append(separator);
            }
            hex.append(HEX_CHARS.charAt((bytes[i] >> 4) & 0x0F)).append(HEX_CHARS.charAt(bytes[i] & 0x0F));
        }
        return hex.toString();
    }

    /**
     * 左侧补齐字符串
     *
     * @param text   原字符串
     * @param length 补齐后的长度
     * @param pad    补齐用的字符串
     * @return 补齐后的字符串
     */
    public static String padLeft(String text, int length, String pad) {
        StringBuilder result = new StringBuilder(text);
        while (result.length() < length) {
            result.insert(0, pad);
        }
        return result.toString();
    }

    /**
     * 比较两个字节组的一段是否相同
     *
     * @param a      字节组a
     * @param aFrom  a 的开始位置
     * @param b      字节组b
     * @param bFrom  b 的开始位置
     * @param length 比较的长度
     * @return true-相同 false-不同或长度不足
     */
    public static boolean compareTwoArray(byte[] a, int aFrom, byte[] b, int bFrom, int length) {
        if (a == null || b == null || a.length < aFrom + length || b.length < bFrom + length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (a[aFrom + i] != b[bFrom + i]) {
                return false;
            }
        }
        return true;
    }

    //endregion

    //region BCD 时间

    /**
     * @return 当前时间 DD hh mm ss，BCD
     */
    public static byte[] getCurrentSortTime() {
        return getBCDTime(new Date(), 2, 4);
    }

    /**
     * @param date 时间
     * @return YY MM DD hh mm ss，BCD
     */
    public static byte[] getDate2Bytes(Date date) {
        return getBCDTime(date, 0, 6);
    }

    /**
     * @param date 时间
     * @return 授权用的时间 YY MM DD hh mm，BCD
     */
    public static byte[] getOpenLockerBatchTime(Date date) {
        return getBCDTime(date, 0, 5);
    }

    /**
     * 由 BCD 时间得到日期
     *
     * @param data  数据
     * @param start YY 所在位置
     * @param end   结束位置（不含），YY MM DD hh mm ss 依次读取
     * @return 日期
     */
    public static Date GetDateByBCD(byte[] data, int start, int end) {
        int[] fields = new int[6];
        for (int i = 0; i < fields.length && start + i < end; i++) {
            fields[i] = ((data[start + i] >> 4) & 0x0F) * 10 + (data[start + i] & 0x0F);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);
        return calendar.getTime();
    }

    /**
     * 取时间的一段，转为 BCD
     *
     * @param date  时间
     * @param from  开始字段，YY MM DD hh mm ss 依次为 0-5
     * @param count 字段数
     * @return BCD 字节组
     */
    private static byte[] getBCDTime(Date date, int from, int count) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int[] fields = {
                calendar.get(Calendar.YEAR) % 100,
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        };

        byte[] bcd = new byte[count];
        for (int i = 0; i < count; i++) {
            bcd[i] = (byte) (((fields[from + i] / 10) << 4) + fields[from + i] % 10);
        }
        return bcd;
    }

    //endregion

    /**
     * 由版本字节得到版本号，如 0x12 为 1.2
     *
     * @param b      版本字节，高4位主版本，低4位次版本
     * @param prefix 是否加前缀 "V"
     * @return 版本号
     */
    public static String getVersion(byte b, boolean prefix) {
        return (prefix ? "V" : "") + ((b >> 4) & 0x0F) + "." + (b & 0x0F);
    }
}
