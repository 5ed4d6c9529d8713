/*
 * Receives every callback from both SDK callback interfaces, prints each result with its object's
 * fields expanded, and queues it so the test thread can take results one at a time. await drives
 * the Robolectric main Looper while it polls, and that is what lets callbacks posted to the main
 * thread run. Results are taken in arrival order. A result no await has taken stays queued for the
 * next await.
 */
package com.fenvania.android.blesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cc.makepower.blesdk.SdkMethodInterCallBack;
import cc.makepower.blesdk.bean.BleInfoEntity;
import cc.makepower.blesdk.bean.LockStateEntity;
import cc.makepower.blesdk.bean.LogEntity;
import cc.makepower.blesdk.bean.ResultBean;

import com.fenvania.android.blesdk.SDKMethodCallBack;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 宿主的回调：打印并记下 SDK 返回的每个结果，等待时空转主线程的 Looper（宿主的主线程会执行它）
 */
public class HostCallBack implements SdkMethodInterCallBack, SDKMethodCallBack {

    /**
     * 一个结果
     *
     * @param callBack 返回结果的回调名
     * @param bean     结果
     */
    public record Result(String callBack, ResultBean bean) {
    }

    /**
     * This is an unbounded FIFO queue. Each callback adds one entry and each successful await
     * removes one. An extra or late callback is therefore returned to the following await rather
     * than the one it belongs to.
     */
    private final BlockingQueue<Result> results = new LinkedBlockingQueue<>();  //未取走的结果

    /**
     * 等待下一个结果
     *
     * @param seconds 最长等待秒数
     * @return 结果；超时为 null
     */
    public Result await(int seconds) throws InterruptedException {
        // The deadline is fixed once at the start. For example, seconds = 20 gives a deadline
        // 20,000 ms after now. The last loop turn may run up to one poll past it.
        long endTime = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < endTime) {
            // This runs all tasks currently queued on the main Looper, so callbacks the SDK posted
            // there execute and reach record().
            shadowOf(Looper.getMainLooper()).idle();
            // The poll waits at most 10 ms, so the loop alternates between draining the Looper and
            // checking the queue until a result arrives or time runs out.
            Result result = results.poll(10, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * 打印并记下结果
     *
     * @param callBack 回调名
     * @param bean     结果
     */
    private void record(String callBack, ResultBean bean) {
        // The object is expanded by describe(), so list results and entity results are both shown
        // in readable form.
        System.out.println(callBack + ": ret=" + bean.isRet() + ", msg=" + bean.getMsg() + ", obj=" + describe(bean.getObj()));
        results.add(new Result(callBack, bean));
    }

    /**
     * @param obj 结果对象
     * @return 对象的各字段
     */
    private static String describe(Object obj) {
        // A null object prints as "null" and a String prints as it is.
        if (obj == null || obj instanceof String) {
            return String.valueOf(obj);
        }
        // Lists are expanded recursively, with a space after every item. For example, the items
        // "a" and "b" print as "[a b ]".
        if (obj instanceof List) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : (List<?>) obj) {
                text.append(describe(item)).append(" ");
            }
            return text.append("]").toString();
        }

        StringBuilder text = new StringBuilder("{");
        // Only fields declared on the runtime class are shown, static ones included. Inherited
        // fields are skipped. Each field value is printed with its own toString and is not
        // expanded further.
        for (Field field : obj.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);
                text.append(field.getName()).append("=").append(field.get(obj)).append(" ");
            } catch (IllegalAccessException e) {
                // A field whose value cannot be read still appears, shown as "name=?".
                text.append(field.getName()).append("=? ");
            }
        }
        return text.append("}").toString();
    }

    //region SdkMethodInterCallBack 与 SDKMethodCallBack

    @Override
    public void bleConnectCallBack(ResultBean resultBean) {
        // Every override only calls record with its own name. That name is what Result.callBack
        // carries back to the test.
        record("bleConnect", resultBean);
    }

    @Override
    public void disConnectCallBack(ResultBean resultBean) {
        record("disConnect", resultBean);
    }

    @Override
    public void getBleInfoCallBack(ResultBean<BleInfoEntity> resultBean) {
        record("getBleInfo", resultBean);
    }

    @Override
    public void initKeyCallBack(ResultBean<String> resultBean) {
        record("initKey", resultBean);
    }

    @Override
    public void setBleClockCallBack(ResultBean resultBean) {
        record("setBleClock", resultBean);
    }

    @Override
    public void initLockCodeCallBack(ResultBean<String> resultBean) {
        record("initLockCode", resultBean);
    }

    @Override
    public void getLockCodeCallBack(ResultBean<String> resultBean) {
        record("getLockCode", resultBean);
    }

    @Override
    public void getKeyCodeCallBack(ResultBean<String> resultBean) {
        record("getKeyCode", resultBean);
    }

    /**
     * The lock state entity goes through the field-by-field branch of describe.
     */
    @Override
    public void getLockStateCallBack(ResultBean<LockStateEntity> resultBean) {
        record("getLockState", resultBean);
    }

    @Override
    public void openLockCallBack(ResultBean resultBean) {
        record("openLock", resultBean);
    }

    @Override
    public void setTaskCallBack(ResultBean resultBean) {
        record("setTask", resultBean);
    }

    @Override
    public void readLogCallBack(ResultBean<List<LogEntity>> resultBean) {
        // The log list goes through the list branch of describe, and each entry is expanded by its
        // fields.
        record("readLog", resultBean);
    }

    @Override
    public void removeLogCallBack(ResultBean resultBean) {
        record("removeLog", resultBean);
    }

    @Override
    public void clearTaskCallBack(ResultBean resultBean) {
        record("clearTask", resultBean);
    }

    //endregion
}
