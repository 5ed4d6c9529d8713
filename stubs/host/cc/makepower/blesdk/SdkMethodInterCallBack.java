/*
 * 替身：代替宿主 BLE 插件的 API（宿主在运行时提供 cc.makepower.blesdk，任何仓库都不提供）。
 * 宿主实现此回调，SDK 的每个结果都经它返回。
 */
package cc.makepower.blesdk;

import cc.makepower.blesdk.bean.BleInfoEntity;
import cc.makepower.blesdk.bean.LockStateEntity;
import cc.makepower.blesdk.bean.LogEntity;
import cc.makepower.blesdk.bean.ResultBean;

import java.util.List;

/**
 * SDK 返回结果给宿主的回调
 */
public interface SdkMethodInterCallBack {

    void bleConnectCallBack(ResultBean resultBean);

    void disConnectCallBack(ResultBean resultBean);

    void getBleInfoCallBack(ResultBean<BleInfoEntity> resultBean);

    void initKeyCallBack(ResultBean<String> resultBean);

    void setBleClockCallBack(ResultBean resultBean);

    void initLockCodeCallBack(ResultBean<String> resultBean);

    void getLockCodeCallBack(ResultBean<String> resultBean);

    void getKeyCodeCallBack(ResultBean<String> resultBean);

    void getLockStateCallBack(ResultBean<LockStateEntity> resultBean);

    void openLockCallBack(ResultBean resultBean);

    void setTaskCallBack(ResultBean resultBean);

    void readLogCallBack(ResultBean<List<LogEntity>> resultBean);

    void removeLogCallBack(ResultBean resultBean);
}
