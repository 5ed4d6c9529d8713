package com.sj.hnttsdkbase;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * HNTT 蓝牙协议：组建请求包、解析返回包
 * <p>
 * 带钥匙验证密钥的请求，参数以密钥的4字节开头；传入区域码时请求带区域码（VER 0x02），区域码附在参数末尾
 */
public class SDKProtocol {

    //region 组建请求包

    /**
     * 读蓝牙钥匙信息（电量、时间、版本）
     *
     * @param key      钥匙验证密钥
     * @param sortTime 当前时间 DD hh mm ss
     * @return 指令包
     */
    public static SDKPackage buildReadKeyPower(byte[] key, byte[] sortTime) {
        return buildPackage(9, false, key, sortTime);
    }

    /**
     * 读钥匙信息（标定的钥匙号）
     *
     * @param key 钥匙验证密钥
     * @return 指令包
     */
    public static SDKPackage buildReadKeyInfo(byte[] key) {
        return buildPackage(49, false, key);
    }

    /**
     * 设置蓝牙钥匙时间
     *
     * @param key      钥匙验证密钥
     * @param keyID    钥匙ID
     * @param fullTime 时间 YY MM DD hh mm ss
     * @param flag     是否设置
     * @param area     钥匙区域码，可以为 null
     * @return 指令包
     */
    public static SDKPackage buildKeyTime(byte[] key, byte[] keyID, byte[] fullTime, boolean flag, byte[] area) {
        return buildPackage(52, area != null, key, keyID, fullTime, new byte[]{(byte) (flag ? 0x01 : 0x00)}, area);
    }

    /**
     * 清除离线开锁授权
     *
     * @param key   钥匙验证密钥
     * @param keyID 钥匙ID
     * @param area  钥匙区域码，可以为 null
     * @return 指令包
     */
    public static SDKPackage buildClearOpenLockRecord(byte[] key, byte[] keyID, byte[] area) {
        return buildPackage(12, area != null, key, keyID, area);
    }

    /**
     * 添加一条离线开锁授权
     *
     * @param key        钥匙验证密钥
     * @param keyID      钥匙ID
     * @param lockID     锁ID
     * @param type       授权类型
     * @param startTime  开始时间 YY MM DD hh mm
     * @param endTime    结束时间 YY MM DD hh mm
     * @param userID     用户ID
     * @param lockSecret 锁体验证密钥
     * @param area       锁区域码，可以为 null
     * @return 指令包
     */
    public static SDKPackage buildOpenLockBatch(byte[] key, byte[] keyID, byte[] lockID, byte type, byte[] startTime, byte[] endTime, byte[] userID, byte[] lockSecret, byte[] area) {
        return buildPackage(13, area != null, key, keyID, lockID, new byte[]{type}, startTime, endTime, userID, lockSecret, area);
    }

    /**
     * 查询开锁日志数量与授权数量
     *
     * @param key   钥匙验证密钥
     * @param keyID 钥匙ID
     * @param area  钥匙区域码，可以为 null
     * @return 指令包
     */
    public static SDKPackage buildReadEventSummary(byte[] key, byte[] keyID, byte[] area) {
        return buildPackage(16, area != null, key, keyID, area);
    }

    /**
     * 设置离线开锁的过期时间
     *
     * @param key    钥匙验证密钥
     * @param expire 过期时间 YY MM DD hh mm
     * @return 指令包
     */
    public static SDKPackage buildSetOffline(byte[] key, byte[] expire) {
        return buildPackage(135, false, key, expire);
    }

    /**
     * 读第一条开锁日志
     *
     * @param key   钥匙验证密钥
     * @param keyID 钥匙ID
     * @param area  钥匙区域码，可以为 null
     * @return 指令包
     */
    public static SDKPackage buildReadOpenLog(byte[] key, byte[] keyID, byte[] area) {
        return buildPackage(30, area != null, key, keyID, area);
    }

    /**
     * 读下一条开锁日志
     *
     * @param key   钥匙验证密钥
     * @param keyID 钥匙ID
     * @param area  钥匙区域码，可以为 null
     * @return 指令包
     */
    public static SDKPackage buildReadOpenLogAgain(byte[] key, byte[] keyID, byte[] area) {
        return buildPackage(31, area != null, key, keyID, area);
    }

