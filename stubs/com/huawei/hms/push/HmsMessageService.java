// Stand-in for Huawei HMS push's HmsMessageService: the service the SDK hands tokens to.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class HmsMessageService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void deliverToken(Context context, String token) {
        // Android never calls onCreate here.
        attachBaseContext(context);
        onNewToken(token);
    }
}
