/*
 * Drives BleBase the way a host app would, against simulated keys and locks on Robolectric
 * Bluetooth devices, and checks what each operation reports back. Every request goes through
 * call(), which runs the request and then waits for one HostCallBack result, so each test follows
 * a strict request-then-await order. Replies that are already queued are collected later by calls
 * with empty runnables. connect() pairs a fresh simulated device with the same secrets given to
 * BleBase and requires the connection to succeed before other commands are sent. Error tests
 * compare the exact message text.
 */
package com.fenvania.android.blesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import cc.makepower.blesdk.bean.BleInfoEntity;
import cc.makepower.blesdk.bean.Door;
import cc.makepower.blesdk.bean.LockStateEntity;
import cc.makepower.blesdk.bean.LogEntity;
import cc.makepower.blesdk.bean.LogType;
import cc.makepower.blesdk.bean.ResultBean;
import cc.makepower.blesdk.bean.SpringBolt;

import com.fenvania.android.blesdk.device.SimulatedBleDevice;
import com.fenvania.android.blesdk.example.HostCallBack;
import com.sj.hnttsdkbase.SDKStatusCallback.HNTTBleEventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BleBase 的每个功能：像宿主一样调用，连到模拟的钥匙或锁
 */
@RunWith(RobolectricTestRunner.class)
public class BleBaseTest {

    /**
     * 8 hex characters, the 4-byte key secret; the same value goes to both the simulator and
     * BleBase unless a test wants them to differ.
     */
    private static final String KEY_SECRET = "123456FE";
    private static final String LOCK_SECRET = "1234567890ABCDEF";
    private static final String KEY_ID = "11223344";                            //模拟设备的钥匙ID
    private static final String LOCK_ID = "55667788";                           //模拟设备的锁ID

    /**
     * JUnit builds a new instance for each test, so every test starts with its own BleBase,
     * callback queue and device counter.
     */
    private final HostCallBack callBack = new HostCallBack();
    private final BleBase bleBase = new BleBase(callBack);
    private final Context context = RuntimeEnvironment.getApplication();
    private final Date now = new Date();
    private int deviceCount = 0;

    //region 辅助

    private BluetoothDevice remoteDevice() {
        // The counter is pre-incremented and becomes the last address digit, so the first device
        // is ...:01; one test can make at most nine devices before the address gains a character.
        return context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("C0:00:00:00:00:0" + ++deviceCount);
    }

    /**
     * The simulator is not kept here; a test that must add log entries builds its own simulator
     * and holds it, as readLog_givesEachAcceptedEventOnce does.
     */
    private BluetoothDevice device(String keySecret, boolean isKey, boolean areaIDValid) {
        BluetoothDevice device = remoteDevice();
        new SimulatedBleDevice(device, keySecret, LOCK_SECRET, isKey, areaIDValid);
        return device;
    }

    /**
     * Runs the request on the test thread, then takes the next callback from the queue; a null
     * from await means nothing arrived within the wait. The name check makes a reply from a
     * different method fail the test instead of being read as this one's. The bean is returned
     * raw, so callers assign it to a typed ResultBean without a cast.
     */
    private ResultBean call(String callBackName, Runnable method) throws InterruptedException {
        method.run();
        HostCallBack.Result result = callBack.await(20);
        assertNotNull("没有回调", result);
        assertEquals(callBackName, result.callBack());
        return result.bean();
    }

    /**
     * Uses userID "ABCD", which later shows up as the user of logged opens. The device is returned
     * so a test can reach its shadow and simulate a dropped link.
     */
    private BluetoothDevice connect(boolean isKey, boolean areaIDValid) throws InterruptedException {
        BluetoothDevice device = device(KEY_SECRET, isKey, areaIDValid);
        assertDone(call("bleConnect", () -> bleBase.bleConnect(device, context, KEY_SECRET, LOCK_SECRET, "ABCD", isKey)));
        return device;
    }

    private void assertDone(ResultBean result) {
        assertTrue(result.getMsg(), result.isRet());
    }

    /**
     * The same instant is passed as both time arguments.
     */
    private void open(String lockCode) throws InterruptedException {
        assertDone(call("openLock", () -> bleBase.openLock(lockCode, now, now)));
    }

    //endregion

    //region 每个功能

