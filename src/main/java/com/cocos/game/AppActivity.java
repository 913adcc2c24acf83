package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;

import com.cocos.game.utils.CreatePaperNativeHelper;
import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {
    public static AppActivity appActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appActivity = this;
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
    }

    @Override
    protected void onDestroy() {
        CreatePaperNativeHelper.onActivityDestroyed(this);
        super.onDestroy();
    }

    public static void openCreatePaperImagePicker(String requestId) {
        CreatePaperNativeHelper.openImagePicker(appActivity, requestId);
    }

    public static void cancelCreatePaperImagePicker(String requestId) {
        CreatePaperNativeHelper.cancelImagePicker(appActivity, requestId);
    }
}
