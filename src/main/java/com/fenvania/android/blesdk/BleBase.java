/*
 * Drives a Bluetooth LE key or lock through a request-and-reply command protocol, reporting each
 * outcome to an SdkMethodInterCallBack. Public methods check that the link is ready
 * (gbDicoveryStatus 1) and that no transaction is running (currentWorkStatus idle). They then
 * build an SDKPackage, stamp its send time and write it in 20-byte chunks to the ffe9
 * characteristic. Requests for info, key or lock codes, lock state and logs that arrive while busy
 * are queued in waitSendBuff instead. Notifications from ffe4 are reassembled on the main looper,
 * parsed and dispatched by signal number against currentWorkStatus, which either sends the next
 * step of a multi-step exchange or ends it through stopTimer. stopTimer reports the result,
 * returns to idle and starts the next queued request, while a 2-second Timer resends selected
 * commands and reports timeouts.
 */
package com.fenvania.android.blesdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cc.makepower.blesdk.SdkMethodInterCallBack;
import cc.makepower.blesdk.SdkMethodInterFace;
import cc.makepower.blesdk.bean.BleInfoEntity;
import cc.makepower.blesdk.bean.Door;
import cc.makepower.blesdk.bean.DoorSensor;
import cc.makepower.blesdk.bean.LockStateEntity;
import cc.makepower.blesdk.bean.LogEntity;
import cc.makepower.blesdk.bean.LogType;
import cc.makepower.blesdk.bean.ResultBean;
import cc.makepower.blesdk.bean.SpringBolt;

import com.sj.hnttsdkbase.SDKPackage;
import com.sj.hnttsdkbase.SDKProtocol;
import com.sj.hnttsdkbase.SDKReceiveBuffer;
import com.sj.hnttsdkbase.SDKStatusCallback;
import com.sj.hnttsdkbase.SDKUtil;
import com.sj.hnttsdkbase.SendPackage;
import com.sj.hnttsdkbase.SendPackageBuffer;
import com.sj.hnttsdkbase.WorkStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Fields are read and written from three places: the main looper, where replies are handled; the
 * java.util.Timer background threads, which run timeouts, resends and connect completion; and
 * whichever thread calls the public methods.
 */
public class BleBase implements SdkMethodInterFace {

    private final String TAG = BleBase.class.getSimpleName();

    //region 内部变量

    private final int READ_LOG_OVERTIME = 30;                                   //读取日志操作，接收包最大时间差，单位为秒；
    /**
     * The transaction timer treats a request as overdue once more than this many seconds have
     * passed since writePackDT. Every write, resends included, refreshes writePackDT, so each
     * resend pushes that deadline back.
     */
    private final int RECV_PACK_OVERTIME = 5;                                   //数据包发送后未收到返回，最大间隔
    /**
     * An area hex string equal to this value is not prefixed to lock codes by combinLockCode or
     * stopTimer. Such locks are reported by their 4-byte ID alone.
     */
    private final String AREA_ID_DEFAULT = "00000000";                          //默认区域码

    /**
     * Receives the results of all public methods, including early refusals. The one exception is
     * the final clear-task outcome, which goes to gbSdkCallBack; clearTask's early refusals still
     * arrive here through setTaskCallBack.
     */
    private SdkMethodInterCallBack gbBleCallBack;                               //调用方的回调
    /**
     * Used only for the STATE_CLEAR_TASK outcome (success, failure or timeout). It has to be set
     * through setSDKMethodCallback before clearTask is used.
     */
    private SDKMethodCallBack gbSdkCallBack;                                    //SDK方法的回调
    private Context mContext;                                                   //Android上下文
    private BluetoothGatt mBluetoothGatt;                                       //GATT 客户端
    private BluetoothDevice mBluetoothDevice;                                   //当前连接设备
    /**
     * bleConnect replaces these three arrays with the parsed hex arguments. It refuses the
     * connection unless they are exactly 4, 8 and 4 bytes long. gbKeySecret is also the key handed
     * to every SDKPackage encode (toBytes) and parse (fromBytes).
     */
    private byte[] gbKeySecret = new byte[4];                                   //密钥
    private byte[] gbLockSecret = new byte[8];                                  //锁体密钥
    private byte[] gbUserID = new byte[4];                                      //用户ID
    /**
     * Set by bleConnect from isKeyDevice. A value other than 1 makes setTask and clearTask refuse.
     * A value of 2 turns event type 2 log records into LogType.BLE, and the value also picks the
     * connect success message.
     */
    private int gbBleDevType = 1;                                               //连接的蓝牙类型 BleDevTypes:(1 蓝牙钥匙;2 蓝牙锁)

    /**
     * Set to 1 only in onServicesDiscovered and to -1 on a disconnect event. It is reset to 0 by
     * bleConnect and by disConnect when there is no GATT. Every command method and sendWaitPackage
     * require the value 1.
     */
    private int gbDicoveryStatus = 0;                                           //蓝牙连接状态 1-已准备好读写 0-未连接 -1-连接已断开

    /**
     * Guards a single transaction at a time. startTimer sets it; stopTimer and initTimer put it
     * back to idle. Reply handlers act on a signal only when this status matches the request that
     * was sent, so late or unsolicited replies are ignored.
     */
    private WorkStatus currentWorkStatus = WorkStatus.STATE_IDLE;               //当前工作状态

    /**
     * Found during service discovery by its ffe9 UUID. Until then writeValue returns false and
     * nothing is sent.
     */
    private BluetoothGattCharacteristic sendGattCharacteristic;                 //发送通道的特征

    /**
     * A notification may carry only part of a frame, so received bytes accumulate here until
     * GetPackageData can return a complete package.
     */
    private SDKReceiveBuffer gbRcvBuff = new SDKReceiveBuffer();                //接收包缓存
    private SDKStatusCallback sdkStatusCallback;                                //状态、收发消息的回调

    /**
     * Each entry pairs a prebuilt package with a WorkStatus ordinal, which sendWaitPackage maps
     * back to the state. bleConnect empties it, and so does any timeout; the dropped requests get
     * no callback.
     */
    private SendPackageBuffer waitSendBuff = new SendPackageBuffer();           //待发送的指令集
    /**
     * Holds the grant packages built by setTask, sent one per signal-13 reply. batOpenSendIndex
     * points at the package whose reply is awaited.
     */
    private List<SDKPackage> batOpenSendPackages = new ArrayList<>();           //批量授权所发送的记录
    private int batOpenSendIndex = 0;                                           //当前批量授权发送到的数据位置
    /**
     * Computed by setTask as now plus the offline hours. It is sent after all grants and must be
     * echoed back byte for byte in the signal-135 reply.
     */
    private byte[] expireEndTime = new byte[5];                                 //离线开锁的过期时间

    /**
     * Nulled when a read starts, so a timeout reports a null object. It is filled only by the
     * signal-9 handler.
     */
    private BleInfoEntity bleInfo;                                              //读取到的蓝牙信息
    /**
     * Filled from signal 9 or 49 replies. It is embedded in the clock, grant, clear and log
     * packages and compared with the key ID echoed in signal 12 and 13 replies, so one of those
     * reads must precede setTask, clearTask or readLog.
     */
    private byte[] currBleID = new byte[4];                                     //当前操作的钥匙ID
    private byte[] currBleAreaID = new byte[4];                                 //当前操作的钥匙区域
    /**
     * Refreshed from every reply that passes parsing and the length check. It decides whether
     * area-aware package variants are built and whether area bytes are compared or prefixed.
     */
    private boolean areaIDValidFlg = false;                                     //区域码是否有效的 true-有效 false-无效

    private LockStateEntity lockStateInfo;                                      //读取到的锁体信息
    /**
     * Updated by every signal-145 reply whatever the current state. It is also taken from the
     * original code given to initLockCode, or overwritten with the new code after a confirmed
     * change.
     */
    private byte[] currLockCode = new byte[4];                                  //当前操作的锁体ID
    private byte[] currLockAreaID = new byte[4];                                //当前操作的锁体区域信息
    /**
     * Parsed from the new code in initLockCode. The signal-133 reply must echo these bytes before
     * the change counts as successful.
     */
    private byte[] newSetLockCode = new byte[4];                                //新设置的锁体ID
    private byte[] newSetLockAreaID = new byte[4];                              //新设置的锁体区域信息
    /**
     * The 6 bytes must match bytes 4 to 9 of the signal-52 reply for setBleClock to succeed.
     */
    private byte[] setFullTime = new byte[6];                                   //设置的钥匙时间

    /**
     * The lock code read in step one must equal this string, ignoring case, before step two is
     * sent.
     */
    private String openLockCode = "";                                           //开锁设备编号
    /**
     * The callback receives this same list object, so the clear() in a later readLog also empties
     * the list a caller kept.
     */
    private List<LogEntity> openLogs = new ArrayList<>();                       //读取到的开锁日志
    /**
     * A parsed record waits here and is appended only when the next signal 31 or 287 reply
     * arrives. That is how the final record gets added once the key reports no more records.
     */
    private LogEntity lastOpenLog = null;                                       //上一条开锁日志

    /**
     * The package the timer resends for lock-code, lock-state and open-lock states. times counts
     * timer ticks since the last step began, and a resend happens only while it is below 3.
     */
    private SDKPackage currentPackage;                                          //执行重发的消息
    private int times = 0;                                                      //重发或重试次数

    private Timer timer;                                                        //计时器，用于事务的超时控制
    private Timer connTimer;                                                    //连接后延时回调的计时器

    /**
     * Every write stamps this time; the transaction timer judges overtime against it. bleConnect
     * also sets it so the connect attempt is measured from the start.
     */
    private Date writePackDT = new Date();                                      //最后一个指令包的发送时间
    /**
     * Start of the current log read. Compared with READ_LOG_OVERTIME on each signal-31 reply.
     */
    private Date readLogBeginDT = new Date();                                   //开始读取日志的时间；

    //endregion

    //region 外部可用函数

    /**
     * 构造函数；
     * @param bleCallBack   调用方的回调对象；
     */
    public  BleBase(SdkMethodInterCallBack bleCallBack){
        this.gbBleCallBack = bleCallBack;
    }