    @Test
    public void bleConnect_toKeyAndToLock() throws Exception {
        // The success message names the device kind chosen by the isKey flag.
        BluetoothDevice key = device(KEY_SECRET, true, false);
        assertEquals("连接蓝牙钥匙", call("bleConnect", () -> bleBase.bleConnect(key, context, KEY_SECRET, LOCK_SECRET, "", true)).getMsg());
        BluetoothDevice lock = device(KEY_SECRET, false, false);
        assertEquals("连接蓝牙锁", call("bleConnect", () -> bleBase.bleConnect(lock, context, KEY_SECRET, LOCK_SECRET, "", false)).getMsg());
    }

    @Test
    public void disConnect_thenCommandsAreRefused() throws Exception {
        // After disconnecting, a command still gets a callback, but with ret false, rather than no
        // answer at all.
        connect(true, false);
        assertDone(call("disConnect", bleBase::disConnect));
        ResultBean result = call("getBleInfo", bleBase::getBleInfo);
        assertFalse(result.isRet());
        assertEquals("蓝牙未连接，或未准备好!", result.getMsg());
    }

    @Test
    public void getBleInfo_givesTheDevicesBatteryClockAndVersions() throws Exception {
        connect(true, false);
        ResultBean<BleInfoEntity> result = call("getBleInfo", bleBase::getBleInfo);
        assertDone(result);
        Calendar clock = Calendar.getInstance();
        // clear() zeroes milliseconds and other fields so that the Date equality below compares
        // only the set fields.
        clock.clear();
        clock.set(2026, Calendar.JANUARY, 1, 8, 0, 0);
        assertEquals(75, result.getObj().getBatteryPower());
        assertEquals(clock.getTime(), result.getObj().getClock());
        assertEquals("V1.2", result.getObj().getHardwareVersion());
        assertEquals("V2.1", result.getObj().getFirmwareVersion());
    }

    @Test
    public void initKeyAndGetKeyCode_giveTheKeyID() throws Exception {
        connect(true, false);
        assertEquals(KEY_ID, call("initKey", bleBase::initKey).getObj());
        assertEquals(KEY_ID, call("getKeyCode", bleBase::getKeyCode).getObj());
    }

    @Test
    public void setBleClock_isShownByGetBleInfo() throws Exception {
        connect(true, false);
        // Truncated to whole seconds, because the YY MM DD hh mm ss time field cannot carry
        // milliseconds and the equality would fail otherwise.
        Date clock = new Date(now.getTime() / 1000 * 1000 + 3600 * 1000L);
        assertDone(call("setBleClock", () -> bleBase.setBleClock(clock)));
        ResultBean<BleInfoEntity> result = call("getBleInfo", bleBase::getBleInfo);
        assertEquals(clock, result.getObj().getClock());
    }

    @Test
    public void getLockCode_withAreaIDs_givesAreaThenCode() throws Exception {
        connect(false, true);
        // With area IDs the lock code is the 4-byte area in hex followed by the lock ID, 16
        // characters in all.
        assertEquals("01020304" + LOCK_ID, call("getLockCode", bleBase::getLockCode).getObj());
    }

    @Test
    public void initLockCode_inBothForms_changesTheLockCode() throws Exception {
        connect(false, false);
        // The one-argument form returns the new code, and getLockCode then confirms that the
        // device kept it.
        assertEquals("AABBCCDD", call("initLockCode", () -> bleBase.initLockCode("AABBCCDD")).getObj());
        assertEquals("AABBCCDD", call("getLockCode", bleBase::getLockCode).getObj());
        // The two-argument form returns its second argument as the resulting code.
        assertEquals("11112222", call("initLockCode", () -> bleBase.initLockCode("AABBCCDD", "11112222")).getObj());
        assertEquals("11112222", call("getLockCode", bleBase::getLockCode).getObj());
    }

    @Test
    public void openLock_turnsTheLockStateFromCloseToUnlock() throws Exception {
        connect(false, false);
        // Before any open the door reads CLOSE; a successful open must leave the bolt retracted
        // and the door UNLOCK.
        ResultBean<LockStateEntity> before = call("getLockState", bleBase::getLockState);
        assertEquals(Door.CLOSE, before.getObj().getDoorStat());
        open(LOCK_ID);
        ResultBean<LockStateEntity> after = call("getLockState", bleBase::getLockState);
        assertEquals(SpringBolt.RETRACTION, after.getObj().getSpringBoltStat());
        assertEquals(Door.UNLOCK, after.getObj().getDoorStat());
    }

