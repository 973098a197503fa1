/*
 * Tests NetManager's jobs end to end under Robolectric: requests go over real HTTP to a
 * MockWebServer on the base URL's port, and the results reach a NetCallback proxy that appends
 * each call to a list. Each test queues replies with reply, reads the request with sent and
 * fields, and then pumps the main looper with next until a callback is recorded. The transport
 * test shuts the server down so that every job fails, and the heart test swaps RxJava's
 * computation scheduler for a TestScheduler to move time by hand. tearDown cancels the heart timer
 * and resets the plugins so neither carries into the next test.
 */
package com.obvelix.three.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obvelix.three.R;
import com.obvelix.three.callback.NetCallback;
import com.obvelix.three.net.bean.NetResultBean;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs NetManager's jobs as an app does, against a MockWebServer on the port of the base URL
 * settings. Each callback is recorded as [method name, arguments...].
 */
@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {
    /**
     * SkuDetails JSON whose productId, price, micros, currency, title and description are the
     * values createOrder is expected to send as form fields.
     */
    private static final String SKU = "{'productId':'gem_1','type':'inapp','price':'$0.99',"
            + "'price_amount_micros':990000,'price_currency_code':'USD','title':'Gems','description':'A few gems'}";

    /**
     * Only appended while next() idles the main looper on the test thread; next() takes from the
     * front, so callbacks are checked in the order they came.
     */
    private final List<List<Object>> calls = new ArrayList<>();
    /**
     * Serves queued replies first in, first out, so each reply() must come before the job that
     * reads it.
     */
    private MockWebServer server = new MockWebServer();
    /**
     * The last request taken by sent(), read by assertCommonHeader and the header checks.
     */
    private RecordedRequest request;
    private Activity activity;
    private NetManager manager;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same port in every test, because RetrofitClient keeps one Retrofit for the whole
        // process, built from this base URL.
        server.start(HttpUrl.get(activity.getString(R.string.base_url)).port());
        NetCallback callback = (NetCallback) Proxy.newProxyInstance(NetCallback.class.getClassLoader(),
                new Class<?>[]{NetCallback.class}, (proxy, method, args) -> {
                    // args is null for a method without parameters such as onBan, hence the empty
                    // array; the name goes first, giving for example [onCheckFail, not paid, sn9].
                    List<Object> call = new ArrayList<>(Arrays.asList(args == null ? new Object[0] : args));
                    call.add(0, method.getName());
                    calls.add(call);
                    return null;
                });
        // "p1" is the productId that assertCommonHeader expects in each request's header.
        manager = new NetManager(activity, "p1", callback);
    }

    @After
    public void tearDown() throws Exception {
        // Stops any heart timer so that its later ticks don't reach the next test's server.
        manager.cancelHeart();
        // Drops the TestScheduler that the heart test installed.
        RxJavaPlugins.reset();
        server.shutdown();
    }

    /**
     * Queues a reply; ' stands for " in the JSON.
     */
    private void reply(String json) {
        // A MockResponse answers HTTP 200 by default, so NetManager's outcome turns only on the
        // "status" inside the body.
        server.enqueue(new MockResponse().setBody(json.replace('\'', '"')));
    }

    /**
     * The next request, with its form fields (or its query) read as the query of an HttpUrl.
     */
    private HttpUrl sent(String path) throws InterruptedException {
        // Requests are taken in the order the server received them, waiting up to 5 seconds for
        // each.
        request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(path, request.getRequestUrl().encodedPath());
        String body = request.getBody().readUtf8();
        return body.isEmpty() ? request.getRequestUrl() : HttpUrl.get("http://form/?" + body);
    }

    /**
     * Lists the values in the order named, with an absent field shown as null, for example [t1,
     * 1700, gem_1]; an expected null means NetManager left that field out.
     */
    private static String fields(HttpUrl form, String... names) {
        List<String> values = new ArrayList<>();
        for (String name : names) {
            values.add(form.queryParameter(name));
        }
        return values.toString();
    }

    private void assertCommonHeader() {
        assertEquals("p1", request.getHeader("productId"));
        // Expects the module's versionCode to be 3, the number that the update test's version 4 is
        // newer than and its version 3 is not.
        assertEquals("3", request.getHeader("versionCode"));
    }

    private void assertNothingSent() throws InterruptedException {
        // A job that sends nothing shows up as no request within this 300 ms.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    /**
     * Idles the main looper until a callback comes or millis pass; the callback, or null.
     */
    private List<Object> next(long millis) throws InterruptedException {
        // At most millis / 10 rounds, for example 500 for 5000 ms; each idle() runs what the HTTP
        // threads have posted to the paused main looper, and that is how callbacks reach the list.
        for (long i = 0; i < millis / 10 && calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One callback per call; any later ones stay queued for the next call.
        return calls.isEmpty() ? null : calls.remove(0);
    }

    private List<Object> next() throws InterruptedException {
        return next(5000);
    }

    @Test
    public void registerSendsEmailAndPasswordAndReachesSuccessOrFail() throws Exception {
        reply("{'status':200}");
        manager.doRegister("a@b.c", "pw");
        assertEquals("[a@b.c, pw]", fields(sent("/user/register"), "email", "password"));
        assertCommonHeader();
        assertEquals(Arrays.asList("registerSuccess", "a@b.c", "pw"), next());
        // A status other than 200 gives registerFail with the server's msg.
        reply("{'status':300,'msg':'taken'}");
        manager.doRegister("a@b.c", "pw");
        assertEquals(Arrays.asList("registerFail", "taken"), next());
    }

    @Test
    public void loginSendsFieldsAndReachesSuccessBanOrFail() throws Exception {
        reply("{'status':200,'msg':'ok'}");
        manager.doLogin(1, "bob", "pw", new JSONObject("{'k':1}"), false);
        // info goes as the JSONObject's text, with double quotes.
        assertEquals("[1, bob, pw, {\"k\":1}]", fields(sent("/user/login"), "account_type", "account", "password", "info"));
        assertCommonHeader();
        List<Object> call = next();
        // The third argument is the name chosen for the account; the NetResultBean between them is
        // checked apart.
        assertEquals(Arrays.asList("onLoginSuccess", 1, "bob"), Arrays.asList(call.get(0), call.get(1), call.get(3)));
        assertEquals("ok", ((NetResultBean) call.get(2)).getMsg());
        reply("{'status':402}");
        manager.doLogin(1, "bob", "pw", null, false);
        // Status 402 reaches onBan instead of onLoginFail.
        assertEquals(Arrays.asList("onBan"), next());
        reply("{'status':401,'msg':'wrong password'}");
        manager.doLogin(3, "bob", "bad", new JSONObject(), false);
        // Any other failing status gives onLoginFail with the platform and the server's msg.
        assertEquals(Arrays.asList("onLoginFail", 3, "wrong password"), next());
    }

    @Test
    public void loginNamesEachPlatformAndLeavesOutNulls() throws Exception {
        // Each row is {platform, info JSON or null, expected account name}: platform 2 takes
        // info's email and 3 its name, falling back to google or facebook, platform 4 always gets
        // the visitor string, and 1 keeps the account passed in.
        Object[][] cases = {
                {2, "{'email':'g@m.c'}", "g@m.c"}, {2, "{}", "google"}, {2, null, "google"},
                {3, "{'name':'Fay'}", "Fay"}, {3, "{}", "facebook"}, {3, null, "facebook"},
                {4, "{}", activity.getString(R.string.visitor)}, {1, "{}", "acc"}};
        for (Object[] c : cases) {
            reply("{'status':200}");
            manager.doLogin((int) c[0], "acc", null, c[1] == null ? null : new JSONObject((String) c[1]), false);
            assertEquals(c[2], next().get(3));
            // A null password is left out of the form, while the account goes as given.
            assertEquals("[acc, null]", fields(sent("/user/login"), "account", "password"));
        }
        reply("{'status':200}");
        manager.doLogin(4, null, null, null, false);
        // With account, password and info all null, account_type is the only field sent.
        assertEquals(Arrays.asList("account_type"), new ArrayList<>(sent("/user/login").queryParameterNames()));
    }

    @Test
    public void loginNeedDelayHoldsTheReplyTwoSecondsAndCancelDropsIt() throws Exception {
        reply("{'status':200}");
        long start = System.currentTimeMillis();
        manager.doLogin(1, "bob", "pw", null, true);
        assertEquals("onLoginSuccess", next().get(0));
        // needDelay holds the success for at least 2000 ms after the call.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        reply("{'status':200}");
        manager.doLogin(1, "bob", "pw", null, true);
        // The first sent() takes the request of the earlier delayed login, which was never read;
        // the second waits for this one.
        sent("/user/login");
        sent("/user/login");
        Thread.sleep(300);
        // Comes about 300 ms into the 2 second hold, so next(2500) must see no callback at all.
        manager.cancelLogin();
        assertNull(next(2500));
    }

    @Test
    public void silentLoginSendsTheTokenAndNothingWhenEmpty() throws Exception {
        // An empty token returns without a request.
        manager.silentLogin("");
        assertNothingSent();
        reply("{'status':200}");
        manager.silentLogin("tok");
        // The token travels in the URL's query, since sent() reads the query only when the body is
        // empty.
        assertEquals("tok", sent("/user/silentlogin").queryParameter("token"));
        assertCommonHeader();
    }

    @Test
    public void createOrderSendsTheSkuAndReachesSuccessOrFail() throws Exception {
        SkuDetails item = new SkuDetails(SKU);
        reply("{'status':200,'order_sn':'sn9'}");
        manager.createOrder(item, "t1", "1700");
        // out_trade_no and time are passed through, pay_type is 1, and the rest are read from the
        // SkuDetails.
        assertEquals("[t1, 1700, gem_1, $0.99, 1, 990000, USD, Gems, A few gems]", fields(sent("/pay/order"),
                "out_trade_no", "time", "productId", "price", "pay_type", "price_amount_micros",
                "price_currency_code", "title", "description"));
        assertCommonHeader();
        // The same SkuDetails object comes back with the order_sn from the reply.
        assertEquals(Arrays.asList("onCreateSuccess", item, "sn9"), next());
        // empty optional fields are left out
        reply("{'status':500,'msg':'no product'}");
        manager.createOrder(item, "", "");
        assertEquals("[null, null, gem_1]", fields(sent("/pay/order"), "out_trade_no", "time", "productId"));
        // Status 500 gives onCreateFail with the server's msg.
        assertEquals(Arrays.asList("onCreateFail", "no product"), next());
    }

    @Test
    public void orderCheckForwardsThePurchaseAndReachesSuccessOrFailWithTheOrder() throws Exception {
        Purchase purchase = new Purchase("{'orderId':'GPA.1','productId':'gem_1'}", "sig");
        reply("{'status':200,'data':{'url':'u'}}");
        manager.orderCheck(purchase, "sn9");
        // purchase_data is the purchase's original JSON unchanged, sent with its signature.
        assertEquals("[sn9, " + purchase.getOriginalJson() + ", sig]",
                fields(sent("/pay/callback"), "order_sn", "purchase_data", "signature"));
        assertCommonHeader();
        List<Object> call = next();
        assertEquals("onCheckSuccess", call.get(0));
        // onCheckSuccess gets only the reply's data object.
        assertEquals("u", ((NetResultBean.DataBean) call.get(1)).getUrl());
        reply("{'status':300,'msg':'not paid'}");
        manager.orderCheck(purchase, "sn9");
        // The fail callback also carries the order_sn that was passed in, so the app can tell
        // which order failed.
        assertEquals(Arrays.asList("onCheckFail", "not paid", "sn9"), next());
    }

    @Test
    public void payErrorSendsTheStateAndNothingWithoutAnOrder() throws Exception {
        // An empty order_sn returns without a request.
        manager.payError("", 2);
        assertNothingSent();
        reply("{'status':200}");
        manager.payError("sn9", 2);
        assertEquals("[sn9, 2]", fields(sent("/pay/error"), "order_sn", "state"));
        assertCommonHeader();
    }

    @Test
    public void checkUpdateOffersOnlyANewerVersionWithAUrl() throws Exception {
        // Version 4 is newer than the module's 3 and a url is present; is_force 0 reads as false.
        reply("{'status':200,'data':{'version':4,'url':'http://u','is_force':0}}");
        manager.checkUpdate();
        sent("/upgrade");
        assertCommonHeader();
        assertEquals(Arrays.asList("needUpdate", true, false, "http://u"), next());
        // is_force 2 reads as true.
        reply("{'status':200,'data':{'version':4,'url':'http://u','is_force':2}}");
        manager.checkUpdate();
        assertEquals(Arrays.asList("needUpdate", true, true, "http://u"), next());

        // Four replies that must each stay silent: an equal version, no url, no data, and a
        // failing status with otherwise valid data.
        reply("{'status':200,'data':{'version':3,'url':'http://u'}}");
        reply("{'status':200,'data':{'version':4}}");
        reply("{'status':200}");
        reply("{'status':500,'data':{'version':4,'url':'http://u'}}");
        for (int i = 0; i < 4; i++) {
            manager.checkUpdate();
        }
        assertNull(next(500));
        // 6 is the two offered updates plus these four, so each silent check did reach the server.
        assertEquals(6, server.getRequestCount());
    }

    @Test
    public void uploadErrorSendsDecimalsWithoutTheCommonHeader() throws Exception {
        reply("{'status':200}");
        manager.uploadError("boom", 3, 203);
        assertEquals("[boom, 3, 203]", fields(sent("/UploadError"), "content", "type", "code"));
        // uploadError is the one job without the common header.
        assertNull(request.getHeader("productId"));
    }

    @Test
    public void pointsSendTheStoredAccountAndNothingWithoutOne() throws Exception {
        // No account is stored yet, and PreferenceUtil gives "" for it, so none of the point jobs
        // sends.
        manager.loginPoint("login");
        manager.payPoint(99, "USD");
        manager.heartPoint();
        assertNothingSent();
        storeAccount();
        // The point jobs ignore the reply body, so an empty one serves here.
        reply("");
        manager.loginPoint("enter");
        // Point requests arrive on this same MockWebServer, so point_url must share the base URL's
        // port; openid is the stored account and channel is 201.
        assertEquals("[open1, 201, enter]", fields(sent("/ChaoticCollegeSG/pb.txt"), "openid", "channel", "behaviour"));
        reply("");
        manager.payPoint(99, "USD");
        // count is the number passed to payPoint, sent as given.
        assertEquals("[open1, 201, money, 99, USD]", fields(sent("/ChaoticCollegeSG/pb.txt"),
                "openid", "channel", "behaviour", "count", "price_currency_code"));
    }

    @Test
    public void heartPointReportsNowAndEveryTenSecondsUntilCancelled() throws Exception {
        TestScheduler scheduler = new TestScheduler();
        // The interval runs on the computation scheduler, so after this swap it moves only with
        // advanceTimeBy; the swap must come before heartPoint builds its timer.
        RxJavaPlugins.setComputationSchedulerHandler(s -> scheduler);
        storeAccount();
        manager.heartPoint();
        // The first report goes out at once, without waiting for a tick.
        assertEquals("[open1, 201, heart]", fields(sent("/ChaoticCollegeSG/pb.txt"), "openid", "channel", "behaviour"));
        scheduler.advanceTimeBy(9, TimeUnit.SECONDS);
        assertNothingSent();
        // The tick at exactly 10 seconds sends the second report.
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
        sent("/ChaoticCollegeSG/pb.txt");
        // a second call keeps a second timer
        manager.heartPoint();
        // A second call reports at once and starts its own timer beside the first.
        sent("/ChaoticCollegeSG/pb.txt");
        scheduler.advanceTimeBy(10, TimeUnit.SECONDS);
        // At the next 10 seconds both timers fire, so two requests arrive.
        sent("/ChaoticCollegeSG/pb.txt");
        sent("/ChaoticCollegeSG/pb.txt");
        // One cancelHeart stops both timers, as the following 30 silent seconds show.
        manager.cancelHeart();
        scheduler.advanceTimeBy(30, TimeUnit.SECONDS);
        assertNothingSent();
    }

    private void storeAccount() {
        // Stored under "account", the key the point jobs read; commit writes it synchronously,
        // before the job can read it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("account", "open1").commit();
    }

    /**
     * With no server listening, each job reports the failure with its type and code, and its fail
     * callback gets its string from res/ followed by the reason.
     */
    @Test
    public void transportFailureReachesOnExceptionAndTheFailCallback() throws Exception {
        // With the server gone, each connection is refused, so every job takes its failure path.
        server.shutdown();
        manager.doRegister("a@b.c", "pw");
        // Register fails with type 10 and code 201, and registerFail's message is its first
        // argument.
        assertFailure(10, 201, "registerFail", R.string.register_error, 1);
        manager.doLogin(1, "bob", null, null, false);
        // The login's message is its second argument, after the platform, which must still be 1.
        assertEquals(1, assertFailure(1, 202, "onLoginFail", R.string.login_error, 2).get(1));
        manager.createOrder(new SkuDetails(SKU), null, null);
        assertFailure(3, 203, "onCreateFail", R.string.order_error, 1);
        manager.orderCheck(new Purchase("{}", "sig"), "sn9");
        // onCheckFail keeps the order_sn as its third argument even on a transport failure.
        assertEquals("sn9", assertFailure(3, 204, "onCheckFail", R.string.order_check_error, 1).get(2));
        manager.payError("sn9", 1);
        // payError reports only onException, with the same type and code as createOrder, and has
        // no fail callback.
        assertFailure(3, 203, null, 0, 0);
        manager.checkUpdate();
        assertFailure(17, 204, null, 0, 0);
        // No stray callback may follow the six failures.
        assertNull(next(300));
    }

    /**
     * Returns the fail callback, or the onException call when fail is null; msgAt is the fail
     * callback's argument index of its message.
     */
    private List<Object> assertFailure(int type, int code, String fail, int string, int msgAt) throws InterruptedException {
        List<Object> call = next();
        // onException's text, argument 1, is not checked; only its type and code are.
        assertEquals(Arrays.asList("onException", type, code), Arrays.asList(call.get(0), call.get(2), call.get(3)));
        if (fail != null) {
            call = next();
            assertEquals(fail, call.get(0));
            String msg = (String) call.get(msgAt);
            // The message must be the res string followed by a nonempty reason, for example the
            // register_error string and then "Failed to connect".
            assertTrue(msg, msg.startsWith(activity.getString(string)) && msg.length() > activity.getString(string).length());
        }
        return call;
    }
}
