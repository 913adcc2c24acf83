/*
 * Drives AppActivity's static bridge methods and GameUnionHelper under Robolectric, then checks
 * the script callbacks, log lines and intents they produce. System.out is redirected into a buffer
 * after each fresh activity is set up, and assertions match or count text in that buffer, so
 * expected strings must match the produced JSON field order exactly. settle runs the main looper
 * and builds any started activity whose class name contains ".wxapi.", which is how answers sent
 * through WeChat entry activities reach the callbacks. await polls, with a bound, for results
 * produced on other threads. Static helper state is reset before each setup so one test's flags do
 * not carry into the next.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cocos.game.utils.GameUnionHelper;
import com.cocos.game.utils.GrowMoreHelper;
import com.cocos.game.utils.WechatHelper;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import attributionsdk.AttributionSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Pattern;

/** Start-up, privacy, WeChat, QQ, Alipay, rewarded video and attribution, through AppActivity's wrappers. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * The real stdout, kept so tearDown can put it back; otherwise later tests in the same JVM
     * would print into this test's buffer.
     */
    private final PrintStream out = System.out;
    /**
     * Never reset within a test, so output() and count() see everything printed since setUp.
     */
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() {
        // Static fields outlive each test's activity, so the helpers are put back to a first-run
        // state before the new activity is set up.
        ReflectionHelpers.setStaticField(WechatHelper.class, "api", null);
        ReflectionHelpers.setStaticField(GameUnionHelper.class, "hasDoAfterPrivacyAgree", false);
        // WeChat counts as installed unless a test turns it off, as
        // withoutWechatEachCallReportsNotInstalled does and then undoes.
        WXAPIFactory.setWXAppInstalled(true);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Capture starts only after setup, so prints from the activity's own start-up are not
        // counted by the assertions.
        System.setOut(new PrintStream(captured, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    private String output() {
        return captured.toString();
    }

    private int count(String text) {
        // Pattern.quote makes characters such as "(", "{" and "[" literal, and the -1 limit keeps
        // trailing empty pieces so a match at the very end still counts. For example, "ab ab"
        // split on "ab" gives "", " " and "", three pieces and so two matches.
        return output().split(Pattern.quote(text), -1).length - 1;
    }

    /** Android's part: activities of this app that another app started (WeChat's answers) are created. */
    private void settle() {
        // Runs every task already due on the main looper before any started activity is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue;
        // intents for other activities are simply dropped.
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().contains(".wxapi.")) {
                try {
                    // Built with the started intent so the entry activity sees the answer's
                    // extras; setup takes it through create, start and resume.
                    Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                } catch (ClassNotFoundException e) {
                    // A started class that cannot be loaded fails the test instead of being
                    // skipped.
                    throw new AssertionError(e);
                }
            }
            // A created entry activity may post work or start further activities, so the looper is
            // run again before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits (bounded) for work on the app's own threads, such as a share's thumbnail or a payment. */
    private void await(String text) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, with settle between sleeps so posted
        // callbacks can run.
        for (int i = 0; i < 250 && !output().contains(text); i++) {
            Thread.sleep(20);
            settle();
        }
        // The awaited text is the failure message, so a timeout shows what never arrived.
        assertTrue(text, output().contains(text));
    }

    @Test
    public void startUpRunsGameInitWithTheChannel() {
        // Application start-up already ran before output was captured; clearing the flag lets the
        // second onCreate below do the GroMore init again and print it.
        ReflectionHelpers.setField(GrowMoreHelper.instance, "sdkInitialized", false);
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(output().contains("[gromore] init appId=YOUR_APP_ID"));
        assertTrue(output().contains("[umeng] preInit appKey=YOUR_UMENG_APP_KEY channel=official"));
    }

    @Test
    public void privacyAgreedStartsTheSdksOnceAndAsksForPushEachTime() {
        // The first agreement stores privacyPass, starts the umeng, QQ and attribution SDKs once,
        // and requests a permission with code 31019.
        AppActivity.do_after_privacyAgree();
        settle();
        assertTrue(activity.getSharedPreferences("app_storage", Context.MODE_PRIVATE).getBoolean("privacyPass", false));
        assertEquals(1, count("[umeng] init appKey=YOUR_UMENG_APP_KEY channel=official"));
        assertEquals(1, count("[qq-sdk] permission granted=true"));
        assertEquals(1, count("[attribution] init"));
        assertEquals(31019, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The second agreement must not repeat the SDK start, but the push handling logged under
        // the tag runs again, giving two pushDeal entries.
        AppActivity.do_after_privacyAgree();
        settle();
        assertEquals(1, count("[umeng] init"));
        assertEquals(2, ShadowLog.getLogsForTag("【推送相关】").stream().filter(l -> l.msg.startsWith("pushDeal")).count());
    }

    @Test
    public void aFailedPrivacyInitIsRetriedOnTheNextCall() {
        // The next attribution init fails, and the test then expects the second agreement to run
        // the umeng init again, so a failed run is not treated as done. Only one attribution init
        // line appears across the two calls.
        AttributionSdk.failNextInit("attribution unavailable");
        AppActivity.do_after_privacyAgree();
        AppActivity.do_after_privacyAgree();
        assertEquals(2, count("[umeng] init"));
        assertEquals(1, count("[attribution] init"));
    }

    @Test
    public void wechatAnswersArriveThroughTheEntryActivities() throws Exception {
        AppActivity.doWechatLogin();
        settle();
        // (?s) lets .* cross line breaks in the buffer. The state is the fixed prefix followed by
        // 32 lowercase hex characters, and errCode -2 is the answer WeChat gives here unless
        // answerNext says otherwise.
        assertTrue(output().matches("(?s).*__wechatLoginCallback\\(\\{\"errCode\":-2,\"code\":\"\",\"state\":\"pindou_wechat_login_[0-9a-f]{32}\".*"));

        // The orderNo given in the request is carried back unchanged in the pay callback.
        AppActivity.doWechatPay("{\"partnerId\":\"p\",\"prepayId\":\"w\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"sign\":\"s\",\"orderNo\":\"ORDER-42\"}");
        settle();
        assertTrue(output().contains("__wechatPayCallback({\"errCode\":-2,\"errStr\":\"用户取消\",\"orderNo\":\"ORDER-42\"})"));

        // The next WeChat answer carries errCode 0; the V2 share after it gets -2 again.
        WXAPIFactory.answerNext(0);
        AppActivity.doWechatShare("{\"scene\":\"timeline\",\"webpageUrl\":\"https://pdisland.example/s\"}");
        // A share does work on the app's own threads, such as its thumbnail, so this waits instead
        // of only settling.
        await("__wechatShareCallback({\"errCode\":0,\"errStr\":\"\"})");
        AppActivity.doWechatShareV2("{\"shareType\":\"miniProgram\",\"scene\":\"session\",\"webpageUrl\":\"https://pdisland.example/s\",\"miniProgram\":{\"userName\":\"gh_1\",\"path\":\"p\"}}");
        await("__wechatShareCallback({\"errCode\":-2,\"errStr\":\"用户取消\"})");

        // type "preview" appears as type=2 in the launch log, and the query is joined to the path
        // with "?". The launch is first reported as accepted, then as failed with -2 once WeChat
        // answers.
        AppActivity.launchWechatMiniProgram("{\"requestId\":\"r-7\",\"kind\":\"miniApp\",\"userName\":\"gh_1\",\"path\":\"pages/a\",\"query\":\"x=1\",\"type\":\"preview\"}");
        settle();
        assertTrue(output().contains("[wechat] launch gh_1 pages/a?x=1 type=2"));
        assertTrue(output().contains("__wechatMiniProgramLaunchCallback({\"requestId\":\"r-7\",\"errCode\":0,\"status\":\"accepted\""));
        assertTrue(output().contains("__wechatMiniProgramLaunchCallback({\"requestId\":\"r-7\",\"errCode\":-2,\"status\":\"failed\""));

        // The contact request is expected to come back through the entry activity as a response of
        // type 37.
        AppActivity.gotoWechatContact("ww-corp", "https://work.example/kf");
        settle();
        assertTrue(output().contains("onResp type:37"));
        assertTrue(AppActivity.getWechatShareCapabilities().contains("\"miniProgramClientSupported\":true"));
    }

    @Test
    public void withoutWechatEachCallReportsNotInstalled() {
        WXAPIFactory.setWXAppInstalled(false);
        AppActivity.doWechatLogin();
        AppActivity.doWechatShare("{\"webpageUrl\":\"https://pdisland.example/s\"}");
        AppActivity.launchWechatMiniProgram("{\"requestId\":\"r-8\",\"userName\":\"gh_1\"}");
        settle();
        // With WeChat absent, each entry answers at once with errCode -1 and the same message, and
        // the launch reports status notInstalled.
        assertTrue(output().contains("__wechatLoginCallback({\"errCode\":-1,\"code\":\"\",\"state\":\"\",\"errStr\":\"微信不可用\"})"));
        assertTrue(output().contains("__wechatShareCallback({\"errCode\":-1,\"errStr\":\"微信不可用\"})"));
        assertTrue(output().contains("\"requestId\":\"r-8\",\"errCode\":-1,\"status\":\"notInstalled\""));
        assertTrue(AppActivity.getWechatLaunchCapabilities().contains("\"wechatInstalled\":false"));
        WXAPIFactory.setWXAppInstalled(true);
    }

    @Test
    public void wechatShareAndLaunchParametersAreChecked() {
        // A bare URL is not JSON, so the share finds no link and reports errCode -1.
        AppActivity.doWechatShare("https://pdisland.example/bare-url");
        // A mini program cannot go to the timeline scene, so this share is sent as a webpage,
        // which the log records.
        AppActivity.doWechatShareV2("{\"shareType\":\"miniProgram\",\"scene\":\"timeline\",\"webpageUrl\":\"https://pdisland.example/s\",\"miniProgram\":{\"userName\":\"gh_1\"}}");
        // schemaVersion 2 is reported as unsupported, with errCode -2.
        AppActivity.launchWechatMiniProgram("{\"requestId\":\"r-9\",\"schemaVersion\":2,\"userName\":\"gh_1\"}");
        // A userName that does not start with "gh_" is rejected as invalidParams.
        AppActivity.launchWechatMiniProgram("{\"requestId\":\"r-10\",\"userName\":\"wx_not_gh\"}");
        // A miniGame of type "test" logs type=1, against type=2 for preview above.
        AppActivity.launchWechatMiniProgram("{\"requestId\":\"r-11\",\"kind\":\"miniGame\",\"userName\":\"gh_2\",\"type\":\"test\"}");
        settle();
        assertTrue(output().contains("__wechatShareCallback({\"errCode\":-1,\"errStr\":\"分享链接为空\"})"));
        assertTrue(output().contains("fallback to webpage"));
        assertTrue(output().contains("\"requestId\":\"r-9\",\"errCode\":-2,\"status\":\"unsupported\""));
        assertTrue(output().contains("\"requestId\":\"r-10\",\"errCode\":-2,\"status\":\"invalidParams\""));
        assertTrue(output().contains("[wechat] launch gh_2 "));
        assertTrue(output().contains(" type=1"));
    }

    @Test
    public void qqLoginShareAndGroup() {
        AppActivity.doQQLogin();
        settle();
        // No package named com.tencent.mobileqq exists yet, so login fails at once with errCode
        // -1.
        assertTrue(output().contains("__qqLoginCallback({\"errCode\":-1,\"accessToken\":\"\",\"openId\":\"\",\"expirationDate\":\"\",\"errStr\":\"检测到您未安装QQ"));

        // Registering a package with QQ's package name makes the install check pass, so the second
        // login reaches the SDK, which answers with a cancel.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        shadowOf(activity.getPackageManager()).installPackage(qq);
        AppActivity.doQQLogin();
        settle();
        assertTrue(output().contains("__qqLoginCallback({\"errCode\":-1,\"accessToken\":\"\",\"openId\":\"\",\"expirationDate\":\"\",\"errStr\":\"用户取消QQ登录\"})"));

        // The next QQ answer reports success, so the qzone share calls back with errCode 0.
        Tencent.answerNext(0);
        AppActivity.doQQShare("{\"scene\":\"qzone\",\"webpageUrl\":\"https://pdisland.example/s\"}");
        settle();
        assertTrue(output().contains("[qq-sdk] share to qzone https://pdisland.example/s"));
        assertTrue(output().contains("__qqShareCallback({\"errCode\":0,\"errStr\":\"\"})"));
        // QQ hands a share's result back by intent: it reaches the share callback, not the login one.
        int logins = count("__qqLoginCallback");
        // Request code 10103 with a key_response extra arrives through onNewIntent, and the
        // assertions expect a second share success and no new login callback.
        controller.newIntent(new Intent().putExtra("key_request_code", 10103).putExtra("key_response", "{}"));
        settle();
        assertEquals(logins, count("__qqLoginCallback"));
        assertEquals(2, count("__qqShareCallback({\"errCode\":0,\"errStr\":\"\"})"));

        // The group key is appended to the inner URL as "&k=AbC123" and URL-encoded inside the
        // outer link, hence the %26k%3D ending.
        AppActivity.joinQQGroup("AbC123");
        Intent join = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(join.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        assertTrue(join.getDataString().endsWith("%26k%3DAbC123"));
    }

    @Test
    public void alipayAnswersUnpaidWithTheOrderNumber() throws Exception {
        AppActivity.doAliPay("{\"orderNo\":\"ALI-1\",\"alipayInfo\":\"app_id=1&sign=x\"}");
        // The payment runs off the main thread; resultStatus 6001 is the unpaid answer, returned
        // together with the request's orderNo.
        await("__aliPayCallback({\"orderNo\":\"ALI-1\",\"resultStatus\":\"6001\"");

        // Input that is not JSON gets a callback with empty fields and an error memo, and no 9000
        // status ever appears.
        AppActivity.doAliPay("{not json");
        settle();
        assertTrue(output().contains("__aliPayCallback({\"orderNo\":\"\",\"resultStatus\":\"\",\"result\":\"\",\"memo\":\"支付宝支付参数不完整\"})"));
        assertFalse(output().contains("\"resultStatus\":\"9000\""));
    }

    @Test
    public void rewardedVideoShowsClosesAndReloads() {
        // The privacy agreement starts the SDKs, GroMore among them, before any ad is loaded.
        AppActivity.do_after_privacyAgree();
        settle();
        AppActivity.loadRewardVideo("102345678");
        settle();
        AppActivity.showRewardVideo("102345678");
        settle();
        // platform is 3, and with no scene given the scene repeats the ad unit id.
        assertTrue(output().contains("__platformAdapterRewardVideoCallback({\"event\":\"show\",\"isEnded\":false,\"platform\":3,\"adUnitId\":\"102345678\",\"scene\":\"102345678\"})"));
        assertTrue(output().contains("__platformAdapterRewardVideoCallback({\"event\":\"close\",\"isEnded\":true,\"platform\":3,\"adUnitId\":\"102345678\",\"scene\":\"102345678\"})"));

        // Shown before it is loaded: loaded first, then shown; after the close it reloads in 3 s.
        AppActivity.showRewardVideo("987654321");
        // Both the show and the close arrive within one settle, since the load happens first.
        settle();
        assertEquals(1, count("\"event\":\"close\",\"isEnded\":true,\"platform\":3,\"adUnitId\":\"987654321\""));
        // Loads are counted before the clock moves, so only the reload that was delayed three
        // seconds after the close adds one.
        int loads = count("[gromore] load rewarded video 987654321");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(loads + 1, count("[gromore] load rewarded video 987654321"));
        // A double tap: the second show is refused while the first plays, which still ends rewarded.
        AppActivity.showRewardVideo("987654321");
        AppActivity.showRewardVideo("987654321");
        settle();
        // Exactly one refusal carries the error message, and close with isEnded true reaches two
        // for this unit: one from the earlier play and one from this one.
        assertEquals(1, count("\"isEnded\":false,\"platform\":3,\"adUnitId\":\"987654321\",\"scene\":\"987654321\",\"errMsg\":\"激励视频广告正在播放\""));
        assertEquals(2, count("\"event\":\"close\",\"isEnded\":true,\"platform\":3,\"adUnitId\":\"987654321\""));
    }

    @Test
    public void attributionGetsTheFieldsTheAppBuilds() {
        // Login method 2 is sent as "qq".
        GameUnionHelper.loginGuiyin(2);
        // Missing fields get defaults (empty strings, contentNumber 1, currency CNY), while the
        // given isSuccess false and amount 6 are kept.
        GameUnionHelper.payGuiyin("{\"contentType\":\"gem\",\"currencyAmount\":6,\"isSuccess\":false}");
        // A null payload still sends a purchase event, with every default, isSuccess true and
        // amount 0.
        GameUnionHelper.payGuiyin(null);
        assertTrue(output().contains("[attribution] {\"event\":\"login\",\"method\":\"qq\",\"isSuccess\":true}"));
        assertTrue(output().contains("\"contentType\":\"gem\",\"contentName\":\"\",\"contentId\":\"\",\"contentNumber\":1,\"paymentChannel\":\"\",\"currency\":\"CNY\",\"isSuccess\":false,\"currencyAmount\":6}"));
        assertTrue(output().contains("[attribution] {\"event\":\"purchase\",\"contentType\":\"\",\"contentName\":\"\",\"contentId\":\"\",\"contentNumber\":1,\"paymentChannel\":\"\",\"currency\":\"CNY\",\"isSuccess\":true,\"currencyAmount\":0}"));
    }
}