    /**
     * 开锁步骤1：读锁ID、锁体状态与随机码
     *
     * @param key      钥匙验证密钥
     * @param sortTime 当前时间 DD hh mm ss
     * @return 指令包
     */
    public static SDKPackage buildOpenStepOne(byte[] key, byte[] sortTime) {
        return buildPackage(145, false, key, sortTime);
    }

    /**
     * 开锁步骤2
     *
     * @param key        钥匙验证密钥
     * @param userID     用户ID
     * @param challenge  步骤1返回的随机码
     * @param action     动作
     * @param lockSecret 锁体验证密钥
     * @param hold       保持时长
     * @return 指令包
     */
    public static SDKPackage buildOpenLockStepTwo(byte[] key, byte[] userID, byte[] challenge, byte action, byte[] lockSecret, byte hold) {
        return buildPackage(147, false, key, userID, challenge, new byte[]{action}, lockSecret, new byte[]{hold});
    }

    /**
     * 设置锁号
     *
     * @param lockID     原锁ID
     * @param newLockID  新锁ID
     * @param lockSecret 锁体验证密钥
     * @param area       原区域码，可以为 null
     * @param newArea    新区域码，area 为 null 时不发送
     * @return 指令包
     */
    public static SDKPackage buildSetLockerID(byte[] lockID, byte[] newLockID, byte[] lockSecret, byte[] area, byte[] newArea) {
        if (area == null) {
            return buildPackage(133, false, lockID, newLockID, lockSecret);
        }
        return buildPackage(133, true, lockID, newLockID, lockSecret, area, newArea);
    }

    //endregion

    //region 解析返回包

    /**
     * 解密并校验一个完整的帧
     *
     * @param data 收到的帧
     * @param key  钥匙验证密钥
     * @return 数据包；帧头、长度或校验错误时为 null
     */
    public static SDKPackage fromBytes(byte[] data, byte[] key) {
        if (data == null || data.length < 6 || (data[0] & 0xFF) != SDKPackage.HEAD || (data[1] & 0xFF) != data.length - 2) {
            return null;
        }

        byte[] frame = SDKPackage.xorWithKey(data, key);
        int signal = ((frame[3] & 0xFF) << 8) + (frame[4] & 0xFF);
        SDKPackage sdkPackage = new SDKPackage(signal, Arrays.copyOfRange(frame, 5, frame.length - 1), frame[2] == 0x02);
        if (sdkPackage.toUnEncryptBytes()[frame.length - 1] != frame[frame.length - 1]) {     //校验错误
            return null;
        }
        return sdkPackage;
    }

    /**
     * @param sdkPackage 数据包
     * @return 数据包是否带区域码
     */
    public static boolean isAreaIDValid(SDKPackage sdkPackage) {
        return sdkPackage.isAreaIDFlg();
    }

    /**
     * 由失败返回包的错误码得到提示文字
     *
     * @param paras 失败返回包的参数，首字节为错误码
     * @return 提示文字
     */
    public static String handleSignalError(byte[] paras) {
        switch (paras[0]) {
            case 0x02:
                return "锁体密钥或随机码错误！";
            case 0x03:
                return "锁ID不匹配！";
            case 0x16:
                return "无开锁日志！";
            case 0x18:
                return "开锁日志已全部读取！";
            default:
                return "未知错误，错误码：0x" + SDKUtil.bytesToHex(new byte[]{paras[0]}, "");
        }
    }

    //endregion

    /**
     * 按顺序拼接参数，组建指令包
     *
     * @param signal    信令
     * @param areaIDFlg 是否带区域码
     * @param fields    参数各段，为 null 的段跳过
     * @return 指令包
     */
    public static SDKPackage buildPackage(int signal, boolean areaIDFlg, byte[]... fields) {
        ByteArrayOutputStream paras = new ByteArrayOutputStream();
        for (byte[] field : fields) {
            if (field != null) {
                paras.write(field, 0, field.length);
            }
        }
        return new SDKPackage(signal, paras.toByteArray(), areaIDFlg);
    }
}
