/*
 * 替身：代替 HNTT 蓝牙钥匙与蓝牙锁的硬件。
 * 挂在 Robolectric 的 BluetoothDevice 上，按 com.sj.hnttsdkbase 的协议（帧格式见 SDKPackage 的类注释，请求与应答见 SDKProtocol）应答 BleBase 写入的指令。
 */
package com.fenvania.android.blesdk.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.sj.hnttsdkbase.SDKPackage;
import com.sj.hnttsdkbase.SDKProtocol;
import com.sj.hnttsdkbase.SDKReceiveBuffer;
import com.sj.hnttsdkbase.SDKUtil;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * 模拟的蓝牙钥匙或蓝牙锁
 */
public class SimulatedBleDevice {

    //region 内部变量

    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");       //服务
    private static final UUID WRITE_UUID = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");         //写通道
    private static final UUID NOTIFY_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");        //通知通道
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");    //通知开关

    private final byte[] keySecret;                                             //钥匙验证密钥
    private final byte[] lockSecret;                                            //锁体验证密钥
    private final boolean isKey;                                                //true-钥匙 false-锁
    private final boolean areaIDValid;                                          //是否保存区域码

    private final byte[] keyID = {0x11, 0x22, 0x33, 0x44};                      //钥匙ID
    private final byte[] keyAreaID = {0x0A, 0x0B, 0x0C, 0x0D};                  //钥匙区域码
    private byte[] lockID = {0x55, 0x66, 0x77, (byte) 0x88};                    //锁ID
    private byte[] lockAreaID = {0x01, 0x02, 0x03, 0x04};                       //锁区域码
    private final byte battery = 2;                                             //电量等级 0-3
    private final byte hardwareVersion = 0x12;                                  //硬件版本
    private final byte firmwareVersion = 0x21;                                  //固件版本
    private Date clock;                                                         //设备时间
    private byte lockState = 0x00;                                              //锁体状态 0x01-锁舌缩回 0x10-门磁断开

    private final List<byte[]> tasks = new ArrayList<>();                       //离线开锁授权
    private byte[] expireTime = new byte[5];                                    //离线开锁的过期时间
    private final List<byte[][]> openLogs = new ArrayList<>();                  //开锁日志，按返回包的参数各段保存
    private int openLogIndex = 0;                                               //下一条要读的日志
    private byte[] challenge = new byte[2];                                     //最近一次的随机码
    private final Random random = new Random();

    private final SDKReceiveBuffer rcvBuff = new SDKReceiveBuffer();            //接收包缓存

    //endregion

    /**
     * 构造函数；挂到蓝牙设备上，之后每个 connectGatt 都连到本设备
     *
     * @param bluetoothDevice Robolectric 的蓝牙设备
     * @param keySecret       钥匙验证密钥，Hex
     * @param lockSecret      锁体验证密钥，Hex
     * @param isKey           true-钥匙 false-锁
     * @param areaIDValid     是否保存区域码
     */
    public SimulatedBleDevice(BluetoothDevice bluetoothDevice, String keySecret, String lockSecret, boolean isKey, boolean areaIDValid) {
        this.keySecret = SDKUtil.hexToBytes(keySecret);
        this.lockSecret = SDKUtil.hexToBytes(lockSecret);
        this.isKey = isKey;
        this.areaIDValid = areaIDValid;

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.JANUARY, 1, 8, 0, 0);
        clock = calendar.getTime();

        ShadowBluetoothDevice shadowDevice = Shadow.extract(bluetoothDevice);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * 记下一条指定事件类型的开锁日志，如钥匙与锁记下的其他事件
     *
     * @param eventType 事件类型
     */
    public void addOpenLog(byte eventType) {
        openLogs.add(new byte[][]{lockID, SDKUtil.getDate2Bytes(clock), new byte[]{0x00, 0x00, 0x00, 0x00, eventType}, lockArea()});
    }

    //region 连接

