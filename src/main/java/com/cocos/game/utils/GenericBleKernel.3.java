package com.cocos.game.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class GenericBleKernel {

    private static Handler bleHandler;
    private static HandlerThread bleThread;

    private static GattConnection connection;
    private static PendingAccess pendingAccess;
    private static PendingSettings pendingSettings;
    // Distinguishes event ids of this process from those of earlier runs.
    private static final String PROCESS_NONCE = Long.toString(System.currentTimeMillis(), 36);
    private static final Object THREAD_LOCK = new Object();
    private static final AtomicLong EVENT_SEQUENCE = new AtomicLong();
    // Access-ordered so that the least recently used entries can be trimmed first.
    private static final LinkedHashMap<String, OperationLedgerEntry> OPERATION_LEDGER =
            new LinkedHashMap<>(4097, 0.75F, true);
    private static String activeSessionId = "";

    private static final class KernelFailureException extends Exception {
        final String code;
        final String requestId;
        final String sessionId;
        final String action;

        KernelFailureException(String code, String message, String requestId, String sessionId, String action) {
            super(message);
            this.code = code;
            this.requestId = requestId == null ? "" : requestId;
            this.sessionId = sessionId == null ? "" : sessionId;
            this.action = action == null ? "" : action;
        }
    }

    private static class BleException extends Exception {
        final String code;
        final boolean retryable;

        BleException(String code, String message, boolean retryable) {
            super(message);
            this.code = code;
            this.retryable = retryable;
        }
    }

    private static final class PendingAccess {
        final Command request;

        PendingAccess(Command request) {
            this.request = request;
        }
    }

    private static final class PendingSettings {
        final Command request;
        final String target;

        PendingSettings(Command request, String target) {
            this.request = request;
            this.target = target;
        }
    }

    private static final class OperationLedgerEntry {
        final String sessionId;
        final String operationId;
        final String action;
        String status = "accepted";
        String errorCode;
        boolean outcomeUncertain;
        boolean finished;
        long timestamp;
        String resultJson = "{}";

        OperationLedgerEntry(String sessionId, String operationId, String action) {
            this.sessionId = sessionId;
            this.operationId = operationId;
            this.action = action;
        }

        JSONObject resultJson() {
            try {
                return new JSONObject(resultJson);
            } catch (JSONException exception) {
                return new JSONObject();
            }
        }

        void update(String status, String errorCode, boolean outcomeUncertain, boolean finished, long timestamp) {
            this.status = status;
            this.errorCode = errorCode;
            this.outcomeUncertain = outcomeUncertain;
            this.finished = finished;
            if (timestamp > 0L) this.timestamp = timestamp;
        }
    }

    private static JSONObject dispatchAttOperation(Command command) {
        ensureBleHandler();
        Handler handler = bleHandler;
        if (handler == null) {
            return response(command, false, "nativeDispatchUnavailable", "BLE 执行线程不可用", null);
        }

        // On the BLE thread itself the operation runs inline, because posting to this looper and
        // then waiting on the latch would block the only thread that could run the task.
        if (Looper.myLooper() == handler.getLooper()) {
            return dispatchAttOperationOnBle(command);
        }

        // Hand the operation to the BLE thread and wait a bounded time for the enqueue result;
        // once the caller gives up, the posted task no longer enqueues anything.
        final Object lock = new Object();
        final boolean[] abandoned = new boolean[] { false };
        final JSONObject[] results = new JSONObject[] { null };
        final CountDownLatch latch = new CountDownLatch(1);
        // Handler.post returns false when the looper is quitting, so nothing was queued and the
        // caller is told the operation was refused.
        if (!handler.post(() -> {
            try {
                synchronized (lock) {
                    if (!abandoned[0]) {
                        results[0] = dispatchAttOperationOnBle(command);
                    }
                }
            } finally {
                latch.countDown();
            }
        })) {
            return response(command, false, "nativeDispatchUnavailable", "BLE 执行线程拒绝了操作", null);
        }

        // The wait is at least 1 ms even when the deadline has already passed, and at most 5000
        // ms. For example, a deadline 12000 ms away still waits 5000 ms, and one already past
        // waits 1 ms.
        final long remaining = Math.max(1L, command.deadlineAt - System.currentTimeMillis());
        boolean completed = false;
        boolean interrupted = false;
        try {
            completed = latch.await(Math.min(5000L, remaining), TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            interrupted = true;
            Thread.currentThread().interrupt();
        }

        // This lock is shared with the posted task. Either the result is picked up here, or
        // abandoned is set before the task can look at it, so a late task never enqueues. That is
        // why the failure replies below can say the operation was not queued.
        synchronized (lock) {
            if (results[0] != null) {
                return results[0];
            }
            abandoned[0] = true;
        }
        if (interrupted) {
            return response(command, false, "nativeDispatchInterrupted", "等待 BLE 执行线程时被中断，操作未入队", null);
        }
        // Past the caller's deadline, the reply is deadlineExceeded; otherwise it is only busy and
        // may be retried. In both cases, completed with no result means the task ran but produced
        // nothing.
        if (System.currentTimeMillis() >= command.deadlineAt) {
            return response(command, false, "deadlineExceeded", completed ? "BLE 操作入队未返回结果" : "BLE 执行线程繁忙，操作未入队", null);
        }
        return response(command, false, "nativeDispatchBusy", completed ? "BLE 操作入队未返回结果" : "BLE 执行线程繁忙，操作未入队", null);
    }

    private static JSONObject dispatchAttOperationOnBle(Command command) {
        // An operation that expired while waiting on the BLE thread is rejected before any queue
        // or ledger state is touched.
        if (System.currentTimeMillis() > command.deadlineAt) {
            return response(command, false, "deadlineExceeded", "请求进入执行队列前已过期", null);
        }
        try {
            return enqueueAttOperation(command);
        } catch (BleException exception) {
            return response(command, false, exception.code, exception.getMessage(), null);
        } catch (SecurityException exception) {
            return response(command, false, "permissionDenied", "附近设备权限不可用", null);
        } catch (RuntimeException exception) {
            Log.e("GenericBleKernel", "event=operation.dispatch.exception action=" + command.action, exception);
            return response(command, false, "nativeException", "蓝牙操作入队异常", null);
        }
    }

    private static void emitCommandFailure(Command command, String code, String message, boolean retryable) {
        GattConnection current = connection;
        GattConnection connectionContext = current != null && command.sessionId.equals(current.request.sessionId)
                ? connection
                : null;
        emitEvent(command, "error", connectionContext, null, null, messageData(message), code, null, retryable, false);
    }

    static long emitEvent(Command command, String type, GattConnection connection, Operation operation,
            String endpointId, JSONObject data, String code, Integer nativeCode, boolean recoverable,
            boolean outcomeUncertain) {
        if (command == null || command.sessionId == null || command.sessionId.isEmpty()) {
            return 0L;
        }
        // Sequence numbers are global to the process and strictly increasing across all sessions.
        // The returned value also serves as the ledger timestamp of the caller.
        long sequence = EVENT_SEQUENCE.incrementAndGet();
        JSONObject event = new JSONObject();
        put(event, "apiVersion", 2);
        put(event, "eventId", "android-" + PROCESS_NONCE + "-" + sequence);
        put(event, "sequence", sequence);
        put(event, "sessionId", command.sessionId);
        // A connection passed in takes precedence; otherwise the connectionId is echoed from the
        // payload only when validId accepts it.
        if (connection != null && !connection.connectionId.isEmpty()) {
            put(event, "connectionId", connection.connectionId);
        } else {
            String connectionId = command.payload.optString("connectionId", "").trim();
            if (validId(connectionId)) {
                put(event, "connectionId", connectionId);
            }
        }
        if (operation != null) {
            put(event, "operationId", operation.operationId);
            put(event, "operationTerminal", isOperationTerminalEvent(type));
        } else {
            String operationId = command.payload.optString("operationId", "").trim();
            if (validId(operationId)) {
                put(event, "operationId", operationId);
            }
        }
        if (!command.requestId.isEmpty()) {
            put(event, "requestId", command.requestId);
        }
        if (endpointId != null && !endpointId.isEmpty()) {
            put(event, "endpointId", endpointId);
        }
        put(event, "type", type);
        put(event, "timestampMs", System.currentTimeMillis());
        put(event, "data", data == null ? new JSONObject() : data);
        if (code != null) {
            put(event, "code", code);
        }
        if (data != null && !data.optString("message", "").isEmpty()) {
            put(event, "message", data.optString("message"));
        }
        if (nativeCode != null) {
            put(event, "nativeCode", nativeCode);
        }
        put(event, "recoverable", recoverable);
        put(event, "outcomeUncertain", outcomeUncertain);

        // Scan events are journalled under a per-device key.
        boolean deviceScan = "advertisement".equals(type) || "scanResult".equals(type);
        String journalKey = null;
        if (deviceScan && data != null) {
            String deviceId = data.optString("id", data.optString("deviceId", ""));
            if (!deviceId.isEmpty()) {
                journalKey = command.sessionId + "|" + deviceId;
            }
        }
        // The event is journalled before the notice is sent, so a reader woken by the notice can
        // already find it up to latestSequence.
        appendJournal(command.sessionId, sequence, event.toString(), deviceScan, journalKey);

        // Only a notification is pushed to the script side; the event itself is read from the journal.
        JSONObject notice = new JSONObject();
        put(notice, "apiVersion", 2);
        put(notice, "type", "eventsAvailable");
        put(notice, "sessionId", command.sessionId);
        put(notice, "latestSequence", sequence);
        put(notice, "timestampMs", System.currentTimeMillis());
        String noticeJson = notice.toString();
        // Script calls must run on the game thread. The guard makes the notice a no-op while no
        // callback is installed.
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                "if(globalThis.__genericBleNativeCallback){globalThis.__genericBleNativeCallback("
                        + noticeJson + ");}"));
        return sequence;
    }

    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes == null ? new byte[0] : bytes, Base64.NO_WRAP);
    }

    private static String encodeHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xff keeps negative bytes as two digits, for example -1 becomes "ff"
            // rather than a sign-extended value.
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    private static JSONObject enqueueAttOperation(Command command) throws BleException {
        // A command from any session but the active one is refused before its payload is parsed.
        if (!command.sessionId.equals(activeSessionId)) {
            throw new BleException("staleSession", "sessionId 已失效", false);
        }
        String operationId = requiredId(command.payload, "operationId");
        Operation operation = Operation.parseOperation(command, operationId);
        String ledgerKey = operationLedgerKey(command.sessionId, operationId);
        String fingerprint = operationFingerprint(command);
        LinkedHashMap<String, OperationLedgerEntry> ledger = OPERATION_LEDGER;
        // The ledger is consulted before any connection check, so a replay of a known operation is
        // answered from the ledger even after its connection is gone.
        OperationLedgerEntry existing = ledger.get(ledgerKey);
        if (existing != null) {
            // A repeated operationId is only accepted as a replay of the same operation.
            if (!existing.sessionId.equals(fingerprint)) {
                throw new BleException("operationIdConflict", "同一 sessionId/operationId 携带了不同操作内容", false);
            }
            return operationDispatchResponse(command, operation, existing, true);
        }
        GattConnection gattConnection = requireConnection(command);
        String connectionId = requiredId(command.payload, "connectionId");
        if (!gattConnection.connectionId.equals(connectionId)) {
            throw new BleException("staleConnection", "connectionId 已失效", false);
        }
        if (!gattConnection.connected || gattConnection.poisoned || !"ready".equals(gattConnection.state)) {
            throw new BleException("connectionNotReady", "GATT 连接尚未就绪", true);
        }
        requireConnectionGrant(command, gattConnection);
        // Old entries are trimmed before the capacity check. The map is sized for 4097 so that it
        // stays below its resize threshold at the 4096-entry limit.
        trimOperationLedger();
        if (ledger.size() >= 4096) {
            throw new BleException("operationLedgerFull", "操作幂等账本已满", true);
        }
        // The active operation counts toward the limit of 256 operations. The byte limit is
        // 1048576 (1 MiB) across all queued payloads, including the new one.
        if (gattConnection.pendingOperations.size() + (gattConnection.activeOperation == null ? 0 : 1) >= 256
                || gattConnection.queuedBytes + operation.payloadSize > 1048576) {
            throw new BleException("operationQueueFull", "ATT 操作队列已满", true);
        }
        // Arguments land positionally: the fingerprint goes into sessionId, the connection id into
        // operationId, and the requestId into action.
        OperationLedgerEntry entry = new OperationLedgerEntry(fingerprint, gattConnection.connectionId, command.requestId);
        ledger.put(ledgerKey, entry);
        gattConnection.pendingOperations.add(operation);
        gattConnection.queuedBytes += operation.payloadSize;
        JSONObject data = new JSONObject();
        put(data, "queuedOperations",
                gattConnection.pendingOperations.size() + (gattConnection.activeOperation == null ? 0 : 1));
        put(data, "queuedBytes", gattConnection.queuedBytes);
        // Status becomes queued only after the operation is in the queue. A 0 sequence from
        // emitEvent leaves the timestamp unchanged.
        entry.update("queued", null, false, false,
                emitEvent(command, "operationQueued", gattConnection, operation, operation.endpointId, data,
                        null, null, true, false));
        // Submission happens after the ledger and queue are updated, so a synchronous failure
        // inside it finds the operation in both.
        submitNextOperation(gattConnection);
        return operationDispatchResponse(command, operation, entry, false);
    }

    /**
     * The thread is created lazily, once, under THREAD_LOCK, so concurrent callers share one
     * handler.
     */
    private static void ensureBleHandler() {
        synchronized (THREAD_LOCK) {
            if (bleHandler == null) {
                bleThread = new HandlerThread("GenericBleKernelV2");
                bleThread.start();
                bleHandler = new Handler(bleThread.getLooper());
            }
        }
    }

    private static JSONObject errorResponse(KernelFailureException failure, long startedAt) {
        JSONObject object = new JSONObject();
        put(object, "apiVersion", 2);
        put(object, "requestId", failure.requestId);
        put(object, "sessionId", failure.sessionId);
        put(object, "action", failure.action);
        put(object, "success", Boolean.FALSE);
        put(object, "code", failure.code);
        put(object, "message", failure.getMessage());
        put(object, "data", new JSONObject());
        // Clamped so that a wall clock moved backwards never yields a negative duration.
        put(object, "elapsedMs", Math.max(0L, System.currentTimeMillis() - startedAt));
        return object;
    }

    // Converts a raw 64-byte r||s signature into a DER SEQUENCE of two INTEGERs.
    private static byte[] es256DerSignature(byte[] raw) {
        // Input that is not exactly 64 bytes is returned unchanged.
        if (raw.length != 64) {
            return raw;
        }
        byte[] r = unsignedDerInteger(raw, 0);
        byte[] s = unsignedDerInteger(raw, 32);
        // The 6 covers the SEQUENCE header and the tag and length bytes of both INTEGERs. The
        // length fits the single-byte short form while each integer is at most 33 bytes, giving at
        // most 72 in total.
        int total = r.length + 6 + s.length;
        byte[] der = new byte[total];
        der[0] = 48;
        der[1] = (byte) (total - 2);
        der[2] = 2;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 2;
        der[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, der, r.length + 6, s.length);
        return der;
    }

    private static void execute(Command command) {
        // Strictly later than the deadline counts as expired, matching dispatchAttOperationOnBle.
        if (System.currentTimeMillis() > command.deadlineAt) {
            emitCommandFailure(command, "deadlineExceeded", "请求进入执行队列前已过期", true);
            return;
        }
        try {
            switch (command.action) {
                case "device.ble.requestAccess.v2":
                    requestAccess(command);
                    return;
                case "device.ble.openSettings.v2":
                    openSettings(command);
                    return;
                case "device.ble.startScan.v2":
                    startScan(command);
                    return;
                case "device.ble.stopScan.v2":
                    if (requireCurrentSession(command)) {
                        stopScanLocked("requested", true, command);
                    }
                    return;
                case "device.ble.connect.v2":
                    connect(command);
                    return;
                case "device.ble.discoverGatt.v2":
                case "device.ble.subscribe.v2":
                case "device.ble.unsubscribe.v2":
                case "device.ble.readCharacteristic.v2":
                case "device.ble.readDescriptor.v2":
                case "device.ble.writeDescriptor.v2":
                case "device.ble.writeBatch.v2":
                    // The return value is dropped here; on this path failures reach the caller
                    // only as error events.
                    enqueueAttOperation(command);
                    return;
                case "device.ble.cancelOperation.v2":
                    cancelOperation(command);
                    return;
                case "device.ble.disconnect.v2":
                    disconnect(command);
                    return;
                default:
                    emitCommandFailure(command, "unsupportedAction", "原生内核不支持该 action", false);
                    return;
            }
        } catch (BleException exception) {
            emitCommandFailure(command, exception.code, exception.getMessage(), exception.retryable);
        } catch (SecurityException exception) {
            emitCommandFailure(command, "permissionDenied", "附近设备权限不可用", true);
        } catch (RuntimeException exception) {
            Log.e("GenericBleKernel", "event=command.exception action=" + command.action, exception);
            emitCommandFailure(command, "nativeException", "蓝牙命令执行异常", true);
        }
    }

    private static void failAllOperations(GattConnection connection, String code, String message, Integer nativeCode,
            boolean activeOutcomeUncertain, boolean queuedOutcomeUncertain) {
        // The active slot is cleared and the generation bumped before any event is emitted, so
        // nothing emitted later still sees this operation as active.
        Operation active = connection.activeOperation;
        connection.activeOperation = null;
        connection.operationGeneration += 1L;
        if (active != null) {
            // Byte accounting is clamped at zero so it cannot go negative.
            connection.queuedBytes = Math.max(0, connection.queuedBytes - active.payloadSize);
            JSONObject data = operationFailureData(active, message);
            updateOperationLedger(active, "failed", code, activeOutcomeUncertain, true,
                    emitEvent(active.request, "error", connection, active, active.endpointId, data, code,
                            nativeCode, true, activeOutcomeUncertain));
            rememberOperationData(active, data);
        }
        // Every queued operation gets its own terminal error event and ledger update until the
        // queue is empty.
        while (true) {
            Operation queued = connection.pendingOperations.poll();
            if (queued == null) {
                return;
            }
            connection.queuedBytes = Math.max(0, connection.queuedBytes - queued.payloadSize);
            JSONObject data = operationFailureData(queued, message);
            updateOperationLedger(queued, "failed", code, queuedOutcomeUncertain, true,
                    emitEvent(queued.request, "error", connection, queued, queued.endpointId, data, code,
                            nativeCode, true, queuedOutcomeUncertain));
            rememberOperationData(queued, data);
        }
    }

    private static void failPendingAccess(String code, String message) {
        // The field is cleared before emitting, so anything triggered by the event sees no pending
        // access.
        PendingAccess access = pendingAccess;
        pendingAccess = null;
        if (access != null) {
            emitCommandFailure(access.request, code, message, true);
        }
    }

    private static void failPendingSettings(String code, String message) {
        PendingSettings settings = pendingSettings;
        pendingSettings = null;
        if (settings != null) {
            emitCommandFailure(settings.request, code, message, true);
        }
    }

    private static void finishConnected(GattConnection connection) {
        // Completion for a connection that is no longer current is ignored.
        if (!isCurrent(connection)) {
            return;
        }
        connection.state = "ready";
        JSONObject data = new JSONObject();
        put(data, "state", "connected");
        put(data, "deviceId", connection.address);
        put(data, "name", safeDeviceName(connection.device));
        put(data, "mtu", connection.mtu);
        put(data, "maxWriteBytes", maxWriteBytes(connection));
        put(data, "connectionPriorityAccepted", connection.connectionPriorityAccepted);
        put(data, "profileId", connection.profile.profileId);
        put(data, "profileRevision", connection.profile.profileRevision);
        put(data, "minimumTransportTier", connection.profile.minimumTransportTier);
        emitEvent(connection.request, "connected", connection, null, null, data, null, null, true, false);
        // Operations accepted before the connection was ready start once it is ready.
        submitNextOperation(connection);
    }

    private static void finishConnectedWithMtuFallback(GattConnection connection, int requestedMtu) {
        // The fallback applies only while MTU negotiation is still pending. Bumping mtuGeneration
        // sets this negotiation apart from any later one.
        if (isCurrent(connection) && "negotiatingMtu".equals(connection.state)) {
            connection.mtuGeneration += 1L;
            connection.mtu = DelayUtils.defaultDelay();
            JSONObject data = new JSONObject();
            put(data, "requestedMtu", requestedMtu);
            put(data, "mtu", connection.mtu);
            put(data, "maxWriteBytes", maxWriteBytes(connection));
            put(data, "fallback", Boolean.TRUE);
            emitEvent(connection.request, "mtuChanged", connection, null, null, data, "mtuNegotiationTimeout", null,
                    true, false);
            finishConnected(connection);
        }
    }

    private static void finishOperationFailure(GattConnection connection, Operation operation, String code,
            String message, Integer nativeCode, boolean recoverable, boolean outcomeUncertain) {
        // Kind 7 is a writeBatch; once any chunk has gone out its outcome can no longer be known.
        boolean partialWrite = operation.kind == 7 && operation.chunkIndex > 0;
        // Poisoning happens only once, only on the current connection, and only for a batch that
        // was actually submitted.
        boolean poison = operation.kind == 7 && operation.submitted && (outcomeUncertain || partialWrite)
                && isCurrent(connection) && !connection.poisoned;
        boolean uncertain = outcomeUncertain || partialWrite;
        if (poison) {
            connection.poisoned = true;
        }
        // The active operation is cleared with a generation bump; a queued one is simply removed.
        if (connection.activeOperation == operation) {
            connection.operationGeneration += 1L;
            connection.activeOperation = null;
        } else {
            connection.pendingOperations.remove(operation);
        }
        connection.queuedBytes = Math.max(0, connection.queuedBytes - operation.payloadSize);
        JSONObject data = operationFailureData(operation, message);
        updateOperationLedger(operation, "failed", code, uncertain, true,
                emitEvent(operation.request, "error", connection, operation, operation.endpointId, data, code,
                        nativeCode, recoverable, uncertain));
        rememberOperationData(operation, data);
        // A poisoned connection is torn down instead of running the next operation, so later
        // writes cannot follow an unknown partial write.
        if (poison) {
            poisonConnection(connection, "partialWriteOutcomeUncertain",
                    "writeBatch 已被 Android GATT 接受但结果不确定，连接已断开以阻止后续写入",
                    nativeCode, true);
            return;
        }
        if (!connection.poisoned) {
            submitNextOperation(connection);
        }
    }

    private static void finishOperationSuccess(GattConnection connection, Operation operation, JSONObject data) {
        // A success for an operation that is no longer active, or on a stale connection, is
        // dropped, so its terminal event is never emitted twice.
        if (isCurrent(connection) && connection.activeOperation == operation) {
            connection.operationGeneration += 1L;
            connection.activeOperation = null;
            connection.queuedBytes = Math.max(0, connection.queuedBytes - operation.payloadSize);
            put(data, "action", operation.request.action);
            updateOperationLedger(operation, "completed", null, false, true,
                    emitEvent(operation.request, operationSuccessEventType(operation), connection, operation,
                            operation.endpointId, data, null, null, true, false));
            rememberOperationData(operation, data);
            submitNextOperation(connection);
        }
    }

    private static BluetoothAdapter getAdapter(Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            // "bluetooth" is the value of Context.BLUETOOTH_SERVICE. Any runtime failure is
            // reported as no adapter.
            BluetoothManager manager = (BluetoothManager) activity.getSystemService("bluetooth");
            if (manager == null) {
                return null;
            }
            return manager.getAdapter();
        } catch (RuntimeException exception) {
            return null;
        }
    }

    @Keep
    public static String getCapabilities(String requestJson) {
        long startedAt = System.currentTimeMillis();
        try {
            Command command = Command.parse(requestJson, startedAt, "device.ble.getCapabilities.v2");
            // The expected action is passed as the default, so this fails only when the request
            // names a different action.
            if (!"device.ble.getCapabilities.v2".equals(command.action)) {
                return response(command, false, "invalidAction", "能力请求 action 不匹配", null).toString();
            }
            return response(command, true, null, null, capabilitiesJson()).toString();
        } catch (KernelFailureException exception) {
            return errorResponse(exception, startedAt).toString();
        }
    }
}
