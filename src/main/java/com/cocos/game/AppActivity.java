package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;

import com.cocos.game.utils.CreatePaperNativeHelper;
import com.cocos.game.utils.GenericBleKernel;
import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {
    public static AppActivity appActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appActivity = this;
        GenericBleKernel.init(this);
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
        super.onDestroy();
    }

    public static void openCreatePaperImagePicker(String requestId) {
        CreatePaperNativeHelper.openImagePicker(appActivity, requestId);
    }

    public static void cancelCreatePaperImagePicker(String requestId) {
        CreatePaperNativeHelper.cancelImagePicker(appActivity, requestId);
    }
}