    @Test
    public void setTask_withLockCodesAndWithAreas() throws Exception {
        connect(true, false);
        // initKey runs before each setTask; its result is not asserted.
        call("initKey", bleBase::initKey);
        assertDone(call("setTask", () -> bleBase.setTask(Arrays.asList(LOCK_ID, "99887766"), null, now, now, 24)));

        // A second connect on the same BleBase switches it to a new device, this one with area
        // IDs. Its lock code carries an area prefix, and each area entry is 16 hex characters.
        connect(true, true);
        call("initKey", bleBase::initKey);
        assertDone(call("setTask", () -> bleBase.setTask(Arrays.asList("01020304" + LOCK_ID), Arrays.asList("0102030400000000"), now, now, 24)));
    }

    @Test
    public void readLog_givesTheOpensMade() throws Exception {
        connect(false, false);
        // Each successful open adds one log entry, carrying the lock ID and the userID given at
        // connect.
        open(LOCK_ID);
        open(LOCK_ID);
        ResultBean<List<LogEntity>> result = call("readLog", bleBase::readLog);
        assertDone(result);
        assertEquals(2, result.getObj().size());
        for (LogEntity log : result.getObj()) {
            assertEquals(LOCK_ID, log.getLockId());
            assertEquals("ABCD", log.getUserId());
            assertEquals(LogType.BLE, log.getLogType());
        }
    }

    @Test
    public void readLog_givesEachAcceptedEventOnce_andNoneOfAnEarlierRead() throws Exception {
        connect(false, false);
        // The first read takes the one log entry of this open.
        open(LOCK_ID);
        assertEquals(1, ((List) call("readLog", bleBase::readLog).getObj()).size());

        BluetoothDevice device = remoteDevice();
        SimulatedBleDevice lock = new SimulatedBleDevice(device, KEY_SECRET, LOCK_SECRET, false, false);
        // An entry added on the simulator before connecting must not come back from readLog. After
        // a real open plus another added entry, exactly one entry is returned.
        lock.addOpenLog((byte) 3);
        assertDone(call("bleConnect", () -> bleBase.bleConnect(device, context, KEY_SECRET, LOCK_SECRET, "ABCD", false)));
        assertEquals(0, ((List) call("readLog", bleBase::readLog).getObj()).size());
        open(LOCK_ID);
        lock.addOpenLog((byte) 3);
        assertEquals(1, ((List) call("readLog", bleBase::readLog).getObj()).size());
    }

    @Test
    public void clearTask_answersThroughSDKMethodCallBack() throws Exception {
        // clearTask answers through the SDK method callback, so the same HostCallBack is
        // registered there to keep its reply in the await queue.
        bleBase.setSDKMethodCallback(callBack);
        connect(true, false);
        call("initKey", bleBase::initKey);
        assertDone(call("clearTask", bleBase::clearTask));
    }

    @Test
    public void removeLog_succeeds() throws Exception {
        // No connection is made first, and removeLog still reports success.
        assertDone(call("removeLog", bleBase::removeLog));
    }

    @Test
    public void readsCalledBackToBack_areAllAnsweredInOrder() throws Exception {
        connect(true, false);
        // Three requests are issued without waiting. The replies must come back in request order:
        // the first awaited is getBleInfo, and the two empty runnables then collect the queued
        // getKeyCode and getLockCode replies.
        assertDone(call("getBleInfo", () -> {
            bleBase.getBleInfo();
            bleBase.getKeyCode();
            bleBase.getLockCode();
        }));
        assertEquals(KEY_ID, call("getKeyCode", () -> { }).getObj());
        assertEquals(LOCK_ID, call("getLockCode", () -> { }).getObj());
    }

    @Test
    public void setSdkStatusCallback_reportsTheTraffic() throws Exception {
        connect(true, false);
        // A concurrent set, since the listener may be called on a thread other than the test's.
        // The listener is added after connecting, so only getBleInfo traffic is seen, and that
        // must include all four event types.
        Set<HNTTBleEventType> events = Collections.newSetFromMap(new ConcurrentHashMap<>());
        bleBase.setSdkStatusCallback((eventType, message) -> events.add(eventType));
        call("getBleInfo", bleBase::getBleInfo);
        assertEquals(Set.of(HNTTBleEventType.values()), events);
    }

    //endregion

    //region 错误与拒绝

