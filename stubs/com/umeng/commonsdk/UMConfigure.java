// Stand-in for Umeng's UMConfigure: records the calls (printed on stdout); no network.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void preInit(Context context, String appKey, String channel) {
        System.out.println("[umeng] preInit appKey=" + appKey + " channel=" + channel);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        System.out.println("[umeng] init appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType);
    }
}
