/*
 * 替身：代替宿主 BLE 插件的 API（宿主在运行时提供 cc.makepower.blesdk，任何仓库都不提供）。
 */
package cc.makepower.blesdk.bean;

/**
 * 一次调用的结果
 *
 * @param <T> 结果对象的类型
 */
public class ResultBean<T> {

    private boolean ret;                                                        //是否成功
    private String msg;                                                         //提示文字
    private T obj;                                                              //结果对象

    public boolean isRet() {
        return ret;
    }

    public void setRet(boolean ret) {
        this.ret = ret;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getObj() {
        return obj;
    }

    public void setObj(T obj) {
        this.obj = obj;
    }
}
