// Stand-in for the OPPO (heytap) push SDK's data message service (Android Q and above).
package com.heytap.msp.push.service;

public class CompatibleDataMessageCallbackService extends DataMessageCallbackService {
}
