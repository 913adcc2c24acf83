package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;

import com.cocos.game.utils.CreatePaperNativeHelper;
import com.cocos.game.utils.GenericBleKernel;
import com.cocos.game.baseApp.AppBaseWithPush;
import com.cocos.game.utils.AndroidPushOpenManager;
import com.cocos.game.utils.DeviceUuidUtils;
import com.cocos.game.utils.NetGo;
import com.cocos.game.utils.XhsColorReview;
import com.cocos.game.utils.XhsNativeBridge;
import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {
    public static AppActivity appActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appActivity = this;
        GenericBleKernel.init(this);
        // A recreated activity keeps its old intent; only a fresh start carries a new click.
        if (savedInstanceState == null) {
            AndroidPushOpenManager.handleIntent(getIntent(), "onCreate");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        setIntent(intent);
        AndroidPushOpenManager.handleIntent(intent, "onNewIntent");
    }

    /** Called once the privacy policy is agreed: vendor push, notification permission, waiting binding. */
    public void requestPushInitializationAfterPrivacy() {
        AppBaseWithPush app = (AppBaseWithPush) getApplication();
        app.pushDeal();
        app.requestPushNotificationPermission(this);
        NetGo.resumePendingBinding();
    }

    public static String getDeviceUuid() {
        return DeviceUuidUtils.getDeviceId(appActivity);
    }

    public static String getSystemParam_string() {
        return DeviceUuidUtils.getSystemParam_string(appActivity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CreatePaperNativeHelper.onActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CreatePaperNativeHelper.markSessionDetached(this);
        GenericBleKernel.onBackground();
    }

    @Override
    protected void onDestroy() {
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

    @Override
    public void onBackPressed() {
        if (XhsColorReview.back(this)) return;
        super.onBackPressed();
    }

    public static void showCreatePaperColorPicker(String optionsJson) {
        CreatePaperNativeHelper.showColorPicker(appActivity, optionsJson);
    }
}
