// Stand-in for the Honor push SDK's HonorMessageService: the service the SDK hands tokens and data
// messages to.
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class HonorMessageService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(HonorPushDataMsg msg) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void deliverToken(Context context, String token) {
        // Android never calls onCreate on this instance.
        attachBaseContext(context);
        onNewToken(token);
    }

    void deliverMessage(Context context, HonorPushDataMsg msg) {
        attachBaseContext(context);
        onMessageReceived(msg);
    }
}
