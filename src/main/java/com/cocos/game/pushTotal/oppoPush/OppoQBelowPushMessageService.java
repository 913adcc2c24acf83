package com.cocos.game.pushTotal.oppoPush;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

/**
 * Receives OPPO data messages through the plain DataMessageCallbackService, passes the context
 * unchanged to super, then calls OppoPush.deal_message.
 */
public class OppoQBelowPushMessageService extends DataMessageCallbackService {
    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        super.processMessage(context,dataMessage);
        OppoPush.getInstance().deal_message(dataMessage);
    }
}
