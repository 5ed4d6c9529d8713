/*
 * 替身：代替宿主 BLE 插件的 API（宿主在运行时提供 cc.makepower.blesdk，任何仓库都不提供）。
 */
package cc.makepower.blesdk.bean;

import java.util.Date;

/**
 * 开锁日志
 */
public class LogEntity {

    private String lockId;                                                      //锁号
    private Date actionDate;                                                    //开锁时间
    private String userId;                                                      //用户ID
    private LogType logType;                                                    //日志类型
    private boolean success;                                                    //是否开锁成功

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setActionDate(Date actionDate) {
        this.actionDate = actionDate;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
