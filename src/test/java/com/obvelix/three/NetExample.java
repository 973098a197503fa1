package com.obvelix.three;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obvelix.three.callback.NetCallback;
import com.obvelix.three.manager.NetManager;
import com.obvelix.three.net.bean.NetResultBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's part, as an example: an Activity, a NetCallback that prints each callback, and a call
 * of each job. Run it against the stand-in server (see README); Robolectric is the Android host,
 * and the class name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class NetExample {
    /**
     * A field rather than a local so that the anonymous callback can reach it for orderCheck; it
     * is assigned before any job starts.
     */
    private NetManager manager;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the openid of the point reports
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("account", "ann@mail.test").commit();
        // The second argument becomes the productId header of every request, as NetManagerTest
        // checks with "p1".
        manager = new NetManager(activity, "com.obvelix.three", new NetCallback() {
            public void registerSuccess(String email, String pwd) { print("registerSuccess " + email); }
            public void registerFail(String msg) { print("registerFail " + msg); }
            public void onException(String text, int type, int code) { print("onException " + text + " " + type + " " + code); }
            public void onLoginSuccess(int platform, NetResultBean bean, String accountName) { print("onLoginSuccess " + platform + " " + accountName); }
            public void onLoginFail(int platform, String msg) { print("onLoginFail " + platform + " " + msg); }
            public void onBan() { print("onBan"); }
            public void onCreateSuccess(SkuDetails item, String orderSn) {
                print("onCreateSuccess " + item.getSku() + " " + orderSn);
                try {
                    // the purchase that Play Billing would hand back for this order
                    manager.orderCheck(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + item.getSku()
                            + "\",\"purchaseToken\":\"token1\"}", "signature1"), orderSn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            public void onCreateFail(String msg) { print("onCreateFail " + msg); }
            public void onCheckSuccess(NetResultBean.DataBean data) { print("onCheckSuccess"); }
            public void onCheckFail(String msg, String orderSn) { print("onCheckFail " + msg + " " + orderSn); }
            public void needUpdate(boolean need, boolean force, String url) { print("needUpdate " + need + " " + force + " " + url); }
        });

        manager.doRegister("ann@mail.test", "secret");
        manager.doRegister("ann@mail.test", "secret");
        idle(1);
        manager.doLogin(1, "ann@mail.test", "secret", null, false);
        manager.doLogin(1, "ann@mail.test", "wrong", null, false);
        manager.doLogin(4, null, null, null, false);
        manager.silentLogin("token1");
        // Empty out_trade_no and time are left out of the form, as NetManagerTest shows.
        manager.createOrder(new SkuDetails("{\"productId\":\"gem_1\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"Gems\",\"description\":\"A few gems\"}"), "", "");
        manager.payError("SN0", 1);
        manager.checkUpdate();
        manager.uploadError("example error", 3, 203);
        manager.loginPoint("login");
        manager.payPoint(990000, "USD");
        // Reports once at once and then every 10 seconds; idle(3) gives the replies time to
        // arrive, and cancelHeart stops the timer before the run ends.
        manager.heartPoint();
        idle(3);
        manager.cancelHeart();
    }

    private static void print(String line) {
        System.out.println("callback: " + line);
    }

    private static void idle(int seconds) throws InterruptedException {
        // seconds * 100 rounds of a 10 ms sleep, so idle(3) waits about 3 seconds plus the time
        // the posted callbacks take.
        for (int i = 0; i < seconds * 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
