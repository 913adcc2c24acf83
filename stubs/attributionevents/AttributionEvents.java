// Stand-in for the attribution SDK's event reports: records each report as JSON (printed on
// stdout); no network.
package attributionevents;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributionEvents {
    public static void reportLogin(String method, boolean isSuccess) throws JSONException {
        record(new JSONObject().put("event", "login").put("method", method).put("isSuccess", isSuccess));
    }

    public static void reportPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                      String paymentChannel, String currency, boolean isSuccess, int currencyAmount)
            throws JSONException {
        record(new JSONObject().put("event", "purchase").put("contentType", contentType).put("contentName", contentName)
                .put("contentId", contentId).put("contentNumber", contentNumber).put("paymentChannel", paymentChannel)
                .put("currency", currency).put("isSuccess", isSuccess).put("currencyAmount", currencyAmount));
    }

    private static void record(JSONObject event) {
        System.out.println("[attribution] " + event);
    }
}
