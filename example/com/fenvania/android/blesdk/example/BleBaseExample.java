/*
 * Drives the SDK as a host would: it loads BleBase by class name through reflection, then runs
 * every SDK method in turn against two simulated Bluetooth devices. The first device is used for
 * key operations and the second for lock operations. Each SDK call goes through call(), which
 * blocks until HostCallBack has recorded one result. The test fails if no callback arrives within
 * 20 seconds. The lock code returned by the key's getLockCode call is passed on to openLock and
 * setTask, so those two steps depend on that read.
 */
package com.fenvania.android.blesdk.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import cc.makepower.blesdk.SdkMethodInterCallBack;
import cc.makepower.blesdk.SdkMethodInterFace;

import com.fenvania.android.blesdk.BleBase;
import com.fenvania.android.blesdk.device.SimulatedBleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

/**
 * 示例：做宿主那部分，按名称加载 SDK，在模拟的钥匙与锁上依次执行每个功能并打印结果
 * <p>
 * 运行：mvn -B test -Dtest=BleBaseExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleBaseExample {

    private static final String SDK_TYPE = "fenvania";                          //宿主按此类型加载 SDK
    private static final String KEY_SECRET = "123456FE";                        //钥匙验证密钥
    private static final String LOCK_SECRET = "1234567890ABCDEF";               //锁体验证密钥

    private final HostCallBack callBack = new HostCallBack();

    @Test
    public void runEveryJob() throws Exception {
        //像宿主一样按名称加载
        Class<?> bleClass = Class.forName("com." + SDK_TYPE + ".android.blesdk.BleBase");
        // The constructor takes the host callback. The same HostCallBack instance is then handed
        // over again through setSDKMethodCallback. Because it implements both callback interfaces,
        // results arriving through either one go into the single queue that call() waits on.
        SdkMethodInterFace sdk = (SdkMethodInterFace) bleClass.getConstructor(SdkMethodInterCallBack.class).newInstance(callBack);
        BleBase bleBase = (BleBase) sdk;
        bleBase.setSDKMethodCallback(callBack);

        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        Date now = new Date();
        // The period from now to now plus 86,400,000 ms, one day, is the validity window passed to
        // openLock and setTask in both sections.
        Date tomorrow = new Date(now.getTime() + 24 * 3600 * 1000L);

        //region 蓝牙钥匙

        System.out.println("==== 蓝牙钥匙 ====");
        BluetoothDevice key = adapter.getRemoteDevice("C0:00:00:00:00:01");
        new SimulatedBleDevice(key, KEY_SECRET, LOCK_SECRET, true, false);

        call(() -> sdk.bleConnect(key, context, "12345G", LOCK_SECRET, "", true));      //密钥格式错误，被拒绝
        // A rejected connect still has to produce a callback, because otherwise call() would throw
        // before this second attempt runs.
        call(() -> sdk.bleConnect(key, context, KEY_SECRET, LOCK_SECRET, "ABCD", true));

        System.out.println("---- 收发数据 ----");
        // The status callback is set only around getBleInfo, so only that exchange prints its
        // transfer events. Setting it back to null afterwards stops the printing.
        bleBase.setSdkStatusCallback((eventType, message) -> System.out.println("  " + eventType + ": " + message));
        call(sdk::getBleInfo);
        bleBase.setSdkStatusCallback(null);
        System.out.println("----");

        call(sdk::initKey);
        call(sdk::getKeyCode);
        call(() -> sdk.setBleClock(new Date()));
        // The result object is cast to String. If the read fails and obj is null, the null lock
        // code is still passed to openLock and setTask.
        String lockCode = (String) call(sdk::getLockCode).bean().getObj();
        call(() -> sdk.openLock(lockCode, now, tomorrow));
        call(sdk::readLog);
        call(() -> sdk.setTask(Arrays.asList(lockCode, "99887766"), null, now, tomorrow, 24));
        call(sdk::clearTask);
        call(sdk::removeLog);
        call(sdk::disConnect);

        //endregion

        //region 蓝牙锁，保存区域码

        System.out.println("==== 蓝牙锁 ====");
        BluetoothDevice lock = adapter.getRemoteDevice("C0:00:00:00:00:02");
        new SimulatedBleDevice(lock, KEY_SECRET, LOCK_SECRET, false, true);

        call(() -> sdk.bleConnect(lock, context, KEY_SECRET, LOCK_SECRET, "ABCD", false));
        call(sdk::getLockCode);
        String newLockCode = "0A0B0C0D12345678";
        call(() -> sdk.initLockCode(newLockCode));
        // The lock state is read once before openLock and once after it, so the printed output
        // shows what opening changed.
        call(sdk::getLockState);
        call(() -> sdk.openLock(newLockCode, now, tomorrow));
        call(sdk::getLockState);
        call(sdk::readLog);
        call(() -> sdk.setTask(Arrays.asList(newLockCode), null, now, tomorrow, 24));     //不是钥匙，被拒绝
        call(sdk::disConnect);

        //endregion
    }

    /**
     * 调用 SDK 的一个方法，并等待它的回调（回调中已打印结果）
     *
     * @param method 要调用的方法
     * @return 结果
     */
    private HostCallBack.Result call(Runnable method) throws InterruptedException {
        method.run();
        // The SDK method runs first and then the wait begins. Callbacks the SDK posts to the main
        // Looper are only delivered while await idles that Looper.
        HostCallBack.Result result = callBack.await(20);
        // A timeout becomes an AssertionError, which stops the test at the call that got no
        // answer.
        if (result == null) {
            throw new AssertionError("20秒内没有回调");
        }
        return result;
    }
}
