/*
 * 替身：代替宿主 BLE 插件的 API（宿主在运行时提供 cc.makepower.blesdk，任何仓库都不提供）。
 * 只含 BleBase 以 @Override 实现的方法。
 */
package cc.makepower.blesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Date;
import java.util.List;

/**
 * 宿主调用 SDK 的方法集；SDK 的实现由宿主按名称 com.&lt;type&gt;.android.blesdk.BleBase 加载
 */
public interface SdkMethodInterFace {

    void bleConnect(BluetoothDevice bluetoothDevice, Context context, String secretKey, String secretLock, String userID, boolean isKeyDevice);

    void disConnect();

    void getBleInfo();

    void initKey();

    void setBleClock(Date dt);

    void initLockCode(String newLockCode);

    void initLockCode(String orignalLockCode, String newLockCode);

    void getLockCode();

    void getKeyCode();

    void getLockState();

    void openLock(String lockCode, Date startTime, Date endTime);

    void setTask(List<String> lockCode, List<String> areas, Date startTime, Date endTime, int offlineTime);

    void readLog();

    void removeLog();

    void clearTask();
}
