// Stand-in for the OPPO (heytap) push SDK's data message service (below Android Q).
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.DataMessage;

public class DataMessageCallbackService extends Service {
    public void processMessage(Context context, DataMessage message) {
        System.out.println("[push-sdk] oppo data message processed by " + getClass().getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called by the stand-in's HeytapPushManager as the SDK hands a message to the service. */
    public void deliver(Context context, DataMessage message) {
        // Android never calls onCreate on this instance.
        attachBaseContext(context);
        processMessage(context, message);
    }
}
