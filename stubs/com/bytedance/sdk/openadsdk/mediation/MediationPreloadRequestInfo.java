// Stand-in for GroMore's preload request.
package com.bytedance.sdk.openadsdk.mediation;

import com.bytedance.sdk.openadsdk.AdSlot;

import java.util.List;

public class MediationPreloadRequestInfo implements IMediationPreloadRequestInfo {
    /**
     * The arguments are dropped here; the SDK's request keeps them.
     */
    public MediationPreloadRequestInfo(int adType, AdSlot adSlot, List<String> codeIds) {
    }
}
