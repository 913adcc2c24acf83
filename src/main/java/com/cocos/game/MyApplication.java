/*
 * On creation the application stores itself in a static field, reads the CHANNEL meta-data entry,
 * installs pad keyboard orientation and runs game union initialisation. Its static getters return
 * the instance, its context and the channel, and only work after onCreate.
 */
package com.cocos.game;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cocos.game.baseApp.AppBaseWithPush;
import com.cocos.game.utils.PadKeyboardOrientation;
import com.cocos.game.utils.GameUnionHelper;

public class MyApplication extends AppBaseWithPush {
    private static MyApplication instance;
    public String channel;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        channel = readChannel();
        PadKeyboardOrientation.install(this);
        GameUnionHelper.gameInit();
    }

    private String readChannel() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String value = meta == null ? null : meta.getString("CHANNEL");
            // A missing meta-data bundle, a missing key or a value that is not a string all give
            // an empty channel rather than null.
            return value == null ? "" : value;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static String getChannel() {
        return instance.channel;
    }
}
