package com.sj.hnttsdkbase;

/**
 * SDK 当前执行的事务状态
 */
public enum WorkStatus {

    STATE_IDLE,                         //空闲
    STATE_CONNECT,                      //连接设备
    STATE_DISCONNECT,                   //断开连接
    STATE_GET_BLE_INFO,                 //读取蓝牙信息
    STATE_INIT_KEY,                     //初始化钥匙
    STATE_GET_KEY_CODE,                 //读取钥匙编号
    STATE_SET_BLE_CLOCK,                //设置蓝牙钥匙时间
    STATE_INIT_LOCK_CODE,               //初始化锁号
    STATE_GET_LOCK_CODE,                //读取锁号
    STATE_GET_LOCK_STATE,               //读取锁体状态
    STATE_OPEN_LOCK_ONE,                //开锁步骤1
    STATE_OPEN_LOCK_TWO,                //开锁步骤2
    STATE_OPEN_LOCK_BATCH,              //离线开锁，批量授权
    STATE_READ_LOG,                     //读开锁日志
    STATE_CLEAR_TASK                    //清除离线开锁权限
}
