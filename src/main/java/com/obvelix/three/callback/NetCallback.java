/*
 * Carries the outcome of each NetManager job back to the app: a success and a fail method for
 * register, login, order creation and order check, onBan for a banned login, and needUpdate for
 * the upgrade check. onException reports a transport failure, and the tests expect it ahead of
 * that job's own fail method.
 */
package com.obvelix.three.callback;

import com.android.billingclient.api.SkuDetails;
import com.obvelix.three.net.bean.NetResultBean;

/**
 * Implemented by the app that embeds the module and handed to NetManager. Every method is called
 * on the main thread.
 */
public interface NetCallback {
    void registerSuccess(String email, String pwd);

    void registerFail(String msg);

    /**
     * A failure on the wire: the throwable's text, the job's type and its code.
     */
    void onException(String text, int type, int code);

    void onLoginSuccess(int platform, NetResultBean bean, String accountName);

    void onLoginFail(int platform, String msg);

    void onBan();

    void onCreateSuccess(SkuDetails item, String orderSn);

    void onCreateFail(String msg);

    void onCheckSuccess(NetResultBean.DataBean data);

    void onCheckFail(String msg, String orderSn);

    void needUpdate(boolean need, boolean force, String url);
}
