/*
 * Wraps the app's backend and tracking endpoints for one Activity. Each public method builds a
 * parameter map, gets an ApiService from RetrofitClient (or from PointClient for tracking), sends
 * the request on the IO scheduler and delivers the outcome to the NetCallback on the main thread.
 * Register, login, order creation and order check treat server status 200 as success and any other
 * status as failure carrying the server message; transport errors go to onException and then to a
 * localized failure message. Login and the heartbeat keep Disposables so cancelLogin and
 * cancelHeart can stop them. The tracking calls run only when an "account" preference is stored.
 */
package com.obvelix.three.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obvelix.three.R;
import com.obvelix.three.callback.NetCallback;
import com.obvelix.three.net.ApiService;
import com.obvelix.three.net.PointClient;
import com.obvelix.three.net.RetrofitClient;
import com.obvelix.three.net.bean.NetResultBean;
import com.obvelix.three.utils.HttpUtil;
import com.obvelix.three.utils.PreferenceUtil;
import com.obvelix.three.utils.SystemUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CheckResult")
public class NetManager {
    /**
     * Receives every result; because each subscriber uses observeOn(mainThread), its methods run
     * on the main thread.
     */
    private NetCallback callback;
    private Activity activity;
    /**
     * Passed to HttpUtil.getHeader for every backend request except uploadError and the tracking
     * calls.
     */
    private String productId;
    /**
     * Holds the subscription of the most recent heartbeat request; each call to request replaces
     * it.
     */
    private Disposable heartDis;
    /**
     * Kept so cancelLogin can drop a login that is still in flight or still waiting out its delay.
     */
    private Disposable loginDis;
    /**
     * Holds the heartbeat interval timers. cancelHeart uses clear(), which disposes them but
     * leaves the container usable for a later heartPoint.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    public NetManager(Activity activity, String productId, NetCallback callback) {
        this.callback = callback;
        this.activity = activity;
        this.productId = productId;
    }

    //注册
    public void doRegister(final String email, String pwd) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", pwd);
        // subscribeOn(io) runs the HTTP call off the main thread, and observeOn(mainThread) lets
        // the callbacks touch the UI.
        RetrofitClient.getInstance(activity).create(ApiService.class).register(params, HttpUtil.getHeader(activity, productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(netResultBean -> {

            // On 200 the same email and password are handed back to the caller; any other status
            // passes only the server message.
            if (netResultBean.getStatus() == 200) {
                if (callback != null) {
                    callback.registerSuccess(email, pwd);
                }
            } else {
                if (callback != null) {
                    callback.registerFail(netResultBean.getMsg());
                }
            }
        }, throwable -> {
            if (callback != null && throwable != null) {
                callback.onException(throwable.toString(), 10, 201);
                // The failure text is the localized prefix followed by HttpUtil's description of
                // the throwable.
                callback.registerFail(activity.getString(R.string.register_error) + HttpUtil.getErrorMsg(throwable));
            }
        });
    }

    /**
     * Sends null account, pwd or info as absent fields, not as empty values. A null info, or a
     * missing "name" or "email" key in it, falls back to the platform label.
     */
    public void doLogin(final int platform, String account, String pwd, JSONObject info, boolean needDelay) {
        // display name depends on the login platform: 1 custom, 2 google, 3 facebook, 4 visitor
        String accountName = "user";
        if (platform == 3) {
            try {
                // A null info throws NullPointerException here, which is caught like a missing
                // key. For example, platform 3 with info {"name":"Ann"} gives "Ann", and a null
                // info gives "facebook".
                accountName = info.getString("name");
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                accountName = "facebook";
            }
        }
        if (platform == 2) {
            try {
                accountName = info.getString("email");
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                accountName = "google";
            }
        }

        if (platform == 4) {
            accountName = activity.getString(R.string.visitor);
        }

        // For platform 1 the label is the raw account, so a null account yields a null label. Any
        // platform outside 1–4 keeps "user".
        if (platform == 1) {
            accountName = account;
        }
        // RxJava's delay(long, TimeUnit) holds back only the successful result, by two seconds
        // when needDelay is true; the request itself starts at once, and errors are not delayed.
        int time = needDelay ? 2 : 0;
        HashMap<String, Object> params = new HashMap<>();
        // The platform code is sent as account_type, so the server sees the same 1–4 values used
        // for the label.
        params.put("account_type", platform);
        if (account != null) {
            params.put("account", account);
        }

        if (pwd != null) {
            params.put("password", pwd);
        }
        if (info != null) {
            params.put("info", info.toString());
        }

        // The lambda needs an effectively final copy because accountName is reassigned above.
        final String finalAccountName = accountName;
        loginDis = RetrofitClient.getInstance(activity).create(ApiService.class).login(params, HttpUtil.getHeader(activity, productId))
                .delay(time, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(netResultBean -> {
                    if (netResultBean.getStatus() == 200) {
                        if (callback != null) {
                            callback.onLoginSuccess(platform, netResultBean, finalAccountName);
                        }
                    } else if (netResultBean.getStatus() == 402) {
                        callback.onBan();
                    } else {
                        callback.onLoginFail(platform, netResultBean.getMsg());
                    }
                }, throwable -> {
                    if (callback != null && throwable != null) {
                        callback.onException(throwable.toString(), platform, 202);
                        callback.onLoginFail(platform, activity.getString(R.string.login_error) + HttpUtil.getErrorMsg(throwable));
                    }
                });
    }

    public void silentLogin(String token) {
        // A null or empty token sends nothing. Both the result and any error are ignored.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        RetrofitClient.getInstance(activity).create(ApiService.class).silentLogin(params, HttpUtil.getHeader(activity, productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(resultBean -> {
                }, throwable -> {
                });
    }

    public void payError(String orderSn, int state) {
        // With no order number nothing is sent. Only transport errors are reported, through
        // onException; the server reply is ignored.
        if (TextUtils.isEmpty(orderSn)) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("order_sn", orderSn);
        params.put("state", state);
        RetrofitClient.getInstance(activity).create(ApiService.class).payError(params, HttpUtil.getHeader(activity, productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(resultBean -> {

                }, throwable -> {
                    if (callback != null && throwable != null) {
                        callback.onException(throwable.toString(), 3, 203);
                    }
                });
    }

    public void createOrder(final SkuDetails item, String outTradeNo, String time) {
        HashMap<String, Object> params = new HashMap<>();
        // out_trade_no and time are sent only when non-empty; the remaining fields come from the
        // SkuDetails item.
        if (!TextUtils.isEmpty(outTradeNo))
            params.put("out_trade_no", outTradeNo);
        if (!TextUtils.isEmpty(time))
            params.put("time", time);
        params.put("productId", item.getSku());
        params.put("price", item.getPrice());
        params.put("pay_type", 1);
        // Micros are price × 1,000,000, so a 1.99 price is sent as 1990000 alongside the formatted
        // price string.
        params.put("price_amount_micros", item.getPriceAmountMicros());
        params.put("price_currency_code", item.getPriceCurrencyCode());
        params.put("title", item.getTitle());
        params.put("description", item.getDescription());

        RetrofitClient.getInstance(activity).create(ApiService.class).createOrder(params, HttpUtil.getHeader(activity, productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(netResultBean -> {
                    if (netResultBean.getStatus() == 200) {
                        if (callback != null) {
                            // The SkuDetails item is passed back together with the server's
                            // order_sn, so the caller can start the purchase for that order.
                            callback.onCreateSuccess(item, netResultBean.getOrder_sn());
                        }
                    } else {
                        if (callback != null) {
                            callback.onCreateFail(netResultBean.getMsg());
                        }
                    }

                }, throwable -> {
                    if (callback != null && throwable != null) {
                        callback.onException(throwable.toString(), 3, 203);
                        callback.onCreateFail(activity.getString(R.string.order_error) + HttpUtil.getErrorMsg(throwable));
                    }
                });
    }

    public void orderCheck(Purchase purchase, final String orderSn) {
        HashMap<String, String> params = new HashMap<>();
        params.put("order_sn", orderSn);
        // The purchase's original JSON and signature are forwarded as they are, for the server to
        // check against order_sn.
        params.put("purchase_data", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        RetrofitClient.getInstance(activity).create(ApiService.class).orderCheck(params, HttpUtil.getHeader(activity, productId))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(netResultBean -> {
                    if (netResultBean.getStatus() == 200) {
                        if (callback != null) {
                            callback.onCheckSuccess(netResultBean.getData());
                        }
                    } else {
                        if (callback != null) {
                            // orderSn is returned on every failure path, so the caller knows which
                            // order was not confirmed.
                            callback.onCheckFail(netResultBean.getMsg(), orderSn);
                        }
                    }

                }, throwable -> {
                    if (callback != null && throwable != null) {
                        callback.onException(throwable.toString(), 3, 204);
                        callback.onCheckFail(activity.getString(R.string.order_check_error) + HttpUtil.getErrorMsg(throwable), orderSn);
                    }
                });
    }


    //检查更新
    public void checkUpdate() {
        RetrofitClient.getInstance(activity).create(ApiService.class).upgrade(HttpUtil.getHeader(activity, productId)).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(netResultBean -> {
                    NetResultBean.DataBean dataBean = netResultBean.getData();
                    // With no data nothing happens, whatever the status.
                    if (dataBean == null) {
                        return;
                    }
                    if (netResultBean.getStatus() == 200 && dataBean.getUrl() != null) {
                        // Prompts only when the server version is strictly newer. For example,
                        // server 12 and local 11 with is_force 1 gives needUpdate(true, true,
                        // url); equal versions give no callback.
                        if (dataBean.getVersion() > SystemUtils.getVersionCode(activity)) {
                            // is_force 0 means optional, and any other value means forced.
                            if (dataBean.getIs_force() == 0) {
                                callback.needUpdate(true, false, dataBean.getUrl());
                            } else {
                                callback.needUpdate(true, true, dataBean.getUrl());
                            }
                        }
                    }

                }, throwable -> {
                    if (callback != null && throwable != null) {
                        callback.onException(throwable.toString(), 17, 204);
                    }
                });
    }

    /**
     * type and code are turned into strings by concatenation, because this endpoint's field map
     * holds strings.
     */
    public void uploadError(String content, int type, int code) {
        HashMap<String, String> params = new HashMap<>();
        params.put("content", content);
        params.put("type", "" + type);
        params.put("code", "" + code);
        // Sent without the header map and with no result handling: fire and forget.
        RetrofitClient.getInstance(activity).create(ApiService.class).uploadError(params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(netResultBean -> {

                }, throwable -> {

                });
    }

    public void loginPoint(String behaviour) {
        // Tracking uses the stored "account" preference as openid and skips the report when it is
        // missing or empty.
        String openId = PreferenceUtil.getString(activity, "account");
        if (TextUtils.isEmpty(openId)) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("openid", openId);
        params.put("channel", 201);
        params.put("behaviour", behaviour);
        // Goes through PointClient instead of RetrofitClient, and the map becomes query parameters
        // of a GET.
        PointClient.getInstance(activity).create(ApiService.class).recordPoint(params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(body -> {
                }, throwable -> {
                    Log.e("throwable", throwable.toString());
                });
    }

    public void payPoint(long money, String currency) {
        String openId = PreferenceUtil.getString(activity, "account");
        if (TextUtils.isEmpty(openId)) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("openid", openId);
        params.put("channel", 201);
        params.put("behaviour", "money");
        // money is sent as count, together with the currency code, under behaviour "money".
        params.put("count", money);
        params.put("price_currency_code", currency);
        PointClient.getInstance(activity).create(ApiService.class).recordPoint(params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(body -> {
                }, throwable -> {
                    Log.e("throwable", throwable.toString());
                });
    }

    public void heartPoint() {
        String openId = PreferenceUtil.getString(activity, "account");
        if (TextUtils.isEmpty(openId)) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("openid", openId);
        params.put("channel", 201);
        params.put("behaviour", "heart");

        // report once now, then every 10 seconds until cancelHeart()
        Observable<ResponseBody> observable = PointClient.getInstance(activity).create(ApiService.class).recordPoint(params);
        // Observable.interval first fires after 10 seconds, so this immediate call covers time
        // zero. Reports then go out at 0, 10, 20… seconds until cancelHeart.
        request(observable);
        // Each call to heartPoint adds its own timer to the composite, and cancelHeart clears all
        // of them.
        mCompositeDisposable.add(Observable.interval(10, TimeUnit.SECONDS)
                .doOnNext(aLong -> {
                    request(observable);
                })
                .subscribe());

    }

    /**
     * Subscribing again to the same Retrofit observable issues a new HTTP call each time, which is
     * what lets one observable serve every heartbeat tick.
     */
    private void request(Observable<ResponseBody> observable) {
        heartDis = observable
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(body -> {
                }, throwable -> {
                    Log.e("throwable", throwable.toString());
                });
    }

    public void cancelLogin() {
        if (loginDis != null) {
            loginDis.dispose();
        }
    }

    public void cancelHeart() {
        // Disposes only the latest heartbeat request; the clear below stops the timers so no new
        // requests start.
        if (heartDis != null) {
            heartDis.dispose();
        }
        mCompositeDisposable.clear();
    }
}