    @Test
    public void bleConnect_refusesBadArguments() throws Exception {
        BluetoothDevice device = device(KEY_SECRET, true, false);
        // Format checks come before any connection attempt; each bad argument yields its own
        // message.
        assertEquals("bluetoothDevice 为空！", call("bleConnect", () -> bleBase.bleConnect(null, context, KEY_SECRET, LOCK_SECRET, "", true)).getMsg());
        assertEquals("secretKey 格式不正确！", call("bleConnect", () -> bleBase.bleConnect(device, context, "123456", LOCK_SECRET, "", true)).getMsg());
        assertEquals("secretLock 格式不正确！", call("bleConnect", () -> bleBase.bleConnect(device, context, KEY_SECRET, "12345678XYZ", "", true)).getMsg());
        assertEquals("userID 格式不正确！", call("bleConnect", () -> bleBase.bleConnect(device, context, KEY_SECRET, LOCK_SECRET, "12345678AB", true)).getMsg());
    }

    @Test
    public void openLock_withAnotherLockCodeOrLockSecret_fails() throws Exception {
        connect(false, false);
        ResultBean result = call("openLock", () -> bleBase.openLock("99999999", now, now));
        assertFalse(result.isRet());
        // The check uses startsWith, so extra text after the mismatch message still passes.
        assertTrue(result.getMsg(), result.getMsg().startsWith("锁ID不匹配"));

        BluetoothDevice device = device(KEY_SECRET, false, false);
        // A lock secret that differs from the simulator's; the connect result is not checked
        // because only the open is expected to fail.
        call("bleConnect", () -> bleBase.bleConnect(device, context, KEY_SECRET, "FFFFFFFFFFFFFFFF", "", false));
        result = call("openLock", () -> bleBase.openLock(LOCK_ID, now, now));
        assertFalse(result.isRet());
        assertEquals("锁体密钥或随机码错误！", result.getMsg());
    }

    @Test
    public void initLockCode_refusesAnEmptyCode() throws Exception {
        connect(false, false);
        assertEquals("新锁号不能为空！", call("initLockCode", () -> bleBase.initLockCode("")).getMsg());
    }

    @Test
    public void setTask_refusals() throws Exception {
        connect(false, false);
        // A lock connection refuses offline authorization. A key without area support refuses
        // empty lists and also refuses an areas-only list.
        assertEquals("非蓝牙钥匙，不支持离线授权！", call("setTask", () -> bleBase.setTask(Arrays.asList(LOCK_ID), null, now, now, 1)).getMsg());
        connect(true, false);
        assertEquals("lockCode 和 areas 都为空!", call("setTask", () -> bleBase.setTask(null, null, now, now, 1)).getMsg());
        assertEquals("该钥匙版本不支持区域授权!", call("setTask", () -> bleBase.setTask(null, Arrays.asList("0A0B0C0D"), now, now, 1)).getMsg());
    }

    @Test
    public void aDeviceWithAnotherKeySecret_timesOut() throws Exception {
        // The simulator holds a different key secret. Connecting still succeeds; the mismatch
        // shows up only as a timeout on the first command.
        BluetoothDevice device = device("AABBCCDD", true, false);
        assertDone(call("bleConnect", () -> bleBase.bleConnect(device, context, KEY_SECRET, LOCK_SECRET, "", true)));
        ResultBean result = call("getBleInfo", bleBase::getBleInfo);
        assertFalse(result.isRet());
        assertEquals("操作超时！", result.getMsg());
    }

    @Test
    public void bleConnect_thatTimesOutOrIsDropped_fails() throws Exception {
        BluetoothDevice unreachable = remoteDevice();
        // No simulator is attached to this device, so the connect times out.
        ResultBean result = call("bleConnect", () -> bleBase.bleConnect(unreachable, context, KEY_SECRET, LOCK_SECRET, "", true));
        assertFalse(result.isRet());
        assertEquals("操作超时！", result.getMsg());

        BluetoothDevice dropping = remoteDevice();
        // The link drops with status 133 right after the connect starts; a disConnect callback
        // comes first, and the failed bleConnect reply is then collected from the queue.
        call("disConnect", () -> {
            bleBase.bleConnect(dropping, context, KEY_SECRET, LOCK_SECRET, "", true);
            ((ShadowBluetoothDevice) Shadow.extract(dropping)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        });
        result = call("bleConnect", () -> { });
        assertFalse(result.isRet());
        assertEquals("蓝牙连接异常断开", result.getMsg());
    }

    @Test
    public void aDroppedLink_isReported() throws Exception {
        BluetoothDevice device = connect(true, false);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        // A drop after a good connection is reported as a failed disConnect callback.
        ResultBean result = call("disConnect", () -> shadowDevice.simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED));
        assertFalse(result.isRet());
        assertEquals("蓝牙连接异常断开", result.getMsg());
    }

    //endregion
}
