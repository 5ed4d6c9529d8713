package com.sj.hnttsdkbase;

/**
 * 协议数据包
 * <p>
 * 帧格式：HEAD(0xAA) LEN VER SIGNAL(2) PARAS CHECK；LEN 为其后的字节数，
 * VER 0x01-无区域码 0x02-带区域码，CHECK 为未加密帧第1字节至倒数第2字节的异或
 */
public class SDKPackage {

    //region 内部变量

    static final int HEAD = 0xAA;                                               //帧头
    static final int SIGNAL_INDEX = 3;                                          //SIGNAL 在帧中的位置，加密从此处开始

    private int signal;                                                         //信令
    private byte[] paras;                                                       //参数
    private boolean areaIDFlg;                                                  //是否带区域码 true-VER 0x02 false-VER 0x01

    //endregion

    /**
     * 构造函数
     *
     * @param signal    信令
     * @param paras     参数
     * @param areaIDFlg 是否带区域码
     */
    public SDKPackage(int signal, byte[] paras, boolean areaIDFlg) {
        this.signal = signal;
        this.paras = paras;
        this.areaIDFlg = areaIDFlg;
    }

    public int getSignal() {
        return signal;
    }

    public byte[] getParas() {
        return paras;
    }

    boolean isAreaIDFlg() {
        return areaIDFlg;
    }

    /**
     * @return 未加密的帧
     */
    public byte[] toUnEncryptBytes() {
        byte[] frame = new byte[paras.length + 6];
        frame[0] = (byte) HEAD;
        frame[1] = (byte) (frame.length - 2);
        frame[2] = (byte) (areaIDFlg ? 0x02 : 0x01);
        frame[3] = (byte) (signal >> 8);
        frame[4] = (byte) signal;
        System.arraycopy(paras, 0, frame, 5, paras.length);

        byte check = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            check ^= frame[i];
        }
        frame[frame.length - 1] = check;
        return frame;
    }

    /**
     * @param key 钥匙验证密钥，4字节
     * @return 加密后的帧，SIGNAL 与 PARAS 逐字节与密钥异或
     */
    public byte[] toBytes(byte[] key) {
        return xorWithKey(toUnEncryptBytes(), key);
    }

    /**
     * 帧中 SIGNAL 与 PARAS 逐字节与密钥异或；加密、解密相同
     *
     * @param frame 帧
     * @param key   钥匙验证密钥，4字节
     * @return 异或后的新帧
     */
    static byte[] xorWithKey(byte[] frame, byte[] key) {
        byte[] result = frame.clone();
        for (int i = SIGNAL_INDEX; i < result.length - 1; i++) {
            result[i] ^= key[(i - SIGNAL_INDEX) % 4];
        }
        return result;
    }
}
