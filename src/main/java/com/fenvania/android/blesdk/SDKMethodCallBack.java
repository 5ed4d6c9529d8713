/*
 * Callback interface through which a ResultBean is handed back for a clear-task call.
 */
package com.fenvania.android.blesdk;

import cc.makepower.blesdk.bean.ResultBean;

public interface SDKMethodCallBack {

    public void clearTaskCallBack(ResultBean resultBean);

}
