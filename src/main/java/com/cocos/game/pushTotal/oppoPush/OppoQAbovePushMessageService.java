package com.cocos.game.pushTotal.oppoPush;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

/**
 * Receives OPPO data messages through the compatible base service; it gives super the application
 * context and then passes the message to OppoPush.deal_message.
 */
public class OppoQAbovePushMessageService extends CompatibleDataMessageCallbackService {
    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        super.processMessage(context.getApplicationContext(), dataMessage);
        OppoPush.getInstance().deal_message(dataMessage);
    }
}
