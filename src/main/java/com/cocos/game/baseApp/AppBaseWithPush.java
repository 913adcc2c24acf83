/*
 * Picks one vendor push SDK from the device's manufacturer and brand and starts it, at most once
 * per process and only in the app's main process. pushDeal checks the process, claims a static
 * AtomicBoolean, resolves the vendor and calls the matching init method. A failure in that step
 * releases the flag so a later call can retry. Tokens reach NetGo.bindPushMap directly for vivo
 * and through the Honor service and the shared OppoPush callback otherwise.
 * requestPushNotificationPermission reads the vendor that pushDeal stored, so its OPPO branch only
 * runs after pushDeal.
 */
package com.cocos.game.baseApp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cocos.game.pushTotal.oppoPush.OppoPush;
import com.cocos.game.utils.NetGo;
import com.heytap.msp.push.HeytapPushManager;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hms.push.HmsMessaging;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppBaseWithPush extends Application {

    /**
     * Request code passed to requestPermissions, so the activity's permission-result callback can
     * match the POST_NOTIFICATIONS answer to this request.
     */
    public static final int REQUEST_NOTIFICATION_PERMISSION = 31019;

    private static final String TAG = "【推送相关】";
    /**
     * Static, so it is shared by the whole process and not by one Application object; pushDeal
     * claims it before any vendor init so two callers cannot both initialize.
     */
    private static final AtomicBoolean PUSH_INITIALIZED = new AtomicBoolean(false);

    /**
     * Empty until pushDeal runs, and stays empty on devices whose vendor is not recognized; only
     * requestPushNotificationPermission reads it.
     */
    private String activePushVendor = "";

    private void initHonorPush() {
        Log.i(TAG, "开始初始化荣耀推送");
        // An unsupported device returns here without throwing, so PUSH_INITIALIZED stays true and
        // pushDeal will not try again.
        if (!HonorPushClient.getInstance().checkSupportHonorPush(getApplicationContext())) {
            Log.w(TAG, "当前设备不支持荣耀推送");
            return;
        }
        HonorPushClient.getInstance().init(getApplicationContext(), true);
    }

    private void initHuaweiPush() {
        Log.i(TAG, "开始初始化华为推送");
        // Only enables automatic token generation; nothing in this method requests or binds a
        // token.
        HmsMessaging.getInstance(this).setAutoInitEnabled(true);
    }

    private void initOppoPush() {
        Log.i(TAG, "开始初始化 OPPO 推送");
        HeytapPushManager.init(this, true);
        // The registration result goes to the shared OppoPush callback, whose onRegister forwards
        // the registration id to NetGo.
        HeytapPushManager.register(
                this,
                "YOUR_OPPO_APP_KEY",
                "YOUR_OPPO_APP_SECRET",
                OppoPush.getInstance().callBackResultService
        );
    }

    /**
     * A VivoPushException is not handled here; it reaches pushDeal's catch, which resets the init
     * flag.
     */
    private void initVivoPush() throws VivoPushException {
        Log.i(TAG, "开始初始化 vivo 推送");

        PushConfig config = new PushConfig.Builder().agreePrivacyStatement(true).build();
        PushClient.getInstance(this).initialize(config);

        // Both turnOnPush and getRegId report through callbacks, so errors raised inside them are
        // outside pushDeal's try block; only state 0 goes on to fetch the regId.
        PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                Log.i(TAG, "vivo 推送开启结果。state=" + state);
                if (state != 0) {
                    return;
                }
                PushClient.getInstance(AppBaseWithPush.this).getRegId(new IPushQueryActionListener() {
                    @Override
                    public void onFail(Integer errorCode) {
                        Log.w(TAG, "获取 vivo 推送 Token 失败。code=" + errorCode);
                    }

                    @Override
                    public void onSuccess(String regId) {
                        NetGo.bindPushMap(NetGo.PUSH_TYPE_VIVO, regId);
                    }
                });
            }
        });
    }

    private void initXiaomiPush() {
        Log.i(TAG, "开始初始化小米推送");
        MiPushClient.registerPush(this, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
    }

    private boolean isMainProcess() {
        // From API 28 getProcessName is available, and the main process's name equals the package
        // name; a secondary process such as "pkg:push" fails this equality.
        if (Build.VERSION.SDK_INT >= 28) {
            return getPackageName().equals(getProcessName());
        }

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        // A missing process list counts as not main, which makes pushDeal skip initialization.
        if (processInfoList == null) {
            return false;
        }

        String packageName = getPackageName();
        int currentPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processInfoList) {
            if (runningAppProcessInfo.pid == currentPid && packageName.equals(runningAppProcessInfo.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null becomes "", and other values are trimmed and lower-cased with Locale.ROOT, so " HONOR "
     * becomes "honor" whatever the device locale is.
     */
    private String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The order matters: Honor is tested before Huawei, so manufacturer "HUAWEI" with brand
     * "HONOR" resolves to "honor". Redmi maps to "xiaomi", e.g. manufacturer "Xiaomi" with brand
     * "Redmi". No match gives "".
     */
    private String resolveVendor() {
        String manufacturer = normalize(Build.MANUFACTURER);
        String brand = normalize(Build.BRAND);

        if ("honor".equals(manufacturer) || "honor".equals(brand)) {
            return "honor";
        }
        if ("huawei".equals(manufacturer) || "huawei".equals(brand)) {
            return "huawei";
        }
        if ("xiaomi".equals(manufacturer) || "xiaomi".equals(brand)
                || "redmi".equals(manufacturer) || "redmi".equals(brand)) {
            return "xiaomi";
        }
        if ("oppo".equals(manufacturer) || "oppo".equals(brand)) {
            return "oppo";
        }
        if ("vivo".equals(manufacturer) || "vivo".equals(brand)) {
            return "vivo";
        }
        return "";
    }

    /**
     * Scans running processes for this pid and returns "" when none matches; if several entries
     * share the pid, the last one wins.
     */
    public String getCurrentProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String processName = "";
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
            }
        }
        return processName;
    }

    public void pushDeal() {
        Log.i(TAG, "pushDeal 被调用，开始检查推送初始化条件");

        if (!isMainProcess()) {
            Log.i(TAG, "当前不是主进程，跳过推送初始化");
            return;
        }

        // compareAndSet turns false into true atomically, so only the first main-process caller
        // gets past this point.
        if (!PUSH_INITIALIZED.compareAndSet(false, true)) {
            Log.i(TAG, "推送已经初始化，本次跳过");
            return;
        }

        String vendor = resolveVendor();
        // Stored before the init call, so the vendor is kept even if its init then fails.
        activePushVendor = vendor;
        Log.i(TAG, "识别到推送厂商。vendor=" + (vendor.isEmpty() ? "unsupported" : vendor)
                + "，brand=" + normalize(Build.BRAND)
                + "，manufacturer=" + normalize(Build.MANUFACTURER));

        try {
            // An empty vendor falls to default and throws nothing, so the flag stays set and later
            // calls skip it.
            switch (vendor) {
                case "honor":
                    initHonorPush();
                    break;
                case "huawei":
                    initHuaweiPush();
                    break;
                case "xiaomi":
                    initXiaomiPush();
                    break;
                case "oppo":
                    initOppoPush();
                    break;
                case "vivo":
                    initVivoPush();
                    break;
                default:
                    Log.i(TAG, "当前设备没有匹配的推送厂商，brand=" + normalize(Build.BRAND)
                            + ", manufacturer=" + normalize(Build.MANUFACTURER));
                    break;
            }
        } catch (Throwable e) {
            PUSH_INITIALIZED.set(false);
            Log.e(TAG, "初始化 " + vendor + " 推送失败", e);
        }
    }

    /**
     * Does nothing for a null activity.
     */
    public void requestPushNotificationPermission(Activity activity) {
        if (activity == null) {
            return;
        }

        // From Android 13, POST_NOTIFICATIONS is a runtime permission; when it is not granted the
        // request is made and the method returns, and the answer arrives with
        // REQUEST_NOTIFICATION_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
            return;
        }

        // Below Android 13 on OPPO devices, the Heytap SDK's own prompt is used; this needs
        // pushDeal to have set activePushVendor first, and a failure is only logged.
        if ("oppo".equals(activePushVendor) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            try {
                HeytapPushManager.requestNotificationPermission();
            } catch (Throwable e) {
                Log.w(TAG, "Request OPPO notification permission failed", e);
            }
        }
    }
}
