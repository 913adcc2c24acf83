// Stand-in for the Alipay SDK's PayTask (the SDK and the Alipay app can't be had here). Every
// payment answers unpaid ("6001", cancelled by the user); only a test's own call
// (answerNext) sets another resultStatus for the next payment.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextStatus = "6001";

    public PayTask(Activity activity) {
    }

    public static synchronized void answerNext(String resultStatus) {
        nextStatus = resultStatus;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status;
        synchronized (PayTask.class) {
            status = nextStatus;
            nextStatus = "6001";
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "6001".equals(status) ? "用户中途取消" : "");
        return result;
    }
}