    /**
     * 新的 GATT 连接：提供服务，接管写通道，像在范围内的设备一样应答连接
     *
     * @param gatt 新的 GATT 客户端
     */
    private void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeCharacteristic);
        service.addCharacteristic(notifyCharacteristic);

        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        shadowGatt.addDiscoverableService(service);

        BluetoothGattCallback bleCallback = shadowGatt.getGattCallback();
        // The replacement callback forwards only connection-state and service-discovery events to
        // BleBase's callback; every other event, such as onDescriptorWrite after the notification
        // switch is written or onMtuChanged, falls to BluetoothGattCallback's empty defaults and
        // never reaches BleBase, whereas Android delivers these events to the app's callback on a
        // real connection.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                bleCallback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                bleCallback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // On Android the app's own onCharacteristicWrite would also run after each write;
                // here the written bytes go only to receive, so BleBase never gets a write
                // confirmation and hears back only through the onCharacteristicChanged
                // notifications that receive sends.
                receive(characteristic.getValue(), gatt, bleCallback, notifyCharacteristic);
            }
        });

        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }

    /**
     * 收到写入的数据；收全一帧就解析并应答，应答按每包20字节经通知通道发回
     *
     * @param data           写入的数据
     * @param gatt           GATT 客户端
     * @param callback       BleBase 的回调
     * @param characteristic 通知通道
     */
    private synchronized void receive(byte[] data, BluetoothGatt gatt, BluetoothGattCallback callback, BluetoothGattCharacteristic characteristic) {
        rcvBuff.AddData(data, data.length);
        byte[] frame;
        while ((frame = rcvBuff.GetPackageData()) != null) {
            SDKPackage request = SDKProtocol.fromBytes(frame, keySecret);
            SDKPackage reply = request == null ? null : answer(request.getSignal(), request.getParas());
            if (reply == null) {                                                //无法解析或不支持的指令，丢弃
                continue;
            }

            byte[] value = reply.toBytes(keySecret);
            for (int i = 0; i < value.length; i += 20) {
                characteristic.setValue(Arrays.copyOfRange(value, i, Math.min(i + 20, value.length)));
                callback.onCharacteristicChanged(gatt, characteristic);
            }
        }
    }

    //endregion

    //region 应答

    /**
     * 按保存的状态与请求的内容应答一条指令
     *
     * @param signal 请求的信令
     * @param paras  请求的参数
     * @return 应答包；不支持的指令为 null
     */
    private SDKPackage answer(int signal, byte[] paras) {
        switch (signal) {
            case 9:             //读蓝牙钥匙信息
            case 49:            //读钥匙信息
                return reply(signal, keyID, new byte[]{0x00, 0x00, battery}, SDKUtil.getDate2Bytes(clock),
                        new byte[]{hardwareVersion, firmwareVersion}, keyArea());

            case 52:            //设置钥匙时间
                clock = SDKUtil.GetDateByBCD(paras, 8, 14);
                return reply(signal, keyID, Arrays.copyOfRange(paras, 8, 14), keyArea());

            case 12:            //清除授权
                tasks.clear();
                return reply(signal, keyID, keyArea());

            case 13:            //添加授权
                tasks.add(Arrays.copyOfRange(paras, 8, paras.length));
                return reply(signal, keyID, keyArea());

            case 16:            //查询日志数与授权数
                return reply(signal, keyID, count(openLogs.size()), count(tasks.size()));

            case 135:           //设置离线过期时间
                expireTime = Arrays.copyOfRange(paras, 4, 9);
                return reply(signal, expireTime);

            case 30:            //读第一条日志
                openLogIndex = 0;
                if (openLogs.isEmpty()) {
                    return reply(signal + 0x100, new byte[]{0x16});
                }
                return reply(signal, openLogs.get(openLogIndex++));

            case 31:            //读下一条日志
                if (openLogIndex >= openLogs.size()) {
                    return reply(signal + 0x100, new byte[]{0x18});
                }
                return reply(signal, openLogs.get(openLogIndex++));

            case 145:           //开锁步骤1
                random.nextBytes(challenge);
                return reply(signal, lockID, new byte[]{lockState}, challenge, lockArea());

            case 147:           //开锁步骤2
                if (!SDKUtil.compareTwoArray(paras, 8, challenge, 0, 2) || !SDKUtil.compareTwoArray(paras, 11, lockSecret, 0, 8)) {
                    return reply(signal + 0x100, new byte[]{0x02});
                }
                lockState |= 0x01;
                openLogs.add(new byte[][]{lockID, SDKUtil.getDate2Bytes(clock), new byte[]{0x00, 0x00, paras[6], paras[7], (byte) (isKey ? 0 : 2)}, lockArea()});
                return reply(signal, lockID, new byte[]{0x01});

            case 133:           //设置锁号
                if (!SDKUtil.compareTwoArray(paras, 0, lockID, 0, 4)) {
                    return reply(signal + 0x100, new byte[]{0x03});
                }
                if (!SDKUtil.compareTwoArray(paras, 8, lockSecret, 0, 8)) {
                    return reply(signal + 0x100, new byte[]{0x02});
                }
                lockID = Arrays.copyOfRange(paras, 4, 8);
                if (areaIDValid && paras.length >= 24) {
                    lockAreaID = Arrays.copyOfRange(paras, 20, 24);
                }
                return reply(signal, areaIDValid ? lockAreaID : new byte[4], lockID);

            default:
                return null;
        }
    }

    /**
     * @return 保存区域码时为钥匙区域码，否则为 null
     */
    private byte[] keyArea() {
        return areaIDValid ? keyAreaID : null;
    }

    /**
     * @return 保存区域码时为锁区域码，否则为 null
     */
    private byte[] lockArea() {
        return areaIDValid ? lockAreaID : null;
    }

    /**
     * @param count 数量
     * @return 2字节数量，高位在前
     */
    private static byte[] count(int count) {
        return new byte[]{(byte) (count >> 8), (byte) count};
    }

    /**
     * 组建应答包；保存区域码的设备每个应答都带区域码标志
     *
     * @param signal 信令
     * @param fields 参数各段，为 null 的段跳过
     * @return 应答包
     */
    private SDKPackage reply(int signal, byte[]... fields) {
        return SDKProtocol.buildPackage(signal, areaIDValid, fields);
    }

    //endregion
}
