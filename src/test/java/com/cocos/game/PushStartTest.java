/*
 * Tests vendor push start-up through AppActivity.requestPushInitializationAfterPrivacy against a
 * local PushMapServer that records each binding request. For each brand it checks the androidType
 * sent, the token, the device id and the stored push_token_type. It also checks that the static
 * PUSH_INITIALIZED guard blocks a second start. Further tests cover an unlisted brand, resetting
 * the guard after a failed start, the notification permission request, the OPPO prompt below API
 * 33, a binding held until privacy consent, and a retry after a failed answer.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.cocos.game.baseApp.AppBaseWithPush;
import com.cocos.game.utils.NetGo;

import example.push.PushMapServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;

/** Vendor push start-up, the notification permission and token binding, through AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class PushStartTest {
    private AppActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The local server's URL goes into the pdisland.pushMapUrl property before the activity is
        // built.
        System.setProperty("pdisland.pushMapUrl", PushMapServer.start(0));
        // Drains requests left by an earlier test, without waiting, so later reads see only this
        // test's bindings.
        while (PushMapServer.nextRequest(0) != null) { }
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        prefs = activity.getSharedPreferences("app_storage", Context.MODE_PRIVATE);
        // commit writes synchronously, so privacy consent is stored before any push code runs.
        prefs.edit().putBoolean("privacyPass", true).commit();
        // The guard is static and outlives a single test, so each test starts with it cleared.
        resetGuard();
    }

    private static void resetGuard() {
        // PUSH_INITIALIZED is not reachable directly, so it is reset through reflection.
        ReflectionHelpers.<AtomicBoolean>getStaticField(AppBaseWithPush.class, "PUSH_INITIALIZED").set(false);
    }

    private static void device(String brand, String manufacturer) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(manufacturer);
    }

    private JSONObject startPushAndTakeBinding() throws Exception {
        activity.requestPushInitializationAfterPrivacy();
        // Idling runs the work the start posted to the main looper; the binding request is then
        // awaited for up to 5000 ms.
        shadowOf(Looper.getMainLooper()).idle();
        String request = PushMapServer.nextRequest(5000);
        assertNotNull("no binding reached the server", request);
        awaitBound();
        return new JSONObject(request);
    }

    private void awaitBound() throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds, for push_token_pending to turn false.
        // The default true makes a missing key count as still pending.
        for (int i = 0; i < 100 && prefs.getBoolean("push_token_pending", true); i++) Thread.sleep(20);
        assertFalse(prefs.getBoolean("push_token_pending", true));
    }

    @Test
    public void eachVendorStartsOnceAndItsTokenIsBoundWithItsChannel() throws Exception {
        // Each row holds brand, manufacturer and the expected androidType. honor on a huawei
        // manufacturer expects 4, not huawei's 1, and redmi with manufacturer unknown expects 0
        // like xiaomi.
        String[][] devices = {
                {"honor", "huawei", "4"}, {"huawei", "huawei", "1"}, {"xiaomi", "xiaomi", "0"},
                {"oppo", "oppo", "2"}, {"redmi", "unknown", "0"}, {"vivo", "vivo", "3"}};
        for (String[] d : devices) {
            device(d[0], d[1]);
            // Each row stands for a new process, so the guard is cleared before every vendor.
            resetGuard();
            JSONObject request = startPushAndTakeBinding();
            JSONObject param = request.getJSONObject("param");
            assertEquals(d[0], Integer.parseInt(d[2]), param.getInt("androidType"));
            assertTrue(param.getString("deviceToken").length() > 8);
            assertEquals(AppActivity.getDeviceUuid(), request.getJSONObject("systemParam").getString("deviceId"));
            // push_token_type holds the same number as text, for example "3" for vivo.
            assertEquals(String.valueOf(d[2]), prefs.getString("push_token_type", ""));

            // Once per process: a second call starts no SDK, so no token comes in.
            String receivedAt = prefs.getString("push_token_received_at", "");
            activity.requestPushInitializationAfterPrivacy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(receivedAt, prefs.getString("push_token_received_at", ""));
        }
    }

    @Test
    public void anotherBrandStartsNoVendor() {
        device("samsung", "samsung");
        activity.requestPushInitializationAfterPrivacy();
        shadowOf(Looper.getMainLooper()).idle();
        // With no vendor started, no token time is ever written, so the default empty string comes
        // back.
        assertEquals("", prefs.getString("push_token_received_at", ""));
    }

    @Test
    public void aFailedStartResetsTheGuard() throws Exception {
        device("vivo", "vivo");
        // Removing the vivo api_key from the application meta-data makes the vivo start fail. The
        // guard must then be false, and restoring the key lets the next call start vivo and store
        // type 3.
        Bundle meta = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        String key = meta.getString("com.vivo.push.api_key");
        meta.remove("com.vivo.push.api_key");
        activity.requestPushInitializationAfterPrivacy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ReflectionHelpers.<AtomicBoolean>getStaticField(AppBaseWithPush.class, "PUSH_INITIALIZED").get());
        meta.putString("com.vivo.push.api_key", key);
        activity.requestPushInitializationAfterPrivacy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", prefs.getString("push_token_type", ""));
    }

    @Test
    public void notificationPermissionIsAskedWithItsCode() {
        device("huawei", "huawei");
        activity.requestPushInitializationAfterPrivacy();
        // The permission request is checked right after the call, without idling the looper.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AppBaseWithPush.REQUEST_NOTIFICATION_PERMISSION, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    }

    @Test
    public void oppoBelow33GetsTheOppoPrompt() {
        device("oppo", "oppo");
        int sdk = Build.VERSION.SDK_INT;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            // SDK_INT is forced to 32 only for the call. It is restored in finally, together with
            // System.out, so later tests see the real values. On this path no permission is
            // requested, and the OPPO prompt is detected by its printed line.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
            activity.requestPushInitializationAfterPrivacy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            System.setOut(out);
        }
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(captured.toString().contains("oppo notification permission prompt"));
    }

    @Test
    public void bindingWaitsForPrivacyThenResumes() throws Exception {
        // Without consent, the binding sends nothing within 500 ms and leaves push_token_pending
        // true. After consent is stored, resumePendingBinding sends the same held token.
        prefs.edit().putBoolean("privacyPass", false).commit();
        NetGo.bindPushMap(NetGo.PUSH_TYPE_HONOR, "token-waiting-for-privacy");
        assertNull(PushMapServer.nextRequest(500));
        assertTrue(prefs.getBoolean("push_token_pending", false));

        prefs.edit().putBoolean("privacyPass", true).commit();
        NetGo.resumePendingBinding();
        JSONObject param = new JSONObject(PushMapServer.nextRequest(5000)).getJSONObject("param");
        assertEquals("token-waiting-for-privacy", param.getString("deviceToken"));
    }

    @Test
    public void aFailedAnswerIsRetried() throws Exception {
        // The server fails the next answer, so the request must be sent again. The 6000 ms wait
        // covers the retry, and awaitBound shows the retried binding cleared the pending flag.
        PushMapServer.failNext(1);
        NetGo.bindPushMap(NetGo.PUSH_TYPE_OPPO, "token-after-a-failure");
        String retried = PushMapServer.nextRequest(6000);
        assertNotNull(retried);
        assertEquals("token-after-a-failure", new JSONObject(retried).getJSONObject("param").getString("deviceToken"));
        awaitBound();
    }
}