    /**
     * 连接蓝牙钥匙
     *
     * @param bluetoothDevice 待连接的蓝牙设备
     * @param context         当前Activity
     * @param secretKey       钥匙验证密钥；Hex字符串，形如"123456FE"
     * @param secretLock      锁体验证密钥；Hex字符串，形如"1234567890ABCDEF"
     * @param userID          用户ID，Hex字符串，可以为空，形如"0"、"A"、"AB"、"ABCD"、"ABCDEFF0"
     * @param isKeyDevice     true:连接钥匙 ；false:连接锁
     */
    @Override
    public void bleConnect(BluetoothDevice bluetoothDevice, Context context, String secretKey, String secretLock, String userID, boolean isKeyDevice) {

        // One result object starts as a failure and carries whichever refusal message applies.
        // Each refusal returns before any connection state is touched.
        ResultBean rbConnection = new ResultBean();
        rbConnection.setRet(false);

        mBluetoothDevice = bluetoothDevice;
        if (mBluetoothDevice == null) {
            rbConnection.setMsg("bluetoothDevice 为空！");
            gbBleCallBack.bleConnectCallBack(rbConnection);
            return;
        }

        mContext = context;
        if (mContext == null) {
            rbConnection.setMsg("context 为空！");
            gbBleCallBack.bleConnectCallBack(rbConnection);
            return;
        }

        // A null result from hexToBytes and a wrong length both produce the same format error.
        gbKeySecret = SDKUtil.hexToBytes(secretKey);
        if (gbKeySecret == null || gbKeySecret.length != 4) {
            rbConnection.setMsg("secretKey 格式不正确！");
            gbBleCallBack.bleConnectCallBack(rbConnection);
            return;
        }

        gbLockSecret = SDKUtil.hexToBytes(secretLock);
        if (gbLockSecret == null || gbLockSecret.length != 8) {
            rbConnection.setMsg("secretLock 格式不正确！");
            gbBleCallBack.bleConnectCallBack(rbConnection);
            return;
        }

        // A null or short user ID is left-padded with '0' to 8 hex digits: "AB" becomes
        // "000000AB", which parses to 4 bytes. Nine or more digits give more than 4 bytes and are
        // rejected below.
        if (userID == null) {
            userID = "";
        }

        if (userID.length() < 8) {
            userID = SDKUtil.padLeft(userID, 8, "0");
        }
        gbUserID = SDKUtil.hexToBytes(userID);
        if (gbUserID == null || gbUserID.length != 4) {
            rbConnection.setMsg("userID 格式不正确！");
            gbBleCallBack.bleConnectCallBack(rbConnection);
            return;
        }

        // A new connection discards queued requests and any unfinished batch without reporting
        // them. It also clears the readiness flag until services are discovered again.
        waitSendBuff.Clear();                   //清空待发送队列
        batOpenSendPackages.clear();            //清空批量授权事务
        gbDicoveryStatus = 0;
        currentWorkStatus = WorkStatus.STATE_IDLE;

        if (isKeyDevice) {
            gbBleDevType = 1;
        } else {
            gbBleDevType = 2;
        }

        // The timer starts before connectGatt, with writePackDT just reset. Success is reported by
        // startConnTimer one second after services are discovered. If that has not happened when a
        // tick finds more than five seconds elapsed (the six-second tick), the connect fails with
        // "操作超时！". connectGatt is called with autoConnect false.
        currentWorkStatus = WorkStatus.STATE_CONNECT;
        writePackDT = new Date();                   //连接超时从开始连接时算起
        startTimer(6000, WorkStatus.STATE_CONNECT);

        //开始连接
        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, gattCallback);
    }

    /**
     * 断开连接
     */
    @Override
    public void disConnect() {

        // Only an idle link may be disconnected. A busy one is refused so a running transaction
        // still receives its own callback.
        if (currentWorkStatus == WorkStatus.STATE_IDLE) {
            if(mBluetoothGatt != null){
                // The result comes from onConnectionStateChange, where STATE_DISCONNECT leads to
                // stopTimer(1). If that event does not arrive, the timer reports failure once the
                // time since the last write passes five seconds.
                startTimer(3000, WorkStatus.STATE_DISCONNECT);
                mBluetoothGatt.disconnect();

            }else{
                // With no GATT object there is nothing to close, so this is reported as success
                // with an explanatory message.
                gbDicoveryStatus = 0;
                ResultBean resultBean = new ResultBean();
                resultBean.setMsg("蓝牙未连接！");
                resultBean.setRet(true);
                gbBleCallBack.disConnectCallBack(resultBean);
            }

        } else {
            ResultBean resultBean = new ResultBean();
            resultBean.setMsg("蓝牙钥匙正在非空闲状态，不能断开连接！");
            resultBean.setRet(false);
            gbBleCallBack.disConnectCallBack(resultBean);
            return;
        }

    }

    /**
     * 获取蓝牙信息
     */
    @Override
    public void getBleInfo() {
        // The same readiness check opens every command method. A refusal passes an empty object so
        // the caller never gets a null result here.
        if (gbDicoveryStatus != 1) {
            ResultBean<BleInfoEntity> resultBean = new ResultBean();
            resultBean.setMsg("蓝牙未连接，或未准备好!");
            resultBean.setRet(false);
            resultBean.setObj(new BleInfoEntity());
            gbBleCallBack.getBleInfoCallBack(resultBean);
            return;
        }

        // The package is built now, with the current short time, even when it is queued. A queued
        // request's callback only comes after sendWaitPackage starts it, once earlier transactions
        // finish.
        SDKPackage sdkPackage = SDKProtocol.buildReadKeyPower(gbKeySecret, SDKUtil.getCurrentSortTime());
        if (currentWorkStatus != WorkStatus.STATE_IDLE) {
            waitSendBuff.Add(sdkPackage, WorkStatus.STATE_GET_BLE_INFO.ordinal());
            return;
        }

        // Only the signal-9 handler fills bleInfo. Clearing it first means a timeout or a 265
        // error reports null rather than data from an earlier read.
        bleInfo = null;
        startTimer(3000, WorkStatus.STATE_GET_BLE_INFO);
        writeValue(sdkPackage);
    }

    /**
     * 初始化蓝牙
     * <p>
     * 获取蓝牙ID
     */
    @Override
    public void initKey() {
        if (gbDicoveryStatus != 1) {
            ResultBean<String> resultBean = new ResultBean();
            resultBean.setMsg("蓝牙未连接，或未准备好!");
            resultBean.setRet(false);
            resultBean.setObj("");
            gbBleCallBack.initKeyCallBack(resultBean);
            return;
        }

        // initKey and getKeyCode send the same read-key-info package and differ only in status and
        // callback. The signal-49 reply fills currBleID, and stopTimer reports it as hex.
        SDKPackage sdkPackage = SDKProtocol.buildReadKeyInfo(gbKeySecret);
        if (currentWorkStatus != WorkStatus.STATE_IDLE) {
            waitSendBuff.Add(sdkPackage, WorkStatus.STATE_INIT_KEY.ordinal());
            return;
        }

        currBleID = new byte[4];
        startTimer(3000, WorkStatus.STATE_INIT_KEY);
        writeValue(sdkPackage);
    }

    /**
     * 设置蓝牙钥匙时间
     *
     * @param dt 要设置的钥匙时间
     */
    @Override
    public void setBleClock(Date dt) {
        if (gbDicoveryStatus != 1) {
            ResultBean resultBean = new ResultBean();
            resultBean.setMsg("蓝牙未连接，或未准备好!");
            resultBean.setRet(false);
            gbBleCallBack.setBleClockCallBack(resultBean);
            return;
        }

        // Unlike the read requests, a clock change is refused rather than queued when another
        // transaction is running.
        if (currentWorkStatus != WorkStatus.STATE_IDLE) {
            ResultBean resultBean = new ResultBean();
            resultBean.setMsg("蓝牙钥匙正在执行指令，无法同步时间！");
            resultBean.setRet(false);
            gbBleCallBack.setBleClockCallBack(resultBean);
            return;
        }

        // The signal-52 reply must echo these 6 bytes at offsets 4 to 9, or the call fails even
        // though the key accepted the command.
        setFullTime = SDKUtil.getDate2Bytes(dt);
        startTimer(3000, WorkStatus.STATE_SET_BLE_CLOCK);

        SDKPackage sdkPackage = null;
        // Without area support the package carries no area; otherwise it carries the area last
        // read from signal 9 or 49.
        if (!areaIDValidFlg) {
            sdkPackage = SDKProtocol.buildKeyTime(gbKeySecret, currBleID, setFullTime, true, null);
        } else {
            sdkPackage = SDKProtocol.buildKeyTime(gbKeySecret, currBleID, setFullTime, true, currBleAreaID);
        }
        writeValue(sdkPackage);
    }

    /**
     * 设置锁体编号
     *
     * @param newLockCode 长度为4字节或者8字节的Hex字符串类型，8字节时，前4字节为区域码，后4字节锁体ID
     */
    @Override
    public void initLockCode(String newLockCode) {
        // An empty original code selects the two-step path: read the current code through open
        // step one, then set the new one.
        this.initLockCode("", newLockCode);
    }

    /**
     * 设置锁体编号
     *
     * @param orignalLockCode 原锁号
     * @param newLockCode     新锁号
     */
    @Override
    public void initLockCode(String orignalLockCode, String newLockCode) {
        if (gbDicoveryStatus != 1) {
            ResultBean<String> resultBean = new ResultBean();
            resultBean.setMsg("蓝牙未连接，或未准备好!");
            resultBean.setRet(false);
            resultBean.setObj("");
            gbBleCallBack.initLockCodeCallBack(resultBean);
            return;
        }

        // An empty new code is refused before the busy check, so it fails even while another
        // transaction runs.
        if (newLockCode == null || newLockCode.length() <= 0) {
            ResultBean<String> resultBean = new ResultBean();
            resultBean.setMsg("新锁号不能为空！");
            resultBean.setRet(false);
            resultBean.setObj("");
            gbBleCallBack.initLockCodeCallBack(resultBean);
            return;
        }

        if (currentWorkStatus != WorkStatus.STATE_IDLE) {
            ResultBean<String> resultBean = new ResultBean();
            resultBean.setMsg("蓝牙钥匙正在执行指令！");
            resultBean.setRet(false);
            resultBean.setObj("");
            gbBleCallBack.initLockCodeCallBack(resultBean);
            return;
        }

        // An original code of 8 bytes is split into an area and a lock ID: "0000000A12345678"
        // gives area 0000000A and lock 12345678. Other lengths leave both zero-filled.
        if (orignalLockCode != null && orignalLockCode.length() > 0) {
            currLockCode = new byte[4];
            currLockAreaID = new byte[4];
            byte[] orignalCodeBytes = SDKUtil.hexToBytes(orignalLockCode);
            if (orignalCodeBytes.length == 4) {
                System.arraycopy(orignalCodeBytes, 0, currLockCode, 0, 4);
            } else if (orignalCodeBytes.length == 8) {
                System.arraycopy(orignalCodeBytes, 4, currLockCode, 0, 4);
                System.arraycopy(orignalCodeBytes, 0, currLockAreaID, 0, 4);
            }
        }

        // The new code follows the same 4 or 8 byte rule. Any other length leaves zeros, which is
        // what the signal-133 reply is then checked against.
        if (newLockCode != null && newLockCode.length() > 0) {
            newSetLockCode = new byte[4];
            newSetLockAreaID = new byte[4];
            byte[] newCodeBytes = SDKUtil.hexToBytes(newLockCode);
            if (newCodeBytes.length == 4) {
                System.arraycopy(newCodeBytes, 0, newSetLockCode, 0, 4);
            }

            if (newCodeBytes.length == 8) {
                System.arraycopy(newCodeBytes, 4, newSetLockCode, 0, 4);
                System.arraycopy(newCodeBytes, 0, newSetLockAreaID, 0, 4);
            }
        }

        // STATE_INIT_LOCK_CODE is one of the states the timer resends, so currentPackage and times
        // are set on both paths.
        startTimer(5000, WorkStatus.STATE_INIT_LOCK_CODE);

        // With a known original code the set-ID package goes out directly, and its signal-133
        // reply ends the transaction.
        if (orignalLockCode != null && orignalLockCode.length() > 0) {
            SDKPackage sdkPackage = null;
            if (!areaIDValidFlg) {
                sdkPackage = SDKProtocol.buildSetLockerID(currLockCode, newSetLockCode, gbLockSecret, null, null);
            } else {
                sdkPackage = SDKProtocol.buildSetLockerID(currLockCode, newSetLockCode, gbLockSecret, currLockAreaID, newSetLockAreaID);
            }

            currentPackage = sdkPackage;
            times = 0;
            writeValue(sdkPackage);

        } else {
            // Without an original code the current code is read first. The signal-145 handler then
            // builds and sends the set-ID package using the code it just received.
            SDKPackage sdkPackage = SDKProtocol.buildOpenStepOne(gbKeySecret, SDKUtil.getCurrentSortTime());
            currentPackage = sdkPackage;
            times = 0;
            writeValue(sdkPackage);
        }
    }

    /**
     * 读取锁号
     */
    @Override
    public void getLockCode() {
        if (gbDicoveryStatus != 1) {
            ResultBean<String> resultBean = new ResultBean();
            resultBean.setMsg("蓝牙未连接，或未准备好!");
            resultBean.setRet(false);
            resultBean.setObj("");
            gbBleCallBack.getLockCodeCallBack(resultBean);
            return;
        }

        // Open step one doubles as the lock-code read. A signal-145 reply in STATE_GET_LOCK_CODE
        // ends with success, and stopTimer reports currLockCode plus any non-default area.
        SDKPackage sdkPackage = SDKProtocol.buildOpenStepOne(gbKeySecret, SDKUtil.getCurrentSortTime());
        if (currentWorkStatus != WorkStatus.STATE_IDLE) {
            waitSendBuff.Add(sdkPackage, WorkStatus.STATE_GET_LOCK_CODE.ordinal());
            return;
        }

        // Reset so a failure does not report a code from an earlier read. Any signal-145 reply
        // overwrites it anyway.
        currLockCode = new byte[4];
        currentPackage = sdkPackage;
        times = 0;
        startTimer(3000, WorkStatus.STATE_GET_LOCK_CODE);
        writeValue(sdkPackage);
    }

    /**
     * 读取钥匙标定、授权的钥匙号ID
     */
    @Override
    public  void getKeyCode(){
        if (gbDicoveryStatus != 1) {
                ResultBean<String> resultBean = new ResultBean();
                resultBean.setMsg("蓝牙未连接，或未准备好!");
                resultBean.setRet(false);
                resultBean.setObj("");
                gbBleCallBack.getKeyCodeCallBack(resultBean);
                return;
            }

            // Same package as initKey, answered by signal 49. Only the status, and so the
            // callback, differs.
            SDKPackage sdkPackage = SDKProtocol.buildReadKeyInfo(gbKeySecret);
            if (currentWorkStatus != WorkStatus.STATE_IDLE) {
                waitSendBuff.Add(sdkPackage, WorkStatus.STATE_GET_KEY_CODE.ordinal());
                return;
            }

            currBleID = new byte[4];
            startTimer(3000, WorkStatus.STATE_GET_KEY_CODE);
            writeValue(sdkPackage);
    }

    /**
     * 读取锁|锁梁状态
     */
    @Override
    public void getLockState() {
        if (gbDicoveryStatus != 1) {
            ResultBean<LockStateEntity> resultBean = new ResultBean();
            resultBean.setMsg("蓝牙未连接，或未准备好!");
            resultBean.setRet(false);
            resultBean.setObj(new LockStateEntity());
            gbBleCallBack.getLockStateCallBack(resultBean);
            return;
        }

        // Lock state is also read through open step one. The signal-145 handler decodes byte 4 of
        // the reply when the state is STATE_GET_LOCK_STATE.
        SDKPackage sdkPackage = SDKProtocol.buildOpenStepOne(gbKeySecret, SDKUtil.getCurrentSortTime());
        if (currentWorkStatus != WorkStatus.STATE_IDLE) {
            waitSendBuff.Add(sdkPackage, WorkStatus.STATE_GET_LOCK_STATE.ordinal());
            return;
        }

        // Nulled so that a timeout or a 401 error reports null instead of a stale state.
        lockStateInfo = null;
        currentPackage = sdkPackage;
        times = 0;
        startTimer(3000, WorkStatus.STATE_GET_LOCK_STATE);
        writeValue(sdkPackage);
    }

    /**
     * 开锁
     *
     * @param lockCode  锁匹配用的锁号，与读到的锁号（不区分大小写）完全一致才开锁
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    @Override
    public void openLock(String lockCode, Date startTime, Date endTime) {
        if (gbDicoveryStatus != 1) {
            ResultBean resultBean = new ResultBean();
            resultBean.setMsg("蓝牙未连接，或未准备好!");
            resultBean.setRet(false);
            gbBleCallBack.openLockCallBack(resultBean);
            return;
        }

        if (currentWorkStatus != WorkStatus.STATE_IDLE) {
            ResultBean resultBean = new ResultBean();
            resultBean.setMsg("蓝牙钥匙正在执行指令！");
            resultBean.setRet(false);
            gbBleCallBack.openLockCallBack(resultBean);
            return;
        }

        // Opening takes two exchanges. Step one reads the lock code and a challenge, and step two
        // is sent only if the code read matches this string.
        openLockCode = lockCode;
        SDKPackage sdkPackage = SDKProtocol.buildOpenStepOne(gbKeySecret, SDKUtil.getCurrentSortTime());
        // Both steps are in the timer's resend list, and times is reset when step two starts, so
        // each step gets its own resends.
        startTimer(3000, WorkStatus.STATE_OPEN_LOCK_ONE);
        currentPackage = sdkPackage;
        times = 0;
        writeValue(sdkPackage);
    }

    /**
     * 设置离线开锁权限
     *
     * @param lockCode   锁号列表，4字节或8字节的Hex字符串，8字节时前4字节为区域码
     * @param areas      区域授权列表，可以为空，格式同 lockCode
     * @param startTime  授权开始时间
     * @param endTime    授权结束时间
     * @param offlineTime 离线有效时长，单位：小时
     */
    @Override
    public void setTask(List<String> lockCode, List<String> areas, Date startTime, Date endTime, int offlineTime) {
        if (gbDicoveryStatus != 1) {
            ResultBean resultBean = new ResultBean();
            resultBean.setMsg("蓝牙未连接，或未准备好!");
            resultBean.setRet(false);
            gbBleCallBack.setTaskCallBack(resultBean);
            return;
        }

        if (gbBleDevType != 1) {
            ResultBean resultBean = new ResultBean();
            resultBean.setMsg("非蓝牙钥匙，不支持离线授权！");
            resultBean.setRet(false);
            gbBleCallBack.setTaskCallBack(resultBean);
            return;
        }

        if (currentWorkStatus != WorkStatus.STATE_IDLE) {
            ResultBean resultBean = new ResultBean();
            resultBean.setMsg("蓝牙钥匙正在执行指令!");
            resultBean.setRet(false);
            gbBleCallBack.setTaskCallBack(resultBean);
            return;
        }

        // The expiry is an absolute time computed from now, not from startTime. With offlineTime
        // 24, expireTime = now + 24 × 3600 × 1000 = now + 86,400,000 ms. The 3600L literal keeps
        // the product in long arithmetic.
        byte[] _startTime = SDKUtil.getOpenLockerBatchTime(startTime);
        byte[] _endTime = SDKUtil.getOpenLockerBatchTime(endTime);
        Date nowDT = new Date();
        long expireTime = nowDT.getTime() + offlineTime * 3600L * 1000;
        Date expireDT = new Date(expireTime);
        expireEndTime = SDKUtil.getOpenLockerBatchTime(expireDT);

        // Earlier grant packages are discarded so the count check after the grants compares
        // against this call only.
        batOpenSendPackages.clear();
        batOpenSendIndex = 0;

        // Each lock code becomes one grant package. An 8-byte code supplies its area, and entries
        // of other lengths keep zero-filled lock and area arrays. Without area support the area
        // argument is null.
        if (lockCode != null && lockCode.size() > 0) {      //有锁号授权，加入授权事务
            for (String lc : lockCode) {
                byte[] lockID = new byte[4];
                byte[] areaID = new byte[4];

                byte[] lcBytes = SDKUtil.hexToBytes(lc);
                if (lcBytes != null && lcBytes.length == 4) {
                    System.arraycopy(lcBytes, 0, lockID, 0, 4);
                } else if (lcBytes != null && lcBytes.length == 8) {
                    System.arraycopy(lcBytes, 4, lockID, 0, 4);
                    System.arraycopy(lcBytes, 0, areaID, 0, 4);
                }

                SDKPackage sdkLockerPackage = null;
                if (!areaIDValidFlg) {
                    sdkLockerPackage = SDKProtocol.buildOpenLockBatch(gbKeySecret, currBleID, lockID, (byte) 9, _startTime, _endTime, gbUserID, gbLockSecret, null);
                } else {
                    sdkLockerPackage = SDKProtocol.buildOpenLockBatch(gbKeySecret, currBleID, lockID, (byte) 9, _startTime, _endTime, gbUserID, gbLockSecret, areaID);
                }
                batOpenSendPackages.add(sdkLockerPackage);
            }
        }

        // An area list needs area support. The refusal returns before anything is written, though
        // the lock packages already built stay in the list until the next setTask.
        if (areas != null && areas.size() > 0) {               //有区域授权，加入授权事务
            if (!areaIDValidFlg) {
                ResultBean resultBean = new ResultBean();
                resultBean.setMsg("该钥匙版本不支持区域授权!");
                resultBean.setRet(false);
                gbBleCallBack.setTaskCallBack(resultBean);
                return;
            }

            for (String lc : areas) {
                byte[] lockID = new byte[4];
                byte[] areaID = new byte[4];
                byte[] lcBytes = SDKUtil.hexToBytes(lc);
                if (lcBytes != null && lcBytes.length == 4) {
                    System.arraycopy(lcBytes, 0, lockID, 0, 4);
                } else if (lcBytes != null && lcBytes.length == 8) {
                    System.arraycopy(lcBytes, 4, lockID, 0, 4);
                    System.arraycopy(lcBytes, 0, areaID, 0, 4);
                }

                SDKPackage sdkLockerPackage = SDKProtocol.buildOpenLockBatch(gbKeySecret, currBleID, lockID, (byte) 9, _startTime, _endTime, gbUserID, gbLockSecret, areaID);
                batOpenSendPackages.add(sdkLockerPackage);
            }
        }

        // Example: two lock codes and one area give three packages, and the device must later
        // report three records.
        if (batOpenSendPackages.size() <= 0) {
            ResultBean resultBean = new ResultBean();
            resultBean.setMsg("lockCode 和 areas 都为空!");
            resultBean.setRet(false);
            gbBleCallBack.setTaskCallBack(resultBean);
            return;
        }

        // None of the batch steps are resent. The transaction fails if any reply takes more than
        // five seconds after the previous write.
        startTimer(30000, WorkStatus.STATE_OPEN_LOCK_BATCH);

        // The batch runs as a chain of replies. Clear records (signal 12) leads to one grant per
        // package (signal 13), then a record-count query (signal 16), then setting the offline
        // expiry (signal 135).
        SDKPackage sdkClearPackage = null;
        if (!areaIDValidFlg) {
            sdkClearPackage = SDKProtocol.buildClearOpenLockRecord(gbKeySecret, currBleID, null);
        } else {
            sdkClearPackage = SDKProtocol.buildClearOpenLockRecord(gbKeySecret, currBleID, currBleAreaID);
        }
        writeValue(sdkClearPackage);
    }

    /**
     * 读开锁日志
     */
    @Override
    public void readLog() {
        if (gbDicoveryStatus != 1) {
            ResultBean<List<LogEntity>> resultBean = new ResultBean();
            resultBean.setMsg("蓝牙未连接，或未准备好!");
            resultBean.setRet(false);
            resultBean.setObj(new ArrayList<>());
            gbBleCallBack.readLogCallBack(resultBean);
            return;
        }

        // The log read first asks for the event summary. A signal-16 reply with a count above zero
        // starts record reading with signal 30, and each record then requests the next with signal
        // 31.
        SDKPackage sdkPackage = null;
        if (!areaIDValidFlg) {
            sdkPackage = SDKProtocol.buildReadEventSummary(gbKeySecret, currBleID, null);
        } else {
            sdkPackage = SDKProtocol.buildReadEventSummary(gbKeySecret, currBleID, currBleAreaID);
        }

        if (currentWorkStatus != WorkStatus.STATE_IDLE) {
            waitSendBuff.Add(sdkPackage, WorkStatus.STATE_READ_LOG.ordinal());
            return;
        }

        // Only a read that actually starts clears the list and restarts the 30-second budget; a
        // queued read does this when dequeued.
        openLogs.clear();
        readLogBeginDT = new Date();

        startTimer(30000, WorkStatus.STATE_READ_LOG);
        writeValue(sdkPackage);
    }

    /**
     * 清除开锁日志
     */
    @Override
    public void removeLog() {
        ResultBean resultBean = new ResultBean();
        resultBean.setRet(true);
        resultBean.setMsg("");
        gbBleCallBack.removeLogCallBack(resultBean);
    }

    /**
     * 清除离线开锁权限
     */
    @Override
    public void clearTask() {
        if (gbDicoveryStatus != 1) {
            ResultBean resultBean = new ResultBean();
            resultBean.setMsg("蓝牙未连接，或未准备好!");
            resultBean.setRet(false);
            gbBleCallBack.setTaskCallBack(resultBean);
            return;
        }

        // Refusals here report through setTaskCallBack, while the final outcome goes to
        // gbSdkCallBack.clearTaskCallBack.
        if (gbBleDevType != 1) {
            ResultBean resultBean = new ResultBean();
            resultBean.setMsg("非蓝牙钥匙，不支持清除授权！");
            resultBean.setRet(false);
            gbBleCallBack.setTaskCallBack(resultBean);
            return;
        }

        if (currentWorkStatus != WorkStatus.STATE_IDLE) {
            ResultBean resultBean = new ResultBean();
            resultBean.setMsg("蓝牙钥匙正在执行指令!");
            resultBean.setRet(false);
            gbBleCallBack.setTaskCallBack(resultBean);
            return;
        }

        // The clear reply (signal 12) in STATE_CLEAR_TASK must echo currBleID, and also the area
        // when supported, for success.
        startTimer(30000, WorkStatus.STATE_CLEAR_TASK);

        SDKPackage sdkClearPackage = null;
        if (!areaIDValidFlg) {
            sdkClearPackage = SDKProtocol.buildClearOpenLockRecord(gbKeySecret, currBleID, null);
        } else {
            sdkClearPackage = SDKProtocol.buildClearOpenLockRecord(gbKeySecret, currBleID, currBleAreaID);
        }
        writeValue(sdkClearPackage);
    }

    //endregion

    //region 通讯函数

    //region 内部通讯函数

    /**
     * 连接函数回调
     */

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        //当连接状态发生变化时，这个回调被触发，连接与未连接
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A connection is not usable yet; discovery must find the characteristics, and
            // onServicesDiscovered then marks the link ready.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt = gatt;
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT object is closed and dropped on every disconnect, and the status -1
                // makes all command methods refuse until bleConnect runs again.
                gatt.close();
                mBluetoothGatt = null;
                gbDicoveryStatus = -1;

                // A requested disconnect ends as success. Otherwise the caller gets a failed
                // disconnect callback, and stopTimer(-1) fails whatever transaction was running,
                // for example openLockCallBack with false. When idle, stopTimer reports nothing,
                // and sendWaitPackage sends nothing because the status is not 1.
                if (currentWorkStatus == WorkStatus.STATE_DISCONNECT) {
                    stopTimer(1, "");
                } else {
                    ResultBean rbConnection = new ResultBean();
                    rbConnection.setRet(false);
                    rbConnection.setMsg("蓝牙连接异常断开");
                    gbBleCallBack.disConnectCallBack(rbConnection);
                    stopTimer(-1, "蓝牙连接异常断开");
                }
            }
        }

        //服务发现回调
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Characteristic setup is tried twice. The link is marked ready even if both attempts
            // throw, in which case writes return false until a new connection.
            try {
                setReadAndWriteCharatristic(mBluetoothGatt);
            } catch (Exception e1) {
                e1.printStackTrace();
                try {
                    setReadAndWriteCharatristic(mBluetoothGatt);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            gbDicoveryStatus = 1;

            String msg = "";
            if (gbBleDevType == 1) {
                msg = "连接蓝牙钥匙";
            } else if (gbBleDevType == 2) {
                msg = "连接蓝牙锁";
            }

            // The connect result is delayed one second. startConnTimer reports success only if the
            // state is still STATE_CONNECT then, and it cancels the transaction timer.
            startConnTimer(1000, msg);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The notification is handed to the main looper, so frame reassembly, parsing and all
            // state changes made by replies run on the main thread. A new Handler is created for
            // each notification.
            Handler handler = new Handler(mContext.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    byte[] receiveData = msg.getData().getByteArray("data");

                    if (sdkStatusCallback != null) {
                        sdkStatusCallback.onStatusChanged(SDKStatusCallback.HNTTBleEventType.RECEIVE_DATA, SDKUtil.bytesToHex(receiveData, " "));
                    }

                    //region 收到的数据包处理
                    gbRcvBuff.AddData(receiveData, receiveData.length);
                    // GetPackageData returns null until the buffer holds a whole frame; the bytes
                    // stay buffered for the next notification.
                    byte[] protocol = gbRcvBuff.GetPackageData();
                    if (protocol == null) {     //数据未收全
                        return;
                    }

                    // A frame that fails to parse with gbKeySecret is dropped silently. The
                    // transaction timer then resends or times out.
                    SDKPackage sdkPackage = SDKProtocol.fromBytes(protocol, gbKeySecret);
                    if (sdkPackage == null) {   //数据解析错误
                        return;
                    }

                    if (sdkStatusCallback != null) {
                        sdkStatusCallback.onStatusChanged(SDKStatusCallback.HNTTBleEventType.RECEIVED_PACKAGE, SDKUtil.bytesToHex(sdkPackage.toUnEncryptBytes(), " "));
                    }

                    byte[] recvParas = sdkPackage.getParas();
                    int recvParasLength = recvParas == null ? 0 : recvParas.length;
                    // The minimum length keeps the array reads below inside bounds. For example, a
                    // signal-9 reply with 14 parameter bytes is ignored, because the handler reads
                    // index 14.
                    if (recvParasLength < minParasLength(sdkPackage.getSignal())) {   //参数长度不足
                        return;
                    }

                    // Each failure signal handled below equals its success signal plus 256, for
                    // example 401 = 145 + 256 and 287 = 31 + 256. Replies whose status does not
                    // match are ignored.
                    areaIDValidFlg = SDKProtocol.isAreaIDValid(sdkPackage);
                    //endregion

                    //region 根据收到的Signal处理相应任务
                    switch (sdkPackage.getSignal()) {

                        // Key info layout: bytes 0 to 3 are the key ID, 6 the battery level, a BCD
                        // clock follows from byte 7, 13 and 14 are the hardware and firmware
                        // versions, and 15 to 18 the area.
                        case 9: {      //读蓝牙钥匙信息返回
                            if (currentWorkStatus == WorkStatus.STATE_GET_BLE_INFO) {

                                currBleID = new byte[4];
                                System.arraycopy(sdkPackage.getParas(), 0, currBleID, 0, 4);

                                // The area is taken only when the key supports areas and the reply
                                // is long enough (19 bytes, for offsets 15 to 18). Otherwise the
                                // previous currBleAreaID stays.
                                if (areaIDValidFlg && sdkPackage.getParas().length >= 19) {
                                    currBleAreaID = new byte[4];
                                    System.arraycopy(sdkPackage.getParas(), 15, currBleAreaID, 0, 4);
                                }

                                //获取钥匙剩余电量
                                bleInfo = new BleInfoEntity();
                                // The battery byte is a level from which the percentage is
                                // derived: 3 gives (3 + 1) × 25 = 100, and 0 gives 25.
                                bleInfo.setBatteryPower((sdkPackage.getParas()[6] + 1) * 25);

                                //获取钥匙时间
                                bleInfo.setClock(SDKUtil.GetDateByBCD(sdkPackage.getParas(), 7, 13));

                                //硬件版本号
                                bleInfo.setHardwareVersion(SDKUtil.getVersion(sdkPackage.getParas()[13], true));

                                //固件版本号
                                bleInfo.setFirmwareVersion(SDKUtil.getVersion(sdkPackage.getParas()[14], true));

                                stopTimer(1, "");
                            }

                            break;
                        }

                        // Clearing grant records is the first batch step, and it is also the whole
                        // of clearTask. Both check the echoed key ID before going on.
                        case 12: {     //清除授权
                            if (currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_BATCH) {     //设置离线授权
                                boolean flg = true;
                                if (!SDKUtil.compareTwoArray(sdkPackage.getParas(), 0, currBleID, 0, 4)) {
                                    flg = false;
                                }

                                // The area is compared only with area support and at least 8
                                // parameter bytes; a shorter reply passes on the key ID alone.
                                if (areaIDValidFlg && sdkPackage.getParas().length >= 8)
                                    if (!SDKUtil.compareTwoArray(sdkPackage.getParas(), 4, currBleAreaID, 0, 4)) {
                                        flg = false;
                                    }

                                // A confirmed clear starts the grants with the first package. Its
                                // signal-13 reply drives the rest.
                                if (flg) {
                                    batOpenSendIndex = 0;
                                    writeValue(batOpenSendPackages.get(batOpenSendIndex));
                                } else {
                                    // On mismatch the batch list is dropped and setTaskCallBack
                                    // reports the failure.
                                    batOpenSendPackages.clear();
                                    batOpenSendIndex = 0;
                                    stopTimer(-1, "清除授权失败!");
                                }

                            } else if (currentWorkStatus == WorkStatus.STATE_CLEAR_TASK) {    //单独清除授权
                                boolean flg = true;
                                if (!SDKUtil.compareTwoArray(sdkPackage.getParas(), 0, currBleID, 0, 4)) {
                                    flg = false;
                                }

                                if (areaIDValidFlg && sdkPackage.getParas().length >= 8)
                                    if (!SDKUtil.compareTwoArray(sdkPackage.getParas(), 4, currBleAreaID, 0, 4)) {
                                        flg = false;
                                    }

                                if (flg)
                                    stopTimer(1, "");
                                else
                                    stopTimer(-1, "清除授权失败!");
                            }

                            break;
                        }

                        // Each grant reply must echo the key ID (and area) before the next grant
                        // is sent.
                        case 13: {        //设置离线授权
                            if (currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_BATCH) {
                                boolean flg = true;
                                if (!SDKUtil.compareTwoArray(sdkPackage.getParas(), 0, currBleID, 0, 4)) {
                                    flg = false;
                                }

                                if (areaIDValidFlg && sdkPackage.getParas().length >= 8)
                                    if (!SDKUtil.compareTwoArray(sdkPackage.getParas(), 4, currBleAreaID, 0, 4)) {
                                        flg = false;
                                    }

                                if (flg) {
                                    // With three packages, the replies to indexes 0 and 1 send the
                                    // next one. The reply to index 2 satisfies 3 == 2 + 1 and
                                    // triggers the record-count query instead.
                                    if (batOpenSendPackages.size() == batOpenSendIndex + 1) {                      //所有任务写完毕
                                        SDKPackage sdkSearchPackage = null;
                                        if (!areaIDValidFlg) {
                                            sdkSearchPackage = SDKProtocol.buildReadEventSummary(gbKeySecret, currBleID, null);
                                        } else {
                                            sdkSearchPackage = SDKProtocol.buildReadEventSummary(gbKeySecret, currBleID, currBleAreaID);
                                        }

                                        writeValue(sdkSearchPackage);
                                    } else {                                                             //发送下一条任务指令
                                        batOpenSendIndex = batOpenSendIndex + 1;
                                        writeValue(batOpenSendPackages.get(batOpenSendIndex));
                                    }
                                } else {
                                    batOpenSendPackages.clear();
                                    batOpenSendIndex = 0;
                                    stopTimer(-1, "添加授权失败，返回的设备ID不匹配!");
                                }
                            }

                            break;
                        }

                        // The final batch step succeeds only if the 5 expiry bytes come back
                        // unchanged at the start of the reply.
                        case 135: {            //设置离线开锁长度
                            if (currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_BATCH) {

                                if (SDKUtil.compareTwoArray(expireEndTime, 0, sdkPackage.getParas(), 0, 5)) {
                                    stopTimer(1, "");
                                } else {
                                    stopTimer(-1, "离线任务发送成功，但设置离线时长失败！");
                                }
                            }

                            break;
                        }

                        case 16: {    //开锁日志数量查询
                            if (currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_BATCH) {     //批量授权结束,开始查询开锁事件总数
                                // The sent count is captured before the list is cleared, because
                                // the list is emptied whatever the outcome.
                                int sendSize = batOpenSendPackages.size();
                                batOpenSendPackages.clear();
                                batOpenSendIndex = 0;

                                // The record count is big-endian in bytes 6 and 7, for example
                                // 0x00 0x03 gives 3. It must equal the number of grants sent
                                // before the expiry is set.
                                int size = ((sdkPackage.getParas()[6] & 0xFF) << 8) + (sdkPackage.getParas()[7] & 0xff);
                                if (sendSize == size) {
                                    SDKPackage sdkSetOfflinePackage = SDKProtocol.buildSetOffline(gbKeySecret, expireEndTime);
                                    writeValue(sdkSetOfflinePackage);
                                } else {
                                    stopTimer(-1, "离线开锁授权失败，查询到的授权总数与授权的总数不一致！");
                                }

                            } else if (currentWorkStatus == WorkStatus.STATE_READ_LOG) {    //查询开锁记录总数
                                // During a log read the count is in bytes 4 and 5. Zero ends at
                                // once with success and an empty list.
                                int size = ((sdkPackage.getParas()[4] & 0xFF) << 8) + (sdkPackage.getParas()[5] & 0xff);
                                if (size > 0) {
                                    SDKPackage sdkPackageReadLog = null;
                                    if (!areaIDValidFlg) {
                                        sdkPackageReadLog = SDKProtocol.buildReadOpenLog(gbKeySecret, currBleID, null);
                                    } else {
                                        sdkPackageReadLog = SDKProtocol.buildReadOpenLog(gbKeySecret, currBleID, currBleAreaID);
                                    }

                                    writeValue(sdkPackageReadLog);
                                } else {
                                    stopTimer(1, "");
                                }
                            }

                            break;
                        }

                        // The first record of a read starts a fresh pending entry, so a record
                        // left over from a previous read is never added.
                        case 30: {    //读取开锁记录
                            if (currentWorkStatus == WorkStatus.STATE_READ_LOG) {

                                lastOpenLog = null;             //本次读取的第一条，不沿用上次读取的日志
                                // Only event types 0, 1, 2 and 6 become log entries. Other records
                                // are skipped, but reading still goes on.
                                byte eventType = sdkPackage.getParas()[14];
                                if (eventType == 0 || eventType == 1 || eventType == 2 || eventType == 6) {
                                    lastOpenLog = new LogEntity();

                                    byte[] _lockerID = new byte[4];
                                    System.arraycopy(sdkPackage.getParas(), 0, _lockerID, 0, 4);

                                    // The area is read only when the record has 19 bytes;
                                    // otherwise it stays zero-filled, and combinLockCode then adds
                                    // no prefix.
                                    byte[] _areaID = new byte[4];
                                    if (sdkPackage.getParas().length >= 19) {
                                        System.arraycopy(sdkPackage.getParas(), 15, _areaID, 0, 4);
                                    }

                                    lastOpenLog.setLockId(combinLockCode(_lockerID, _areaID, areaIDValidFlg));
                                    lastOpenLog.setActionDate(SDKUtil.GetDateByBCD(sdkPackage.getParas(), 4, 10));

                                    // The user ID is the two bytes at offsets 12 and 13, as 4 hex
                                    // digits, for example "00AB".
                                    byte[] _userID = new byte[2];
                                    System.arraycopy(sdkPackage.getParas(), 12, _userID, 0, 2);
                                    lastOpenLog.setUserId(SDKUtil.bytesToHex(_userID, ""));

                                    // Same mapping as getLogType: type 6 gives FSU, type 2 on a
                                    // lock connection gives BLE, and anything else accepted gives
                                    // KEY.
                                    lastOpenLog.setLogType(LogType.KEY);
                                    if (eventType == 6) {
                                        lastOpenLog.setLogType(LogType.FSU);
                                    } else if (eventType == 2 && gbBleDevType == 2) {
                                        lastOpenLog.setLogType(LogType.BLE);
                                    }

                                    lastOpenLog.setSuccess(true);
                                }

                                // Each record asks for the next one, so records are read one per
                                // round trip until the key replies with signal 287.
                                SDKPackage sdkPackageAgain = null;
                                if (!areaIDValidFlg) {
                                    sdkPackageAgain = SDKProtocol.buildReadOpenLogAgain(gbKeySecret, currBleID, null);
                                } else {
                                    sdkPackageAgain = SDKProtocol.buildReadOpenLogAgain(gbKeySecret, currBleID, currBleAreaID);
                                }

                                writeValue(sdkPackageAgain);
                            }

                            break;
                        }

                        // Each signal-31 reply first commits the record held from the previous
                        // reply, then parses its own record as the new pending entry.
                        case 31: {     //再读一条日志
                            if (currentWorkStatus == WorkStatus.STATE_READ_LOG) {

                                if (lastOpenLog != null) {
                                    openLogs.add(lastOpenLog);
                                }

                                // When the read has run more than 30 seconds since readLogBeginDT,
                                // it stops with success. The record in this reply is neither
                                // parsed nor added.
                                if (rcvPackOvertime(readLogBeginDT, READ_LOG_OVERTIME)) {     //超时停止接收
                                    stopTimer(1, "");
                                } else {
                                    lastOpenLog = null;         //上一条已加入，不接受的事件类型不再重复加入
                                    byte eventType = sdkPackage.getParas()[14];
                                    if (eventType == 0 || eventType == 1 || eventType == 2 || eventType == 6) {
                                        lastOpenLog = new LogEntity();

                                        byte[] _lockerID = new byte[4];
                                        System.arraycopy(sdkPackage.getParas(), 0, _lockerID, 0, 4);

                                        byte[] _areaID = new byte[4];
                                        if (sdkPackage.getParas().length >= 19) {
                                            System.arraycopy(sdkPackage.getParas(), 15, _areaID, 0, 4);
                                        }

                                        lastOpenLog.setLockId(combinLockCode(_lockerID, _areaID, areaIDValidFlg));
                                        lastOpenLog.setActionDate(SDKUtil.GetDateByBCD(sdkPackage.getParas(), 4, 10));

                                        byte[] _userID = new byte[2];
                                        System.arraycopy(sdkPackage.getParas(), 12, _userID, 0, 2);
                                        lastOpenLog.setUserId(SDKUtil.bytesToHex(_userID, ""));

                                        lastOpenLog.setLogType(getLogType(eventType));
                                        lastOpenLog.setSuccess(true);
                                    }

                                    //发送下条指令，查询
                                    SDKPackage sdkPackageAgain = null;
                                    if (!areaIDValidFlg) {
                                        sdkPackageAgain = SDKProtocol.buildReadOpenLogAgain(gbKeySecret, currBleID, null);
                                    } else {
                                        sdkPackageAgain = SDKProtocol.buildReadOpenLogAgain(gbKeySecret, currBleID, currBleAreaID);
                                    }
                                    writeValue(sdkPackageAgain);

                                }
                            }

                            break;
                        }

                        // initKey and getKeyCode share this reply. The two status checks pick
                        // which callback stopTimer uses, and both take the ID from bytes 0 to 3
                        // and the area from 15 to 18.
                        case 49: {       //标定钥匙号返回
                            if (currentWorkStatus == WorkStatus.STATE_INIT_KEY) {            //初始化钥匙

                                currBleID = new byte[4];
                                System.arraycopy(sdkPackage.getParas(), 0, currBleID, 0, 4);

                                if (areaIDValidFlg && sdkPackage.getParas().length >= 19) {
                                    currBleAreaID = new byte[4];
                                    System.arraycopy(sdkPackage.getParas(), 15, currBleAreaID, 0, 4);
                                }
                                stopTimer(1, "");
                            }

                            if (currentWorkStatus == WorkStatus.STATE_GET_KEY_CODE) {           //获取钥匙ID

                                currBleID = new byte[4];
                                System.arraycopy(sdkPackage.getParas(), 0, currBleID, 0, 4);

                                if (areaIDValidFlg && sdkPackage.getParas().length >= 19) {
                                    currBleAreaID = new byte[4];
                                    System.arraycopy(sdkPackage.getParas(), 15, currBleAreaID, 0, 4);
                                }
                                stopTimer(1, "");
                            }

                            break;
                        }

                        // The key's reply echoes the time that was set. A mismatch is reported as
                        // failure, with a message saying the command itself succeeded.
                        case 52: {     //设置蓝牙钥匙时间返回

                            if (currentWorkStatus == WorkStatus.STATE_SET_BLE_CLOCK) {
                                boolean flg = SDKUtil.compareTwoArray(setFullTime, 0, sdkPackage.getParas(), 4, 6);

                                if (flg)
                                    stopTimer(1, "");
                                else
                                    stopTimer(-1, "指令发送且成功，但返回的时间与设置的时间不一致");
                            }

                            break;
                        }

                        // Set-ID reply layout: the new area in bytes 0 to 3 and the new lock ID in
                        // bytes 4 to 7. The area is compared only with area support.
                        case 133: {     //设置锁号返回
                            if (currentWorkStatus == WorkStatus.STATE_INIT_LOCK_CODE) {
                                boolean flg = true;
                                if (!SDKUtil.compareTwoArray(sdkPackage.getParas(), 4, newSetLockCode, 0, 4)) {
                                    flg = false;
                                }

                                if (areaIDValidFlg && !SDKUtil.compareTwoArray(sdkPackage.getParas(), 0, newSetLockAreaID, 0, 4)) {
                                    flg = false;
                                }

                                if (flg) {
                                    // Copying the new code into the current code makes stopTimer
                                    // report the code now on the lock.
                                    System.arraycopy(newSetLockCode, 0, currLockCode, 0, 4);
                                    if (areaIDValidFlg) {
                                        System.arraycopy(newSetLockAreaID, 0, currLockAreaID, 0, 4);
                                    }
                                    stopTimer(1, "");
                                } else {
                                    stopTimer(-1, "设置锁号执行成功，但返回的编号与设置的新编号不一致！");
                                }
                            }

                            break;
                        }

                        // Lock reply layout: bytes 0 to 3 are the lock ID, 4 the state bits, 5 and
                        // 6 the challenge, and 7 to 10 the area, used only when present and
                        // supported.
                        case 145: {     //读取锁ID
                            currLockCode = new byte[4];
                            System.arraycopy(sdkPackage.getParas(), 0, currLockCode, 0, 4);

                            if (areaIDValidFlg && sdkPackage.getParas().length >= 11) {
                                currLockAreaID = new byte[4];
                                System.arraycopy(sdkPackage.getParas(), 7, currLockAreaID, 0, 4);
                            }

                            if (currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_ONE) {          //开锁步骤1

                                String lockCode = combinLockCode(currLockCode, currLockAreaID, areaIDValidFlg);
                                // Example: area 0000000A and lock 12345678 with area support
                                // compare as "0000000A12345678". If the area is "00000000", only
                                // "12345678" is compared.
                                if (lockCode.equalsIgnoreCase(openLockCode)) {                  //锁号相等
                                    currentWorkStatus = WorkStatus.STATE_OPEN_LOCK_TWO;
                                    // The challenge bytes from this reply go into step two along
                                    // with the user ID and lock secret. Its reply is signal 147 on
                                    // success or 403 on failure.
                                    byte[] challenge = {sdkPackage.getParas()[5], sdkPackage.getParas()[6]};
                                    SDKPackage sdkPackageTwo = SDKProtocol.buildOpenLockStepTwo(gbKeySecret, gbUserID, challenge, (byte) 0x55, gbLockSecret, (byte) 0x7F);
                                    currentPackage = sdkPackageTwo;

                                    times = 0;
                                    writeValue(sdkPackageTwo);
                                } else {
                                    stopTimer(-1, "锁ID不匹配，现锁号为：" + lockCode);
                                }

                            } else if (currentWorkStatus == WorkStatus.STATE_GET_LOCK_CODE) {   //读取锁号
                                stopTimer(1, "");
                            } else if (currentWorkStatus == WorkStatus.STATE_INIT_LOCK_CODE) { //初始化锁号
                                // Second half of initLockCode without an original code: the lock
                                // code just read becomes the old code in the set-ID package.
                                SDKPackage sdkPackage2 = null;
                                if (!areaIDValidFlg) {
                                    sdkPackage2 = SDKProtocol.buildSetLockerID(currLockCode, newSetLockCode, gbLockSecret, null, null);
                                } else {
                                    sdkPackage2 = SDKProtocol.buildSetLockerID(currLockCode, newSetLockCode, gbLockSecret, currLockAreaID, newSetLockAreaID);
                                }

                                currentPackage = sdkPackage2;

                                times = 0;
                                writeValue(sdkPackage2);
                            } else if (currentWorkStatus == WorkStatus.STATE_GET_LOCK_STATE) {  //读锁体状态
                                lockStateInfo = new LockStateEntity();
                                // Bit 0x01 of byte 4 set means the bolt is retracted, otherwise
                                // popped up. Bit 0x10 set means the door sensor is OFF, otherwise
                                // ON.
                                if ((sdkPackage.getParas()[4] & 0x01) == 0x01) {
                                    lockStateInfo.setSpringBoltStat(SpringBolt.RETRACTION);
                                } else {
                                    lockStateInfo.setSpringBoltStat(SpringBolt.POPUP);
                                }

                                if ((sdkPackage.getParas()[4] & 0x10) == 0x10) {
                                    lockStateInfo.setDoorSensorStat(DoorSensor.OFF);
                                } else {
                                    lockStateInfo.setDoorSensorStat(DoorSensor.ON);
                                }

                                // Bolt out and sensor ON read as closed, bolt in and sensor OFF as
                                // open, and the two mixed combinations as unlocked.
                                if (lockStateInfo.getSpringBoltStat() == SpringBolt.POPUP
                                        && lockStateInfo.getDoorSensorStat() == DoorSensor.ON) {
                                    lockStateInfo.setDoorStat(Door.CLOSE);
                                } else if (lockStateInfo.getSpringBoltStat() == SpringBolt.RETRACTION
                                        && lockStateInfo.getDoorSensorStat() == DoorSensor.OFF) {
                                    lockStateInfo.setDoorStat(Door.OPEN);
                                } else if (
                                        (lockStateInfo.getSpringBoltStat() == SpringBolt.POPUP
                                                && lockStateInfo.getDoorSensorStat() == DoorSensor.OFF)
                                                || (lockStateInfo.getSpringBoltStat() == SpringBolt.RETRACTION
                                                && lockStateInfo.getDoorSensorStat() == DoorSensor.ON)
                                ) {
                                    lockStateInfo.setDoorStat(Door.UNLOCK);
                                } else {
                                    lockStateInfo.setDoorStat(Door.UNKNOWN);
                                }

                                stopTimer(1, "");
                            }

                            break;
                        }

                        case 147: {     //开锁步骤2
                            if (currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_TWO) {
                                // Byte 4 of the step-two reply carries the result; only 0x01
                                // counts as opened.
                                if (sdkPackage.getParas()[4] == 0x01) {
                                    stopTimer(1, "");
                                } else {
                                    stopTimer(-1, "开锁失败");
                                }
                            }

                            break;
                        }

                        case 265: {     //读取蓝牙信息失败
                            if (currentWorkStatus == WorkStatus.STATE_GET_BLE_INFO) {
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            }

                            break;
                        }

                        case 269: {        //添加授权失败
                            if (currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_BATCH) {
                                // A failed grant, clear or count query drops the remaining batch
                                // packages so a later setTask starts clean.
                                batOpenSendPackages.clear();
                                batOpenSendIndex = 0;
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            }
                            break;
                        }

                        case 268: {       //清除授权失败
                            if (currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_BATCH) {
                                batOpenSendPackages.clear();
                                batOpenSendIndex = 0;
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            }

                            break;
                        }

                        // Only the batch reaches this step, and by then the grant list has already
                        // been cleared by the signal-16 handler.
                        case 391: {      //设置离线时长失败
                            if (currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_BATCH) {
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            }

                            break;
                        }

                        case 272: {   //查询开锁日志总数失败
                            if (currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_BATCH) {
                                batOpenSendPackages.clear();
                                batOpenSendIndex = 0;
                                stopTimer(-1, "离线开锁授权失败，查询授权总数失败！");
                            } else if (currentWorkStatus == WorkStatus.STATE_READ_LOG) {        //查询开锁记录总数失败
                                stopTimer(-1, "读取日志失败，查询日志总数失败！");
                            }

                            break;
                        }

                        case 286: {   //读取开锁记录失败
                            if (currentWorkStatus == WorkStatus.STATE_READ_LOG) {
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            }
                            break;
                        }

                        case 287: {  //再读一条开锁记录失败
                            if (currentWorkStatus == WorkStatus.STATE_READ_LOG) {
                                // Codes 0x18 and 0x16 in the first byte are treated as the normal
                                // end of records. The pending record is committed and the read
                                // succeeds; any other code fails it.
                                if (sdkPackage.getParas()[0] == 0x18 || sdkPackage.getParas()[0] == 0x16) {
                                    if (lastOpenLog != null) {
                                        openLogs.add(lastOpenLog);
                                    }

                                    stopTimer(1, "");
                                } else {
                                    stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                                }

                            }
                            break;
                        }

                        // One failure signal serves both key-ID requests, since they send the same
                        // package.
                        case 305: {     //标定钥匙号失败 || 读取钥匙ID失败
                            if (currentWorkStatus == WorkStatus.STATE_INIT_KEY || currentWorkStatus == WorkStatus.STATE_GET_KEY_CODE) {
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            }

                            break;
                        }

                        case 308: {   //设置蓝牙钥匙时间失败
                            if (currentWorkStatus == WorkStatus.STATE_SET_BLE_CLOCK) {
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            }
                            break;
                        }

                        case 389: {   //设置锁号失败
                            if (currentWorkStatus == WorkStatus.STATE_INIT_LOCK_CODE) {
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            }
                            break;
                        }

                        // Open step one is shared by four operations, so its failure is reported
                        // to whichever of them is running.
                        case 401: {   //读取锁ID失败
                            if (currentWorkStatus == WorkStatus.STATE_GET_LOCK_CODE) {
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            } else if (currentWorkStatus == WorkStatus.STATE_INIT_LOCK_CODE) {
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            } else if (currentWorkStatus == WorkStatus.STATE_GET_LOCK_STATE) {
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            } else if (currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_ONE) {
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            }

                            break;
                        }

                        case 403: {     //开锁步骤2失败
                            if (currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_TWO) {
                                stopTimer(-1, SDKProtocol.handleSignalError(sdkPackage.getParas()));
                            }

                            break;
                        }

                    }

                    //endregion

                }

            };

            // The bytes travel in the message bundle under "data", where handleMessage reads them
            // on the main looper.
            try {
                Message message = new Message();
                message.getData().putByteArray("data", characteristic.getValue());
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 设置蓝牙通道
     *
     * @param gatt 当前连接的蓝牙
     */
    private void setReadAndWriteCharatristic(BluetoothGatt gatt) {
        // Scans every service for the two fixed UUIDs: ffe9 becomes the write channel, and ffe4
        // has notifications turned on so replies arrive in onCharacteristicChanged.
        for (BluetoothGattService bluetoothGattService : gatt.getServices()) {
            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService.getCharacteristics()) {
                String characterUUID = bluetoothGattCharacteristic.getUuid().toString();
                if ("0000ffe9-0000-1000-8000-00805f9b34fb".equals(characterUUID)) {
                    sendGattCharacteristic = bluetoothGattCharacteristic;
                } else if ("0000ffe4-0000-1000-8000-00805f9b34fb".equals(characterUUID)) {
                    setCharacteristicNotification(bluetoothGattCharacteristic, true);
                }
            }
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {

        // 0x2902 is the standard Client Characteristic Configuration descriptor. If the
        // characteristic lacks it, getDescriptor gives null and the exception reaches
        // onServicesDiscovered's try block.
        UUID descriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
        if (enabled) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        // Notifications need both steps: enabling them in the local stack, and writing the
        // descriptor so the peripheral starts sending.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 发送指令包
     *
     * @param sdkPackage 待发送的指令包
     * @return           是否写入成功
     */
    private boolean writeValue(SDKPackage sdkPackage) {

        // Reports the package before the split into chunks, so a listener sees whole packages
        // (SEND_PACKAGE) and raw chunks (SEND_DATA) separately.
        if (sdkStatusCallback != null) {
            sdkStatusCallback.onStatusChanged(SDKStatusCallback.HNTTBleEventType.SEND_PACKAGE, SDKUtil.bytesToHex(sdkPackage.toUnEncryptBytes(), " "));
        }

        // Stamping the write time here means every send, including timer resends and chained
        // steps, restarts the five-second overtime window.
        writePackDT = new Date();

        return writeValue(sdkPackage.toBytes(gbKeySecret));
    }

    /**
     * 写入通道，按每包20字节分段发送
     *
     * @param value 待写入的数据
     * @return      是否写入成功
     */
    private boolean writeValue(byte[] value) {
        try {
            if (mBluetoothGatt == null || sendGattCharacteristic == null) {
                return false;
            }
            // Number of chunks is the length divided by 20, rounded up. For example, 45 bytes
            // gives 2 with a remainder of 5, so three writes of 20, 20 and 5 bytes.
            int sendTime = value.length / 20;
            if (value.length % 20 != 0) {
                sendTime++;
            }

            for (int i = 0; i < sendTime; i++) {
                // Only the final, shorter chunk gets an array sized to the remaining bytes; full
                // chunks are exactly 20.
                if ((i + 1) * 20 > value.length) {
                    byte[] send = new byte[value.length - i * 20];
                    System.arraycopy(value, i * 20, send, 0, value.length - i * 20);
                    sendGattCharacteristic.setValue(send);
                    mBluetoothGatt.writeCharacteristic(sendGattCharacteristic);

                    if (sdkStatusCallback != null) {
                        sdkStatusCallback.onStatusChanged(SDKStatusCallback.HNTTBleEventType.SEND_DATA, SDKUtil.bytesToHex(send, " "));
                    }

                } else {
                    byte[] send = new byte[20];
                    System.arraycopy(value, i * 20, send, 0, 20);
                    sendGattCharacteristic.setValue(send);
                    mBluetoothGatt.writeCharacteristic(sendGattCharacteristic);

                    if (sdkStatusCallback != null) {
                        sdkStatusCallback.onStatusChanged(SDKStatusCallback.HNTTBleEventType.SEND_DATA, SDKUtil.bytesToHex(send, " "));
                    }
                }

                // The 20 ms pause after each chunk blocks the calling thread, which for chained
                // steps is the main looper and for resends the Timer thread.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //endregion

    //region 外部可调用通讯函数

    /**
     * 设置 状态、收发消息 回调对象
     *
     * @param sdkStatusCallback 监听对象
     */
    public void setSdkStatusCallback(SDKStatusCallback sdkStatusCallback) {
        // The listener gets hex dumps of sent packages and chunks, received chunks and parsed
        // packages; null turns them off.
        this.sdkStatusCallback = sdkStatusCallback;
    }

    /**
     * 设置 SDK方法回调对象
     *
     * @param sdkCallback 监听对象
     */
    public void setSDKMethodCallback(SDKMethodCallBack sdkCallback) {
        this.gbSdkCallBack = sdkCallback;
    }

    //endregion

    //endregion

    //region 私有函数

    /**
     * 任务指令计时器启动，计时器每2秒检查一次超时与重发
     *
     * @param delay        超时时长
     * @param workStatus   任务事务在当前执行的事务
     */
    private void startTimer(long delay, WorkStatus workStatus) {

        // Setting the status here is what marks the link busy, so command methods refuse or queue
        // from this point on.
        currentWorkStatus = workStatus;

        timer = new Timer();
        final String message = "操作超时！";
        // The task first runs 2 seconds after scheduling and then every 2 seconds until initTimer
        // or stopTimer cancels it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The status is read once per tick so both branches act on the same value, even if
                // the main looper changes it meanwhile.
                WorkStatus _currentStatus = currentWorkStatus;
                try {
                    // Trace of an open step with no reply, writing at 0 s. At 2, 4 and 6 s the
                    // package is resent (times 1, 2, 3), each resend moving writePackDT. Ticks at
                    // 8 and 10 s only increment times. At 12 s, 6 s have passed since the last
                    // write, and the overtime branch reports failure.
                    if(!rcvPackOvertime(writePackDT, RECV_PACK_OVERTIME)){       //发送时间未超时
                        switch (_currentStatus) {                                       //对重发类型的指令进行重发
                            case STATE_INIT_LOCK_CODE:                                  //初始化锁号
                            case STATE_GET_LOCK_CODE:                                   //读取锁号
                            case STATE_GET_LOCK_STATE:                                  //读取锁体状态
                            case STATE_OPEN_LOCK_ONE:                                   //开锁步骤1
                            case STATE_OPEN_LOCK_TWO:                                   //开锁步骤2
                                // times++ runs even when no resend happens, so the count also
                                // measures ticks spent waiting.
                                if (times++ < 3 && currentPackage != null) {
                                    writeValue(currentPackage);
                                }
                                break;
                        }

                    }else{                                                          //发送时间已超时
                        // States that are not resent fail at the first tick past five seconds. A
                        // read started at 0 s is reported as a timeout at the 6-second tick.
                        switch (_currentStatus) {

                            // The connect timeout fires only if startConnTimer has not already
                            // moved the state away from STATE_CONNECT.
                            case STATE_CONNECT:                                             //连接设备
                                initTimer();
                                ResultBean resultBeanConnection = new ResultBean();
                                resultBeanConnection.setMsg(message);
                                resultBeanConnection.setRet(false);
                                gbBleCallBack.bleConnectCallBack(resultBeanConnection);
                                break;

                            // This branch returns to idle without initTimer. Later ticks then land
                            // in the default case, which cancels the timer.
                            case STATE_DISCONNECT:                                          //断开连接
                                ResultBean resultBeanDisconnection = new ResultBean();
                                resultBeanDisconnection.setMsg(message);
                                resultBeanDisconnection.setRet(false);
                                gbBleCallBack.disConnectCallBack(resultBeanDisconnection);

                                currentWorkStatus = WorkStatus.STATE_IDLE;
                                break;

                            case STATE_INIT_KEY:                                        //钥匙函数-初始化钥匙
                                initTimer();
                                ResultBean<String> resultBeanInitKey = new ResultBean();
                                resultBeanInitKey.setMsg(message);
                                resultBeanInitKey.setRet(false);
                                resultBeanInitKey.setObj("");
                                gbBleCallBack.initKeyCallBack(resultBeanInitKey);
                                break;

                            case STATE_GET_KEY_CODE:                                    //钥匙函数-读取钥匙编号
                                initTimer();
                                ResultBean<String> resultBeanGetKeyCode = new ResultBean();
                                resultBeanGetKeyCode.setMsg(message);
                                resultBeanGetKeyCode.setRet(false);
                                resultBeanGetKeyCode.setObj("");
                                gbBleCallBack.getKeyCodeCallBack(resultBeanGetKeyCode);
                                break;

                            // The overtime branch resends as well, but by the time it runs times
                            // is already at least 3 in the usual sequence, so it ends with a
                            // failure callback.
                            case STATE_INIT_LOCK_CODE:                                  //锁体函数-初始化锁号
                                if (times++ < 3 && currentPackage != null) {
                                    writeValue(currentPackage);
                                } else {
                                    initTimer();
                                    ResultBean<String> resultBeanInitLockCode = new ResultBean();
                                    resultBeanInitLockCode.setMsg(message);
                                    resultBeanInitLockCode.setRet(false);
                                    resultBeanInitLockCode.setObj("");
                                    gbBleCallBack.initLockCodeCallBack(resultBeanInitLockCode);
                                }
                                break;

                            case STATE_GET_LOCK_CODE:                                   //锁体函数-读取锁号
                                if (times++ < 3 && currentPackage != null) {
                                    writeValue(currentPackage);
                                } else {
                                    initTimer();
                                    ResultBean<String> resultBeanReadLockCode = new ResultBean();
                                    resultBeanReadLockCode.setMsg(message);
                                    resultBeanReadLockCode.setRet(false);
                                    resultBeanReadLockCode.setObj("");
                                    gbBleCallBack.getLockCodeCallBack(resultBeanReadLockCode);
                                }

                                break;

                            case STATE_GET_LOCK_STATE:                                  //读取锁体状态
                                if (times++ < 3 && currentPackage != null) {
                                    writeValue(currentPackage);
                                } else {
                                    initTimer();
                                    ResultBean<LockStateEntity> resultBeanGetLockState = new ResultBean();
                                    resultBeanGetLockState.setMsg(message);
                                    resultBeanGetLockState.setRet(false);
                                    resultBeanGetLockState.setObj(lockStateInfo);
                                    gbBleCallBack.getLockStateCallBack(resultBeanGetLockState);
                                }

                                break;

                            case STATE_GET_BLE_INFO:                                    //读取蓝牙信息
                                initTimer();
                                ResultBean<BleInfoEntity> resultBeanReadKey = new ResultBean();
                                resultBeanReadKey.setMsg(message);
                                resultBeanReadKey.setRet(false);
                                resultBeanReadKey.setObj(bleInfo);
                                gbBleCallBack.getBleInfoCallBack(resultBeanReadKey);
                                break;

                            case STATE_SET_BLE_CLOCK:                                   //设置蓝牙钥匙时间
                                initTimer();
                                ResultBean resultBeanSetKeyTime = new ResultBean();
                                resultBeanSetKeyTime.setMsg(message);
                                resultBeanSetKeyTime.setRet(false);
                                gbBleCallBack.setBleClockCallBack(resultBeanSetKeyTime);
                                break;

                            case STATE_OPEN_LOCK_ONE:                                   //开锁步骤1
                                if (times++ < 3 && currentPackage != null) {
                                    writeValue(currentPackage);
                                } else {
                                    initTimer();
                                    ResultBean resultBeanOpenLockOne = new ResultBean();
                                    resultBeanOpenLockOne.setMsg(message);
                                    resultBeanOpenLockOne.setRet(false);
                                    gbBleCallBack.openLockCallBack(resultBeanOpenLockOne);
                                }
                                break;

                            case STATE_OPEN_LOCK_TWO:                                   //开锁步骤2
                                if (times++ < 3 && currentPackage != null) {
                                    writeValue(currentPackage);
                                } else {
                                    initTimer();
                                    ResultBean resultBeanOpenLockTwo = new ResultBean();
                                    resultBeanOpenLockTwo.setMsg(message);
                                    resultBeanOpenLockTwo.setRet(false);
                                    gbBleCallBack.openLockCallBack(resultBeanOpenLockTwo);
                                }
                                break;

                            // The batch gets no resends; any step whose reply is more than five
                            // seconds late fails the whole setTask.
                            case STATE_OPEN_LOCK_BATCH:                              //离线开锁，批量授权
                                initTimer();
                                ResultBean resultBeanOpenLockBatch = new ResultBean();
                                resultBeanOpenLockBatch.setMsg(message);
                                resultBeanOpenLockBatch.setRet(false);
                                gbBleCallBack.setTaskCallBack(resultBeanOpenLockBatch);
                                break;

                            case STATE_READ_LOG:                                     //读开锁日志
                                initTimer();
                                ResultBean<List<LogEntity>> resultBeanReadLog = new ResultBean();
                                resultBeanReadLog.setMsg(message);
                                resultBeanReadLog.setRet(false);
                                resultBeanReadLog.setObj(openLogs);
                                gbBleCallBack.readLogCallBack(resultBeanReadLog);
                                break;

                            case STATE_CLEAR_TASK:                                   //清除离线开锁权限
                                initTimer();

                                ResultBean resultBeanClearTask = new ResultBean();
                                resultBeanClearTask.setMsg(message);
                                resultBeanClearTask.setRet(false);
                                gbSdkCallBack.clearTaskCallBack(resultBeanClearTask);
                                break;

                            default:
                                initTimer();
                                break;
                        }

                        // A timeout empties the queue, so requests waiting behind the failed
                        // transaction get no callback.
                        waitSendBuff.Clear();                                           //清空待发包
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }, 2000, 2000);
    }

    /**
     * 初始化计时器与事务状态
     */
    private void initTimer() {
        // Returns to idle without a callback, for paths that report on their own (timeouts,
        // connect completion).
        currentPackage = null;
        times = 0;
        currentWorkStatus = WorkStatus.STATE_IDLE;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 停止计时器与事务状态，根据参数返回当前执行结果
     *
     * @param _workResult 当前执行状态
     * @param message     提示文字消息，当 _workResult == -1 时才有效
     */
    private void stopTimer(int _workResult, String message) {
        // The status is read before the reset to idle, so the callback below matches the finished
        // transaction. Going idle first lets a callback start a new command at once.
        WorkStatus _currentStatus = currentWorkStatus;
        currentWorkStatus = WorkStatus.STATE_IDLE;

        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            // An idle or connect-only status falls through with no result reported, apart from
            // STATE_CONNECT and STATE_DISCONNECT, which have their own cases.
            switch (_currentStatus) {

                case STATE_CONNECT:                                             //连接蓝牙
                    ResultBean resultBeanConnection = new ResultBean();
                    resultBeanConnection.setMsg(message);
                    resultBeanConnection.setRet(_workResult == 1);
                    gbBleCallBack.bleConnectCallBack(resultBeanConnection);
                    break;

                case STATE_DISCONNECT:                                          //断开蓝牙
                    ResultBean resultBeanDisconnection = new ResultBean();
                    resultBeanDisconnection.setMsg(message);
                    resultBeanDisconnection.setRet(_workResult == 1);
                    gbBleCallBack.disConnectCallBack(resultBeanDisconnection);

                    break;

                case STATE_INIT_KEY:                                        //钥匙函数-初始化钥匙
                    ResultBean<String> resultBeanInitKey = new ResultBean();
                    resultBeanInitKey.setMsg(message);
                    resultBeanInitKey.setRet(_workResult == 1);

                    String bleID = SDKUtil.bytesToHex(currBleID, "");
                    resultBeanInitKey.setObj(bleID);
                    gbBleCallBack.initKeyCallBack(resultBeanInitKey);
                    break;

                case STATE_GET_KEY_CODE:                                    //钥匙函数-读取钥匙编号
                    ResultBean<String> resultBeanGetKeyCode = new ResultBean();
                    resultBeanGetKeyCode.setMsg(message);
                    resultBeanGetKeyCode.setRet(_workResult == 1);

                    String keyID = SDKUtil.bytesToHex(currBleID, "");
                    resultBeanGetKeyCode.setObj(keyID);
                    gbBleCallBack.getKeyCodeCallBack(resultBeanGetKeyCode);
                    break;

                case STATE_INIT_LOCK_CODE:                                  //锁体函数-初始化锁号
                    ResultBean<String> resultBeanInitLockCode = new ResultBean();
                    resultBeanInitLockCode.setMsg(message);
                    resultBeanInitLockCode.setRet(_workResult == 1);

                    // The reported code is the current lock ID, prefixed by its area only when the
                    // area is supported and differs from AREA_ID_DEFAULT.
                    String lockID = SDKUtil.bytesToHex(currLockCode, "");
                    if (areaIDValidFlg) {
                        String areaID = SDKUtil.bytesToHex(currLockAreaID, "");
                        if (areaID != null && areaID.length() > 0 && !areaID.equals(AREA_ID_DEFAULT)) {
                            lockID = areaID + lockID;
                        }
                    }

                    resultBeanInitLockCode.setObj(lockID);
                    gbBleCallBack.initLockCodeCallBack(resultBeanInitLockCode);

                    break;

                case STATE_GET_LOCK_CODE:                                   //锁体函数-读取锁号
                    ResultBean<String> resultBeanReadLockCode = new ResultBean();
                    resultBeanReadLockCode.setMsg(message);
                    resultBeanReadLockCode.setRet(_workResult == 1);

                    String lockCode = SDKUtil.bytesToHex(currLockCode, "");
                    if (areaIDValidFlg) {
                        String areaCode = SDKUtil.bytesToHex(currLockAreaID, "");
                        if (areaCode != null && areaCode.length() > 0 && !areaCode.equals(AREA_ID_DEFAULT)) {
                            lockCode = areaCode + lockCode;
                        }
                    }

                    resultBeanReadLockCode.setObj(lockCode);
                    gbBleCallBack.getLockCodeCallBack(resultBeanReadLockCode);

                    break;

                case STATE_GET_LOCK_STATE:                                  //读取锁体状态
                    ResultBean<LockStateEntity> resultBeanGetLockState = new ResultBean();
                    resultBeanGetLockState.setMsg(message);
                    resultBeanGetLockState.setRet(_workResult == 1);
                    resultBeanGetLockState.setObj(lockStateInfo);
                    gbBleCallBack.getLockStateCallBack(resultBeanGetLockState);

                    break;

                case STATE_GET_BLE_INFO:                                    //读取蓝牙信息
                    ResultBean<BleInfoEntity> resultBeanReadKey = new ResultBean();
                    resultBeanReadKey.setMsg(message);
                    resultBeanReadKey.setRet(_workResult == 1);
                    resultBeanReadKey.setObj(bleInfo);
                    gbBleCallBack.getBleInfoCallBack(resultBeanReadKey);
                    break;

                case STATE_SET_BLE_CLOCK:                                   //设置蓝牙钥匙时间
                    ResultBean resultBeanSetKeyTime = new ResultBean();
                    resultBeanSetKeyTime.setMsg(message);
                    resultBeanSetKeyTime.setRet(_workResult == 1);
                    gbBleCallBack.setBleClockCallBack(resultBeanSetKeyTime);

                    break;

                case STATE_OPEN_LOCK_ONE:                                   //开锁步骤1
                    ResultBean resultBeanOpenLockOne = new ResultBean();
                    resultBeanOpenLockOne.setMsg(message);
                    resultBeanOpenLockOne.setRet(_workResult == 1);
                    gbBleCallBack.openLockCallBack(resultBeanOpenLockOne);

                    break;

                case STATE_OPEN_LOCK_TWO:                                   //开锁步骤2
                    ResultBean resultBeanOpenLockTwo = new ResultBean();
                    resultBeanOpenLockTwo.setMsg(message);
                    resultBeanOpenLockTwo.setRet(_workResult == 1);
                    gbBleCallBack.openLockCallBack(resultBeanOpenLockTwo);

                    break;

                case STATE_OPEN_LOCK_BATCH:                              //离线开锁，批量授权
                    ResultBean resultBeanOpenLockBatch = new ResultBean();
                    resultBeanOpenLockBatch.setMsg(message);
                    resultBeanOpenLockBatch.setRet(_workResult == 1);
                    gbBleCallBack.setTaskCallBack(resultBeanOpenLockBatch);

                    break;

                case STATE_READ_LOG:                                     //读开锁日志
                    ResultBean<List<LogEntity>> resultBeanReadLog = new ResultBean();
                    resultBeanReadLog.setMsg(message);
                    resultBeanReadLog.setRet(_workResult == 1);
                    resultBeanReadLog.setObj(openLogs);
                    gbBleCallBack.readLogCallBack(resultBeanReadLog);
                    break;

                case STATE_CLEAR_TASK:                                   //清除离线开锁权限
                    ResultBean resultBeanClearTask = new ResultBean();
                    resultBeanClearTask.setMsg(message);
                    resultBeanClearTask.setRet(_workResult == 1);
                    gbSdkCallBack.clearTaskCallBack(resultBeanClearTask);
                    break;
            }

            //region 发送待发数据包
            Thread.sleep(500);                                              //等待蓝牙通道清空
            // After a 500 ms pause that blocks the calling thread, at most one queued request is
            // started. Each request that follows starts when the one before it finishes.
            sendWaitPackage();
            //endregion

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接后状态计时器启动
     *
     * @param delay 计时器触发时间
     * @param msg   连接成功时回调的提示文字
     */
    private void startConnTimer(long delay, String msg) {
        // A one-shot task that runs once after the given delay and cancels its own timer.
        connTimer = new Timer();

        connTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Read before initTimer resets the state. Success is reported only if the
                // connection attempt is still pending, so a disconnect in that second produces no
                // success.
                WorkStatus _currentStatus = currentWorkStatus;

                if (connTimer != null) {
                    connTimer.cancel();
                    connTimer = null;
                }

                // Cancels the transaction timer and goes idle, so the link is ready for commands
                // when the success callback runs.
                initTimer();

                try {
                    switch (_currentStatus) {

                        case STATE_CONNECT:                                             //连接设备
                            ResultBean resultBeanConnection = new ResultBean();
                            resultBeanConnection.setMsg(msg);
                            resultBeanConnection.setRet(true);
                            gbBleCallBack.bleConnectCallBack(resultBeanConnection);
                            break;

                        default:
                            break;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }, delay);
    }

    /**
     * 判断包接收是否超时
     * @param beginDT       接收包的开始时间
     * @param overSeconds   最大间隔
     * @return              true-超时  false-未超时
     */
    private boolean rcvPackOvertime(Date beginDT, int overSeconds){
        // Strictly greater than the limit: with 5 seconds, 5000 ms elapsed is not overtime and
        // 5001 ms is.
        Date currDate = new Date();
        long t = currDate.getTime() - beginDT.getTime();
        if(t > overSeconds * 1000){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 如果有等待发送的事务，从等待事务列表中取出第一个进行发送
     */
    private void sendWaitPackage() {
        // Both conditions must hold before anything is sent: a non-empty queue, and a ready, idle
        // link.
        if (waitSendBuff == null || waitSendBuff.Size() <= 0) {
            return;
        }

        if (gbDicoveryStatus != 1 || currentWorkStatus != WorkStatus.STATE_IDLE) {
            return;
        }

        // The package was built when the request was queued, so it carries the key ID and time
        // from that moment.
        SendPackage firstPack = waitSendBuff.getFirstPackage();
        if (firstPack != null) {
            SDKPackage sdkPackage = firstPack.sdkPack;
            // sendStatus holds a WorkStatus ordinal, as stored by the enqueuing method, and is
            // turned back into the state here.
            WorkStatus packStatus = WorkStatus.values()[firstPack.sendStatus];

            // Each case repeats the setup its public method does before writing, so a queued
            // request behaves like a direct one.
            switch (packStatus) {

                case STATE_GET_LOCK_CODE:                                   //锁体函数-读取锁号
                    currLockCode = new byte[4];
                    currentPackage = sdkPackage;
                    times = 0;
                    startTimer(3000, WorkStatus.STATE_GET_LOCK_CODE);
                    writeValue(sdkPackage);
                    break;

                case STATE_GET_LOCK_STATE:                                  //读取锁体状态
                    lockStateInfo = null;
                    currentPackage = sdkPackage;
                    times = 0;
                    startTimer(3000, WorkStatus.STATE_GET_LOCK_STATE);
                    writeValue(sdkPackage);
                    break;

                case STATE_GET_BLE_INFO:                                    //读取蓝牙信息
                    bleInfo = null;
                    startTimer(3000, WorkStatus.STATE_GET_BLE_INFO);
                    writeValue(sdkPackage);
                    break;

                case STATE_INIT_KEY:                                        //钥匙函数-初始化钥匙
                    currBleID = new byte[4];
                    startTimer(3000, WorkStatus.STATE_INIT_KEY);
                    writeValue(sdkPackage);
                    break;

                case STATE_GET_KEY_CODE:                                    //钥匙函数-读取钥匙编号
                    currBleID = new byte[4];
                    startTimer(3000, WorkStatus.STATE_GET_KEY_CODE);
                    writeValue(sdkPackage);
                    break;

                case STATE_READ_LOG:                                     //读开锁日志
                    openLogs.clear();
                    readLogBeginDT = new Date();
                    startTimer(30000, WorkStatus.STATE_READ_LOG);
                    writeValue(sdkPackage);
                    break;

            }

            // The entry is removed even when its status matches none of the cases, so an
            // unrecognised entry cannot block the queue.
            waitSendBuff.RemoveFirstPackage();
        }
    }

    /**
     * 由锁号、区域号，拼出完整锁号
     *
     * @param lockID    锁号字节组
     * @param areaID    区域号字节组
     * @param areaValid 是否启用区域号
     * @return          返回锁号
     */
    private String combinLockCode(byte[] lockID, byte[] areaID, boolean areaValid) {
        // Example: lock bytes 12 34 56 78 with area 00 00 00 0A and areaValid true give
        // "0000000A12345678". With areaValid false, or with the area equal to AREA_ID_DEFAULT, the
        // result is "12345678".
        String lockCode = SDKUtil.bytesToHex(lockID, "");
        if (areaValid) {         //区域码有效
            String areaCode = SDKUtil.bytesToHex(areaID, "");
            if (areaCode != null && areaCode.length() > 0 && !areaCode.equals(AREA_ID_DEFAULT)) {
                lockCode = areaCode + lockCode;
            }
        }

        return lockCode;
    }

    /**
     * 根据指令中的事件类型获取日志类型
     * @param eventType 指令中的事件类型
     * @return          日志类型
     */
    private LogType getLogType(byte eventType){
        // Type 6 is always FSU. Type 2 is BLE only on a lock connection (gbBleDevType 2).
        // Everything else is KEY.
        if (eventType == 6) {
            return LogType.FSU;
        } else if(eventType == 2 &&  gbBleDevType == 2){
            return LogType.BLE;
        }else{
            return LogType.KEY;
        }
    }

    /**
     * 根据指令的Signal获取处理时所需的最小参数长度
     * @param signal 指令中的Signal
     * @return       最小参数长度
     */
    private int minParasLength(int signal) {
        // Each value is one more than the highest parameter index its handler reads. Signal 147
        // reads byte 4, so it needs 5; signal 52 compares bytes 4 to 9, so it needs 10. Failure
        // signals return 0 because their parameters go to handleSignalError as they are.
        switch (signal) {
            case 9:
            case 30:
            case 31:
                return 15;
            case 12:
            case 13:
            case 49:
                return 4;
            case 135:
                return 5;
            case 16:
                // Signal 16 reads bytes 6 and 7 during a batch but bytes 4 and 5 during a log
                // read, so the minimum depends on the current state.
                return currentWorkStatus == WorkStatus.STATE_OPEN_LOCK_BATCH ? 8 : 6;
            case 52:
                return 10;
            case 133:
                return 8;
            case 145:
                return 7;
            case 147:
                return 5;
            case 287:
                return 1;
            default:
                return 0;
        }
    }
    //endregion

}
