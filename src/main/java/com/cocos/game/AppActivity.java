/*
 * Hosts the Cocos game and ties Android lifecycle events to the native helpers. On create it
 * stores itself in a static field, starts frame-rate watching, sets up pad orientation only on
 * real pads, and initialises Bluetooth, push-open handling, QQ and WeChat; resume and pause mirror
 * this. The static methods the script calls reach their helpers through that static field, so they
 * depend on onCreate having run. Activity results go to the image picker, then QQ, before default
 * handling, and the back key goes to the colour review first.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.cocos.game.utils.CreatePaperNativeHelper;
import com.cocos.game.utils.GenericBleKernel;
import com.cocos.game.baseApp.AppBaseWithPush;
import com.cocos.game.utils.AndroidPushOpenManager;
import com.cocos.game.utils.DeviceUuidUtils;
import com.cocos.game.utils.NetGo;
import com.cocos.game.utils.XhsColorReview;
import com.cocos.game.utils.XhsNativeBridge;
import com.cocos.game.utils.BuiltinBundleInstaller;
import com.cocos.game.utils.DeviceLayoutInfo;
import com.cocos.game.utils.DisplayFrameRateWatcher;
import com.cocos.game.utils.NumberSelectDialog;
import com.cocos.game.utils.PadOrientationController;
import com.cocos.game.utils.PopInputNewDialog;
import com.cocos.game.utils.GameUnionHelper;
import com.cocos.game.utils.GrowMoreHelper;
import com.cocos.game.utils.WechatHelper;
import com.cocos.lib.CocosActivity;

import org.json.JSONObject;

public class AppActivity extends CocosActivity {
    /**
     * Set in onCreate and not cleared in this class; every static bridge below dereferences it.
     */
    public static AppActivity appActivity;
    private DisplayFrameRateWatcher frameRateWatcher;
    /**
     * Null unless DeviceLayoutInfo reports a real pad, which is why resume and pause check it
     * before use.
     */
    private PadOrientationController padOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appActivity = this;
        frameRateWatcher = new DisplayFrameRateWatcher(this);
        if (DeviceLayoutInfo.get(this).isRealPad) {
            padOrientation = new PadOrientationController(this);
            getSurfaceView().getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder holder) { }
                @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Every surface size change, including the one Android reports after creation,
                    // passes the drawn frame's width and height to the pad controller.
                    padOrientation.frameReady(width, height);
                }
                @Override public void surfaceDestroyed(SurfaceHolder holder) { }
            });
        }
        GenericBleKernel.init(this);
        // A recreated activity keeps its old intent; only a fresh start carries a new click.
        if (savedInstanceState == null) {
            AndroidPushOpenManager.handleIntent(getIntent(), "onCreate");
        }
        GameUnionHelper.initQQ(this);
        GameUnionHelper.initWechat(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume runs in the reverse order of onPause, which pauses the pad controller and the
        // watcher before super.onPause.
        frameRateWatcher.resume();
        if (padOrientation != null) padOrientation.resume();
        GenericBleKernel.onForeground();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GenericBleKernel.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent pointing at the newest one, not the intent that
        // started the activity.
        setIntent(intent);
        AndroidPushOpenManager.handleIntent(intent, "onNewIntent");
        GameUnionHelper.handleQQIntent(intent);
    }

    /** Called once the privacy policy is agreed: vendor push, notification permission, waiting binding. */
    public void requestPushInitializationAfterPrivacy() {
        // The cast requires the application class to extend AppBaseWithPush, as MyApplication
        // does.
        AppBaseWithPush app = (AppBaseWithPush) getApplication();
        app.pushDeal();
        app.requestPushNotificationPermission(this);
        NetGo.resumePendingBinding();
    }

    public static String getDeviceUuid() {
        // Uses the static activity as context, so it only works after onCreate.
        return DeviceUuidUtils.getDeviceId(appActivity);
    }

    public static String getSystemParam_string() {
        return DeviceUuidUtils.getSystemParam_string(appActivity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each handler returns true when it claims the request code; the first to claim it ends
        // the chain, so super only sees codes that neither handler claimed.
        if (CreatePaperNativeHelper.onActivityResult(requestCode, resultCode, data)) return;
        if (GameUnionHelper.handleQQActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        // Pausing happens before super.onPause, the opposite of the order in onResume.
        if (padOrientation != null) padOrientation.pause();
        frameRateWatcher.pause();
        super.onPause();
        // After super.onPause, the picker helper and the Bluetooth kernel are told the activity
        // has left the foreground.
        CreatePaperNativeHelper.markSessionDetached(this);
        GenericBleKernel.onBackground();
    }

    @Override
    protected void onDestroy() {
        // Each helper lets go of this activity before super.onDestroy runs.
        CreatePaperNativeHelper.onActivityDestroyed(this);
        GenericBleKernel.release(this);
        XhsNativeBridge.close(this);
        super.onDestroy();
    }

    public static void openCreatePaperImagePicker(String requestId) {
        CreatePaperNativeHelper.openImagePicker(appActivity, requestId);
    }

    public static void cancelCreatePaperImagePicker(String requestId) {
        CreatePaperNativeHelper.cancelImagePicker(appActivity, requestId);
    }

    // XHS native bridge: the script's request JSON, answered through __islandXhsNativeReply.
    public static void xhsNativeInvoke(String request) { XhsNativeBridge.invoke(appActivity, request); }

    // Called by the game script: number picker, text input sheet, video page, device layout, built-in bundle.
    public static void showNumberSelect(int startNum, int endNum, int curNum, boolean isLandscape) {
        NumberSelectDialog.show(appActivity, startNum, endNum, curNum, isLandscape);
    }

    public static void showPopInputNew(String commandJSON) {
        PopInputNewDialog.show(appActivity, commandJSON);
    }

    public static void controlPopInputNew(String controlJSON) {
        PopInputNewDialog.control(appActivity, controlJSON);
    }

    public static void playNativeVideo(String videoUrl) {
        // Starts a separate activity with the URL as an extra; the game activity stays underneath
        // it.
        appActivity.startActivity(new Intent(appActivity, NativeVideoActivity.class)
            .putExtra(NativeVideoActivity.EXTRA_VIDEO_URL, videoUrl));
    }

    public static String getDeviceLayoutInfo() {
        return DeviceLayoutInfo.get(appActivity).toJson();
    }

    public static String prepareBuiltinBundle() {
        try {
            // Reads this package's versionCode and gives the installer an asset opener, the files
            // directory and that code; any exception, including a missing package, is turned into
            // failure JSON below.
            int versionCode = appActivity.getPackageManager().getPackageInfo(appActivity.getPackageName(), 0).versionCode;
            return BuiltinBundleInstaller.prepare(appActivity.getAssets()::open, appActivity.getFilesDir(), versionCode).toString();
        } catch (Exception e) {
            // The script still gets JSON on failure, as {success:false, message}; when the
            // exception has no message, String.valueOf makes it the text "null".
            JSONObject result = new JSONObject();
            try {
                result.put("success", false).put("message", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
            return result.toString();
        }
    }

    @Override
    public void onBackPressed() {
        // When the colour review returns true it has used the back press; otherwise default back
        // handling runs.
        if (XhsColorReview.back(this)) return;
        super.onBackPressed();
    }

    public static void showCreatePaperColorPicker(String optionsJson) {
        CreatePaperNativeHelper.showColorPicker(appActivity, optionsJson);
    }
    // Script calls that need the activity
    public static void do_after_privacyAgree() { GameUnionHelper.do_after_privacyAgree(appActivity); }
    /**
     * Each script call forwards the current activity to its helper; the two capability queries
     * return the helper's string unchanged.
     */
    public static void doWechatLogin() { GameUnionHelper.doWechatLogin(appActivity); }
    public static void doWechatPay(String payParams) { GameUnionHelper.doWechatPay(appActivity, payParams); }
    public static void doWechatShare(String shareJson) { GameUnionHelper.doWechatShare(appActivity, shareJson); }
    public static void doWechatShareV2(String shareJson) { GameUnionHelper.doWechatShareV2(appActivity, shareJson); }
    public static void launchWechatMiniProgram(String args) { GameUnionHelper.launchWechatMiniProgram(appActivity, args); }
    public static void gotoWechatContact(String corpId, String url) { GameUnionHelper.gotoWechatContact(appActivity, corpId, url); }
    public static String getWechatLaunchCapabilities() { return WechatHelper.getLaunchCapabilities(appActivity); }
    public static String getWechatShareCapabilities() { return WechatHelper.getShareCapabilities(appActivity); }
    public static void doQQLogin() { GameUnionHelper.doQQLogin(appActivity); }
    public static void doQQShare(String shareJson) { GameUnionHelper.doQQShare(appActivity, shareJson); }
    public static void joinQQGroup(String groupKey) { GameUnionHelper.joinQQGroup(appActivity, groupKey); }
    public static void doAliPay(String payInfo) { GameUnionHelper.doAliPay(appActivity, payInfo); }
    /**
     * The reward-video calls go through the GrowMoreHelper singleton instance, not through static
     * methods.
     */
    public static void loadRewardVideo(String adUnitId) { GrowMoreHelper.instance.loadRewardVideo(appActivity, adUnitId); }
    public static void preloadRewardVideo() { GrowMoreHelper.instance.mediationPreloadAds(appActivity); }
    public static void showRewardVideo(String adUnitId) { GrowMoreHelper.instance.showRewardVideo(appActivity, adUnitId); }
}
