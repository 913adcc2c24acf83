// Stand-in for the attribution SDK's entry: records the init (printed on stdout); no network.
// Only a test's own call (failNextInit) makes an init fail.
package attributionsdk;

import android.content.Context;

import attributioncallback.AttributionInitCallback;

public class AttributionSdk {
    public static final AttributionSdk instance = new AttributionSdk();

    private static String failure;

    public static void failNextInit(String reason) {
        failure = reason;
    }

    public void init(Context context, AttributionInitCallback callback) {
        if (failure != null) {
            String reason = failure;
            failure = null;
            throw new IllegalStateException(reason);
        }
        System.out.println("[attribution] init package=" + context.getPackageName());
    }
}
