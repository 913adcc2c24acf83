package com.cocos.game.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;

import androidx.annotation.Keep;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class GenericBleKernel {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object JOURNAL_LOCK = new Object();
    private static final ArrayDeque<JournalEntry> JOURNAL = new ArrayDeque<>();
    private static final Map<String, Long> ACKED_THROUGH = new HashMap<>();
    private static final Map<String, Long> DROPPED_THROUGH = new HashMap<>();
    private static final Map<String, Long> DROPPED_ADVERTISEMENT_COUNT = new HashMap<>();
    private static final Map<String, Long> DROPPED_CRITICAL_EVENT_COUNT = new HashMap<>();
    private static volatile Activity activity;
    private static Handler bleHandler;
    private static PendingSettings pendingSettings;
    private static ConnectionState connection;

    private static class BleException extends Exception {
        final String code;
        final boolean retryable;

        BleException(String code, String message, boolean retryable) {
            super(message);
            this.code = code;
            this.retryable = retryable;
        }
    }

    private static final class EndpointException extends BleException {
        EndpointException(String code, String message) {
            super(code, message, false);
        }
    }

    private static final class JournalEntry {
        final String sessionId;
        final long sequence;
        final String eventJson;
        final int byteCount;
        final boolean critical;
        final String eventType;

        JournalEntry(String sessionId, long sequence, String eventJson, boolean critical, String eventType) {
            this.sessionId = sessionId;
            this.sequence = sequence;
            this.eventJson = eventJson;
            this.byteCount = eventJson.getBytes(StandardCharsets.UTF_8).length;
            this.critical = critical;
            this.eventType = eventType;
        }
    }

    private static final class PendingSettings {
        final BleRequestContext request;
        final String target;

        PendingSettings(BleRequestContext request, String target) {
            this.request = request;
            this.target = target;
        }
    }

    private static final class OperationLedgerEntry {
        final String sessionId;
        final String connectionId;
        final String firstRequestId;
        String status = "accepted";
        String errorCode;
        String resultJson = "{}";
        boolean outcomeUncertain;
        boolean finished;
        long lastEventSequence;

        OperationLedgerEntry(String sessionId, String connectionId, String firstRequestId) {
            this.sessionId = sessionId;
            this.connectionId = connectionId;
            this.firstRequestId = firstRequestId;
        }

        JSONObject resultObject() {
            try {
                return new JSONObject(resultJson);
            } catch (JSONException ignored) {
                return new JSONObject();
            }
        }

        void update(String status, String errorCode, boolean outcomeUncertain, boolean finished, long eventSequence) {
            this.status = status;
            this.errorCode = errorCode;
            this.outcomeUncertain = outcomeUncertain;
            this.finished = finished;
            // Non-positive sequences keep the last recorded event sequence.
            if (eventSequence > 0) this.lastEventSequence = eventSequence;
        }
    }

    private static final class WriteRequest {
        final CharacteristicKey target;
        final String writeId;
        final String writeMode;
        final byte[] value;
        final int index;
        String resolvedWriteMode;
        long submittedAt;

        WriteRequest(CharacteristicKey target, String writeId, String writeMode, byte[] value, int index) {
            this.target = target;
            this.writeId = writeId;
            this.writeMode = writeMode;
            this.value = value;
            this.index = index;
        }
    }

    private static String permissionState(Activity current) {
        if (hasBlePermissions(current)) return "granted";
        if (current == null) return "unknown";
        SharedPreferences preferences = current.getSharedPreferences("generic_ble_kernel_v2", Activity.MODE_PRIVATE);
        // "denied" is reported only when a request has been recorded before; otherwise the state
        // is still undetermined.
        return preferences.getBoolean("permissionRequested", false) ? "denied" : "notDetermined";
    }

    private static String permissionDeniedCode(Activity current) {
        if (current == null) return "permissionDenied";
        SharedPreferences preferences = current.getSharedPreferences("generic_ble_kernel_v2", Activity.MODE_PRIVATE);
        if (!preferences.getBoolean("permissionRequested", false)) return "permissionDenied";
        boolean permanentlyDenied;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, the scan and connect permissions are both checked. If
            // rationale is suppressed for either one, the denial is treated as permanent.
            permanentlyDenied = !current.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)
                    || !current.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            permanentlyDenied = !current.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return permanentlyDenied ? "permissionPermanentlyDenied" : "permissionDenied";
    }

    static void poisonConnection(ConnectionState state, String reason, String message, Integer nativeCode, boolean outcomeUncertain) {
        // A stale state must not clear the global connection or emit events for a connection that
        // has already been replaced.
        if (!isCurrent(state)) return;
        state.poisoned = true;
        JSONObject poisoned = new JSONObject();
        put(poisoned, "reason", reason);
        put(poisoned, "state", "poisoned");
        emitEvent(state.request, "connectionPoisoned", state, state.activeOperation,
                state.activeOperation == null ? null : state.activeOperation.endpointId, poisoned, reason, nativeCode, true, outcomeUncertain);
        // Pending operations fail before the connection is dropped, so their terminal events still
        // carry this state and its connection identity.
        failAllOperations(state, reason, message, nativeCode, outcomeUncertain, outcomeUncertain);
        // The global is cleared before close, so nothing dispatched during teardown can pick up
        // this state.
        connection = null;
        BluetoothGatt gatt = state.gatt;
        state.gatt = null;
        state.connected = false;
        // Bumping the generation lets later callbacks from the old GATT object be recognized as
        // stale.
        state.generation += 1L;
        safeDisconnectAndClose(gatt);
        JSONObject disconnected = new JSONObject();
        put(disconnected, "state", "disconnected");
        put(disconnected, "reason", "poisoned");
        emitEvent(state.request, "disconnected", state, null, null, disconnected, reason, nativeCode, true, outcomeUncertain);
    }

    static void onServicesDiscovered(ConnectionState state, BluetoothGatt gatt, int status) {
        // Operation type 1 is the discovery operation. Callbacks that do not match the current
        // operation are ignored.
        Operation operation = currentOperation(state, gatt, 1, null, null);
        if (operation == null) return;
        // Failed discoveries are counted as well.
        state.discoveryCount += 1L;
        if (status != 0) {
            finishOperationFailure(state, operation, "gattDiscoveryFailed", "GATT 服务发现失败", status, true, false);
            return;
        }
        try {
            JSONObject database = buildGattDatabase(state);
            // A truncated graph is never handed out; the cached database is dropped instead.
            if (database.optBoolean("truncated", false)) {
                // Clearing the database keeps later endpoint resolution from using the partial
                // graph.
                state.clearGattDatabase();
                finishOperationFailure(state, operation, "gattGraphTooLarge",
                        "GATT graph 超过原生内核上限，未返回不完整图", null, false, false);
                return;
            }
            finishOperationSuccess(state, operation, database);
        } catch (JSONException error) {
            finishOperationFailure(state, operation, "gattDatabaseEncodeFailed", "GATT 数据库编码失败", null, true, false);
        }
    }

    // Short 16- and 32-bit UUIDs are expanded with the Bluetooth base UUID.
    private static UUID parseBleUuid(String value) {
        // Null becomes an empty string, which fails the 32-hex-digit check below and is thrown as
        // IllegalArgumentException. Braces and dashes are stripped so that the braced and dashed
        // forms are both accepted.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.US)
                .replace("{", "").replace("}", "").replace("-", "");
        if (normalized.matches("[0-9a-f]{4}")) {
            // A 16-bit value such as "180d" becomes 0000180d-0000-1000-8000-00805f9b34fb, with the
            // short value placed after four leading zeros.
            normalized = "0000" + normalized + "00001000800000805f9b34fb";
        } else if (normalized.matches("[0-9a-f]{8}")) {
            normalized = normalized + "00001000800000805f9b34fb";
        }
        // Anything that is not exactly 32 hex digits after normalization is rejected, including
        // 6-digit or 36-character malformed input.
        if (!normalized.matches("[0-9a-f]{32}")) throw new IllegalArgumentException("uuid");
        return UUID.fromString(normalized.substring(0, 8)
                + "-" + normalized.substring(8, 12)
                + "-" + normalized.substring(12, 16)
                + "-" + normalized.substring(16, 20)
                + "-" + normalized.substring(20));
    }

    private static void postBleDelayed(Runnable runnable, long delayMs) {
        ensureBleHandler();
        // The delay is at least 1 ms, so zero and negative delays are still posted asynchronously.
        bleHandler.postDelayed(runnable, Math.max(1L, delayMs));
    }

    private static int parsePhyMask(JSONArray values) {
        // Zero means "no PHY preference". Unknown names are skipped silently, and an array with
        // only unknown names also yields zero.
        if (values == null || values.length() == 0 || Build.VERSION.SDK_INT < 26) return 0;
        int mask = 0;
        for (int index = 0; index < values.length(); index += 1) {
            String value = values.optString(index, "");
            if ("1m".equalsIgnoreCase(value)) mask |= BluetoothDevice.PHY_LE_1M_MASK;
            else if ("2m".equalsIgnoreCase(value)) mask |= BluetoothDevice.PHY_LE_2M_MASK;
            else if ("coded".equalsIgnoreCase(value)) mask |= BluetoothDevice.PHY_LE_CODED_MASK;
        }
        return mask;
    }

    private static List<ScanFilter> parseScanFilters(JSONObject payload) throws BleException {
        JSONArray structured = payload.optJSONArray("filters");
        JSONArray serviceUuids = payload.optJSONArray("serviceUuids");
        int structuredCount = structured == null ? 0 : structured.length();
        int serviceCount = serviceUuids == null ? 0 : serviceUuids.length();
        int total = structuredCount + serviceCount;
        if (total == 0) return Collections.emptyList();
        // The limit applies to service UUIDs and structured filters together, so 20 of each (40)
        // is rejected.
        if (total > 32) {
            throw new BleException("tooManyScanFilters", "扫描过滤器数量超过限制", false);
        }
        ArrayList<ScanFilter> filters = new ArrayList<>(total);
        for (int index = 0; index < serviceCount; index += 1) {
            try {
                filters.add(new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(parseBleUuid(serviceUuids.getString(index))))
                        .build());
            } catch (Exception error) {
                throw new BleException("invalidScanFilter", "serviceUuids 含无效 UUID", false);
            }
        }
        for (int index = 0; index < structuredCount; index += 1) {
            JSONObject filter = structured.optJSONObject(index);
            if (filter == null) throw new BleException("invalidScanFilter", "扫描过滤器格式错误", false);
            try {
                ScanFilter.Builder builder = new ScanFilter.Builder();
                String serviceUuid = trimmed(filter, "serviceUuid");
                if (!serviceUuid.isEmpty()) builder.setServiceUuid(new ParcelUuid(parseBleUuid(serviceUuid)));
                String name = trimmed(filter, "deviceName");
                if (!name.isEmpty()) builder.setDeviceName(name);
                String address = trimmed(filter, "deviceId");
                if (!address.isEmpty()) builder.setDeviceAddress(address);
                JSONObject manufacturer = filter.optJSONObject("manufacturerData");
                if (manufacturer != null) {
                    int companyId = manufacturer.optInt("companyId", -1);
                    // The company identifier must fit in 16 bits. When the key is absent, -1 is
                    // used and the filter is rejected.
                    if (companyId < 0 || companyId > 65535) throw new IllegalArgumentException("companyId");
                    byte[] data = decodeBase64(manufacturer, "dataBase64", 512, true);
                    byte[] mask = decodeOptionalBase64(manufacturer, "maskBase64", 512);
                    // ScanFilter requires the mask to be the same length as the data, so a
                    // mismatch is rejected here instead of inside the builder.
                    if (mask != null && mask.length != data.length) throw new IllegalArgumentException("mask");
                    if (mask == null) builder.setManufacturerData(companyId, data);
                    else builder.setManufacturerData(companyId, data, mask);
                }
                JSONObject serviceData = filter.optJSONObject("serviceData");
                if (serviceData != null) {
                    ParcelUuid uuid = new ParcelUuid(parseBleUuid(requiredString(serviceData, "serviceUuid")));
                    byte[] data = decodeBase64(serviceData, "dataBase64", 512, true);
                    byte[] mask = decodeOptionalBase64(serviceData, "maskBase64", 512);
                    if (mask != null && mask.length != data.length) throw new IllegalArgumentException("mask");
                    if (mask == null) builder.setServiceData(uuid, data);
                    else builder.setServiceData(uuid, data, mask);
                }
                filters.add(builder.build());
            } catch (RuntimeException error) {
                throw new BleException("invalidScanFilter", "扫描过滤器参数错误", false);
            }
        }
        return filters;
    }

    private static ScanSettings parseScanSettings(JSONObject payload) {
        String scanMode = payload.optString("scanMode", "lowLatency");
        // Unknown or missing scan modes fall back to low latency.
        int nativeMode = "lowPower".equals(scanMode) ? ScanSettings.SCAN_MODE_LOW_POWER
                : "balanced".equals(scanMode) ? ScanSettings.SCAN_MODE_BALANCED : ScanSettings.SCAN_MODE_LOW_LATENCY;
        // The report delay is clamped to 0..5000 ms. Zero delivers results immediately and does
        // not batch them.
        long reportDelayMs = clampLong(payload.optLong("reportDelayMs", 0L), 0L, 5000L);
        return new ScanSettings.Builder()
                .setScanMode(nativeMode)
                .setReportDelay(reportDelayMs)
                .build();
    }

    private static void openSettings(BleRequestContext context) throws BleException {
        if (!requireCurrentSession(context)) return;
        if (activity == null) throw new BleException("activityUnavailable", "Activity 尚未初始化", true);
        String target = context.payload.optString("target", "").trim();
        if (!"bluetooth".equals(target) && !"permission".equals(target)) {
            throw new BleException("invalidTarget", "设置目标必须是 bluetooth 或 permission", false);
        }
        // Only one settings request can be pending at a time. The slot is freed by
        // failPendingSettings, or by whatever completes it later.
        if (pendingSettings != null) throw new BleException("settingsRequestBusy", "系统设置请求正在进行", true);
        pendingSettings = new PendingSettings(context, target);
        // startActivity must run on the main thread. Failures are posted back to the BLE handler,
        // where the pending slot is released.
        MAIN.post(() -> {
            Activity current = activity;
            if (current == null) {
                postBle(() -> failPendingSettings("activityUnavailable", "Activity 已释放"));
                return;
            }
            try {
                Intent intent = "bluetooth".equals(target)
                        ? new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + current.getPackageName()));
                current.startActivity(intent);
                JSONObject data = new JSONObject();
                put(data, "target", target);
                emitEvent(context, "settingsOpened", null, null, null, data, null, null, true, false);
            } catch (RuntimeException error) {
                postBle(() -> failPendingSettings("settingsUnavailable", "无法打开系统设置"));
            }
        });
    }

    private static JSONObject operationDispatchResponse(BleRequestContext context, Operation operation,
            OperationLedgerEntry entry, boolean replayed) {
        JSONObject data = entry.resultObject();
        // The replay reports accepted only while the original operation is still running.
        put(data, "accepted", !entry.finished);
        put(data, "idempotentReplay", replayed);
        put(data, "replayed", replayed);
        put(data, "state", entry.status);
        put(data, "status", entry.status);
        put(data, "firstRequestId", entry.firstRequestId);
        put(data, "connectionId", entry.connectionId);
        put(data, "lastEventSequence", entry.lastEventSequence);
        put(data, "outcomeUncertain", entry.outcomeUncertain);
        put(data, "terminal", entry.finished);
        // A completed operation replays as success, with the same terminal event type it emitted
        // originally.
        if ("completed".equals(entry.status)) {
            put(data, "completed", Boolean.TRUE);
            put(data, "terminalEventType", operationSuccessEventType(operation));
            return response(context, true, null, null, data);
        }
        // Accepted or in-progress states are answered as success without terminal fields.
        if (!"failed".equals(entry.status) && !"canceled".equals(entry.status)) {
            return response(context, true, null, null, data);
        }
        String code = entry.errorCode;
        // If no error code was recorded, the code is chosen from the status.
        if (code == null) code = "canceled".equals(entry.status) ? "operationCanceled" : "operationFailed";
        // A message stored in the result is preferred when it exists.
        String message = data.optString("message", "该 operationId 的原操作已终止");
        put(data, "terminalCode", code);
        put(data, "terminalEventType", "error");
        return response(context, false, code, message, data);
    }

    private static JSONObject operationFailureData(Operation operation, String message) {
        JSONObject data = messageData(message);
        // Type 7 is the write batch. Only that type reports per-write progress.
        if (operation != null && operation.operationType == 7) {
            put(data, "completedWrites", operation.completedWrites);
            put(data, "totalWrites", operation.writes.size());
            // Writes are done in order, so the first failing index equals the number completed.
            // For example, if 2 of 5 writes succeed, the failed index is 2.
            put(data, "failedWriteIndex", operation.completedWrites);
            put(data, "partialWrite", operation.completedWrites > 0);
            put(data, "writeSubmissionAccepted", operation.writeSubmissionAccepted);
            if (!operation.writes.isEmpty()) {
                put(data, "writeMode", ((WriteRequest) operation.writes.get(0)).writeMode);
            }
            put(data, "writeResults", operation.writeResults);
        }
        return data;
    }

    private static String operationFingerprint(BleRequestContext context) throws BleException {
        try {
            // The action and the canonical payload JSON are hashed together. This means the same
            // operationId sent with a different action or payload produces a different
            // fingerprint.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((context.action + "|" + canonicalJson(context.payload)).getBytes(StandardCharsets.UTF_8));
            return encodeHex(digest);
        } catch (Exception error) {
            throw new BleException("operationFingerprintFailed", "无法生成操作幂等指纹", false);
        }
    }

    private static String operationLedgerKey(String sessionId, String operationId) {
        // Keys are scoped by session, so equal operation IDs from different sessions never
        // collide.
        return sessionId + "|" + operationId;
    }

    private static String operationSuccessEventType(Operation operation) {
        switch (operation.operationType) {
            case 1:
                return "gattDiscovered";
            case 2:
            case 3:
                return "subscriptionChanged";
            case 4:
                return "readCompleted";
            case 5:
                return "descriptorReadCompleted";
            case 6:
                return "descriptorWriteCompleted";
            case 7:
                return "writeCompleted";
            default:
                return "operationCompleted";
        }
    }

    private static JSONObject pollEvents(BleRequestContext context) {
        // Negative cursors are treated as zero. The limit is clamped to 1..256, and "maxEvents"
        // takes precedence over "limit".
        long afterSequence = Math.max(0L, context.payload.optLong("afterSequence", 0L));
        String limitKey = context.payload.has("maxEvents") ? "maxEvents" : "limit";
        int limit = clampInteger(context.payload.optInt(limitKey, 100), 1, 256);
        JSONArray events = new JSONArray();
        long droppedThrough;
        long ackedThrough;
        long droppedAdvertisements;
        long droppedCriticalEvents;
        long oldestSequence = 0L;
        long lastReturned = afterSequence;
        synchronized (JOURNAL_LOCK) {
            droppedThrough = valueOrZero(DROPPED_THROUGH.get(context.sessionId));
            ackedThrough = valueOrZero(ACKED_THROUGH.get(context.sessionId));
            droppedAdvertisements = valueOrZero(DROPPED_ADVERTISEMENT_COUNT.get(context.sessionId));
            droppedCriticalEvents = valueOrZero(DROPPED_CRITICAL_EVENT_COUNT.get(context.sessionId));
            Iterator<JournalEntry> iterator = JOURNAL.iterator();
            while (iterator.hasNext()) {
                JournalEntry entry = iterator.next();
                // The journal is shared by all sessions, and only entries from the caller's
                // session are considered.
                if (!context.sessionId.equals(entry.sessionId)) continue;
                // Because the journal is in insertion order, the first matching entry is the
                // oldest one still retained for this session.
                if (oldestSequence == 0L) oldestSequence = entry.sequence;
                if (entry.sequence > afterSequence) {
                    // The loop stops once the page is full. hasMore below is computed from
                    // lastReturned.
                    if (events.length() >= limit) break;
                    try {
                        events.put(new JSONObject(entry.eventJson));
                    } catch (JSONException ignored) {
                    }
                    lastReturned = Math.max(lastReturned, entry.sequence);
                }
            }
        }
        JSONObject data = new JSONObject();
        put(data, "events", events);
        put(data, "afterSequence", afterSequence);
        put(data, "lastReturnedSequence", lastReturned);
        // The latest sequence is read outside the lock, so it can be newer than the page that was
        // just collected.
        long latestSequence = lastSequenceForSession(context.sessionId);
        put(data, "latestSequence", latestSequence);
        put(data, "oldestSequence", oldestSequence);
        put(data, "newestSequence", latestSequence);
        put(data, "ackedThroughSequence", ackedThrough);
        put(data, "droppedThroughSequence", droppedThrough);
        put(data, "droppedAdvertisementCount", droppedAdvertisements);
        put(data, "droppedCriticalEventCount", droppedCriticalEvents);
        // A gap exists when events after the caller's cursor have already been discarded from the
        // journal.
        put(data, "hasGap", afterSequence < droppedThrough);
        put(data, "hasMore", hasJournalEventAfter(context.sessionId, lastReturned));
        return data;
    }

    static void postBle(Runnable runnable) {
        ensureBleHandler();
        bleHandler.post(runnable);
    }

    // Resolves every write of the batch once; all writes must end up in the same write mode.
    private static void prepareWriteBatch(ConnectionState state, Operation operation) throws EndpointException {
        // Preparation is idempotent, so a retried batch is not validated or resolved a second
        // time.
        if (operation.writesPrepared) return;
        String batchMode = null;
        for (WriteRequest write : (List<WriteRequest>) operation.writes) {
            BluetoothGattCharacteristic characteristic = resolveCharacteristic(state, write.target);
            state.grant.checkPayload("device.ble.writeBatch.v2", characteristic, write.value.length);
            String mode = write.writeMode;
            int requiredProperty = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            // In "auto" mode, with-response is preferred when the characteristic supports it.
            // Without-response is used only as the fallback.
            if ("auto".equals(mode)) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    mode = "withResponse";
                } else {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                        throw new EndpointException("writeUnsupported", "特征不支持写入");
                    }
                    mode = "withoutResponse";
                }
            }
            if ("withResponse".equals(mode)) requiredProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
            requireProperty(characteristic, requiredProperty, "writeModeUnsupported", "特征不支持请求的写入模式");
            // The size is checked against the current MTU. A negotiated MTU change can alter this
            // limit between batches.
            if (write.value.length > maxWriteBytes(state)) {
                throw new EndpointException("valueTooLarge",
                        "写入数据超过当前 MTU 的应用载荷上限 " + maxWriteBytes(state));
            }
            // The first write fixes the batch mode. For example, auto resolving to withResponse
            // followed by an explicit withoutResponse is rejected.
            if (batchMode == null) {
                batchMode = mode;
            } else if (!batchMode.equals(mode)) {
                throw new EndpointException("mixedWriteModes",
                        "同一 writeBatch 的所有 writes 必须解析为同一种 writeMode");
            }
            // The resolved mode is stored per write, while writeMode keeps the value as requested.
            write.resolvedWriteMode = mode;
        }
        // This flag is set only after every write has passed validation, so a failed batch will be
        // checked again.
        operation.writesPrepared = true;
    }

    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
