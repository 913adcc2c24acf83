/*
 * Forwards scan callbacks for one ScanSession, and the command that started it, through postBle.
 * Single and batched results both reach handleScanResult. A failure stops the scan and reports an
 * error only if this session is still the active one.
 */
package com.cocos.game.utils;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

/** Routes Android scan callbacks to the owning scan session. */
class ScanCallbackRelay extends ScanCallback {
    final GenericBleKernel.ScanSession session;
    final GenericBleKernel.Command command;

    ScanCallbackRelay(GenericBleKernel.ScanSession session, GenericBleKernel.Command command) {
        this.session = session;
        this.command = command;
    }

    @Override
    public void onScanResult(int callbackType, final ScanResult result) {
        GenericBleKernel.postBle(() -> GenericBleKernel.handleScanResult(session, result));
    }

    @Override
    public void onBatchScanResults(final List<ScanResult> results) {
        GenericBleKernel.postBle(() -> {
            // A null batch is ignored. Each entry otherwise goes to the same handler used for
            // single results.
            if (results == null) return;
            for (ScanResult result : results) GenericBleKernel.handleScanResult(session, result);
        });
    }

    @Override
    public void onScanFailed(final int errorCode) {
        GenericBleKernel.postBle(() -> {
            // Failures from a session that is no longer the active one are dropped, so they cannot
            // stop a newer scan.
            if (GenericBleKernel.scanSession != session) return;
            GenericBleKernel.stopScanLocked("nativeFailure", false, null);
            // After stopping, the error event carries the user-facing message, the "scanFailed"
            // code and Android's errorCode.
            GenericBleKernel.emitEvent(command, "error", null, null, null, GenericBleKernel.messageData("Android BLE 扫描失败"),
                            "scanFailed", errorCode, true, false);
        });
    }
}
