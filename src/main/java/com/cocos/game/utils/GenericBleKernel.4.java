package com.cocos.game.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Keep;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class GenericBleKernel {
    public interface GrantVerifier {
        JSONObject verify(JSONObject grant) throws Exception;
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile Activity activity;
    private static BluetoothAdapter adapter;
    private static volatile GrantVerifier configuredGrantVerifier;
    private static volatile GrantVerifier manifestGrantVerifier;
    private static volatile boolean manifestGrantVerifierLoaded;
    static ScanSession scanSession;
    private static GattConnection connection;
    private static PendingAccess pendingAccess;
    private static PendingSettings pendingSettings;
    private static String activeSessionId = "";

    private static long scanGeneration;
    private static long connectionGeneration;

    private static final Object JOURNAL_LOCK = new Object();
    private static final ArrayDeque<JournalEntry> JOURNAL = new ArrayDeque<>();
    private static final Map<String, Long> LAST_SEQUENCE_BY_SESSION = new HashMap<>();
    private static final Map<BluetoothGatt, Runnable> retiringGatts = new IdentityHashMap<>();

    static final class ScanSession {
        final Command request;
        final long generation;
        final BluetoothLeScanner scanner;
        final ScanCallback scanCallback;
        final long dedupeWindowMs;
        final LinkedHashMap<String, SeenAdvertisement> devices = new LinkedHashMap<>();
        final Runnable timeoutTask;

        ScanSession(Command request, long generation, BluetoothLeScanner scanner, long timeoutMs, long dedupeWindowMs) {
            this.request = request;
            this.generation = generation;
            this.scanner = scanner;
            this.dedupeWindowMs = dedupeWindowMs;
            this.scanCallback = new ScanCallbackRelay(this, request);
            this.timeoutTask = () -> {
                if (GenericBleKernel.scanSession == this) stopScanLocked("timeout", true, null);
            };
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

        PendingAccess(Command request) { this.request = request; }
    }

    private static final class PendingSettings {
        final Command request;
        final String target;

        PendingSettings(Command request, String target) {
            this.request = request;
            this.target = target;
        }
    }

    private static final class SeenAdvertisement {
        final long timestamp;
        final String fingerprint;

        SeenAdvertisement(long timestamp, String fingerprint) {
            this.timestamp = timestamp;
            this.fingerprint = fingerprint;
        }
    }

    private static final class PendingWrite {
        String writeMode;
        long lastWriteTime;
        final Endpoint endpoint;
        final String chunkId;
        final String requestedWriteMode;
        final byte[] value;
        final int delayMs;

        PendingWrite(Endpoint endpoint, String chunkId, String requestedWriteMode, byte[] value, int delayMs) {
            this.endpoint = endpoint;
            this.chunkId = chunkId;
            this.requestedWriteMode = requestedWriteMode;
            this.value = value;
            this.delayMs = delayMs;
        }
    }

    private static final class JournalEntry {
        final String sessionId;
        final long sequence;
        final String eventJson;
        /**
         * The size is measured in UTF-8 bytes, not characters.
         */
        final int byteSize;
        final boolean terminal;
        final String eventType;

        JournalEntry(String sessionId, long sequence, String eventJson, boolean terminal, String eventType) {
            this.sessionId = sessionId;
            this.sequence = sequence;
            this.eventJson = eventJson;
            this.byteSize = eventJson.getBytes(StandardCharsets.UTF_8).length;
            this.terminal = terminal;
            this.eventType = eventType;
        }
    }

    /**
     * Hashing canonical JSON gives the same fingerprint for grants that differ only in key order.
     * Any failure is reported as invalidGrant.
     */
    private static String grantFingerprint(JSONObject grant) throws BleException {
        try {
            return encodeHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonicalJson(grant).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception exception) {
            throw new BleException("invalidGrant", "BLE grant 无法生成指纹", false);
        }
    }

    private static void handleAdapterStateChanged(int state) {
        // With no active session there is nobody to notify, so the scan and connection are left
        // untouched even when Bluetooth turns off.
        if (activeSessionId.isEmpty()) return;
        Command context = Command.createLocal(activeSessionId, "adapter-state", "device.ble.getAdapterState.v2");
        JSONObject data = adapterStateJson();
        put(data, "nativeState", state);
        emitEvent(context, "adapterStateChanged", connection, null, null, data, null, state, true, false);
        // Turning-off is treated like off, so that scan and GATT teardown happen before the
        // adapter is gone.
        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            stopScanLocked("bluetoothOff", true, null);
            closeConnectionLocked("bluetoothOff", true, false, null);
        }
    }

    static void handleScanResult(ScanSession session, ScanResult result) {
        // Results from a stopped or replaced scan session are dropped. Both identity and
        // generation are checked because callbacks can still arrive after a stop.
        if (scanSession != session || session.generation != scanGeneration || result == null) return;
        try {
            JSONObject advertisement = scanResultJson(result);
            String deviceId = advertisement.optString("id", "");
            if (deviceId.isEmpty()) return;
            long now = SystemClock.elapsedRealtime();
            String fingerprint = scanFingerprint(advertisement);
            SeenAdvertisement seen = session.devices.get(deviceId);
            // The same device is suppressed only if it was seen within the dedupe window and its
            // advertisement fingerprint is unchanged. A changed payload is emitted at once.
            if (seen != null && now - seen.timestamp < session.dedupeWindowMs && seen.fingerprint.equals(fingerprint)) {
                return;
            }
            // The map is capped at 512 devices. LinkedHashMap iterates in insertion order, so the
            // first key is the oldest entry and is the one evicted. Re-putting an existing key
            // keeps its original position.
            if (seen == null && session.devices.size() >= 512) {
                Iterator<String> iterator = session.devices.keySet().iterator();
                if (iterator.hasNext()) session.devices.remove(iterator.next());
            }
            session.devices.put(deviceId, new SeenAdvertisement(now, fingerprint));
            emitEvent(session.request, "advertisement", null, null, null, advertisement, null, null, true, false);
        } catch (SecurityException | JSONException exception) {
            Log.w("GenericBleKernel", "event=scan.result_rejected exception=" + exception.getClass().getSimpleName());
        }
    }

    private static boolean hasBleFeature(Activity activity) {
        return activity != null
                && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private static boolean hasBlePermissions(Activity activity) {
        if (activity == null) return false;
        // From API 31, scan and connect permissions are both required. Older versions gate BLE
        // scanning on fine location.
        if (Build.VERSION.SDK_INT >= 31) {
            return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasJournalEventAfter(String sessionId, long sequence) {
        synchronized (JOURNAL_LOCK) {
            for (JournalEntry entry : JOURNAL) {
                // This matches only events of the same session with a higher sequence. Sequences
                // of other sessions are independent.
                if (sessionId.equals(entry.sessionId) && entry.sequence > sequence) return true;
            }
            return false;
        }
    }

    /**
     * Resetting the manifest verifier forces the keys to be reloaded from the new activity. The
     * receiver is registered on the main thread, while the adapter is fetched on the BLE handler.
     */
    public static void init(Activity activity) {
        GenericBleKernel.activity = activity;
        manifestGrantVerifier = null;
        manifestGrantVerifierLoaded = false;
        ensureBleHandler();
        MAIN.post(() -> registerAdapterReceiver(activity));
        postBle(() -> adapter = getAdapter(activity));
        Log.i("GenericBleKernel", "event=kernel.init api=" + Build.VERSION.SDK_INT);
    }

    private static boolean isAttOperationAction(String action) {
        return "device.ble.discoverGatt.v2".equals(action)
                || "device.ble.subscribe.v2".equals(action)
                || "device.ble.unsubscribe.v2".equals(action)
                || "device.ble.readCharacteristic.v2".equals(action)
                || "device.ble.readDescriptor.v2".equals(action)
                || "device.ble.writeDescriptor.v2".equals(action)
                || "device.ble.writeBatch.v2".equals(action);
    }

    private static boolean isBluetoothPoweredOn(Activity activity) {
        return safeAdapterEnabled(getAdapter(activity));
    }

    static boolean isCurrent(GattConnection gattConnection) {
        return gattConnection != null && connection == gattConnection && gattConnection.connectionId == connectionGeneration;
    }

    private static boolean isGrantVerifierConfigured() {
        return configuredGrantVerifier != null || manifestGrantVerifier() != null;
    }

    private static boolean isOperationTerminalEvent(String eventType) {
        return "gattDiscovered".equals(eventType)
                || "subscriptionChanged".equals(eventType)
                || "readCompleted".equals(eventType)
                || "descriptorReadCompleted".equals(eventType)
                || "descriptorWriteCompleted".equals(eventType)
                || "writeCompleted".equals(eventType)
                || "operationCompleted".equals(eventType)
                || "operationCancelled".equals(eventType)
                || "error".equals(eventType);
    }

    private static long lastSequenceForSession(String sessionId) {
        synchronized (JOURNAL_LOCK) {
            return valueOrZero(LAST_SEQUENCE_BY_SESSION.get(sessionId));
        }
    }

    private static GrantVerifier manifestGrantVerifier() {
        // Double-checked load: the volatile flag makes the fast path read manifestGrantVerifier
        // only after it has been published. A failed or empty configuration caches null and is not
        // retried until init resets the flag.
        if (manifestGrantVerifierLoaded) return manifestGrantVerifier;
        synchronized (GenericBleKernel.class) {
            if (!manifestGrantVerifierLoaded) {
                GrantVerifier verifier = null;
                Activity current = activity;
                if (current != null) {
                    try {
                        BaseBundle meta = current.getPackageManager().getApplicationInfo(
                                current.getPackageName(),
                                PackageManager.GET_META_DATA).metaData;
                        String primaryKeys = meta == null ? "" : meta.getString("com.cocos.game.GENERIC_BLE_ES256_PUBLIC_KEYS", "");
                        String fallbackKeys = meta == null ? "" : meta.getString("GenericBleGrantPublicKeys", "");
                        // The primary meta-data key wins when it is non-blank. The fallback key
                        // comes next, then keys bundled with the app.
                        String keys = primaryKeys.trim().isEmpty() ? fallbackKeys : primaryKeys;
                        if (keys.trim().isEmpty()) keys = bundledGrantPublicKeys(current);
                        if (!keys.trim().isEmpty()) {
                            verifier = new Es256GrantVerifier(new JSONObject(keys));
                        }
                    } catch (Exception exception) {
                        Log.e("GenericBleKernel", "event=grant_verifier.configuration_invalid", exception);
                    }
                }
                manifestGrantVerifier = verifier;
                manifestGrantVerifierLoaded = true;
            }
            return manifestGrantVerifier;
        }
    }

    private static int maxWriteBytes(GattConnection gattConnection) {
        // Write size is bounded by the connection MTU, with 512 as the upper bound.
        return DelayUtils.clampDelay(gattConnection.mtu, 512);
    }

    static JSONObject messageData(String message) {
        JSONObject data = new JSONObject();
        put(data, "message", message == null ? "" : message);
        return data;
    }

    public static void onBackground() {
        // Scanning always stops; an idle ready connection is kept open.
        postBle(() -> {
            stopScanLocked("appBackground", true, null);
            GattConnection current = connection;
            // A connection is kept in the background only when it is ready, not poisoned and fully
            // idle. Otherwise it is closed, and the close is flagged as an unknown outcome if an
            // operation was in flight.
            if (current != null && "ready".equals(current.state)
                    && !current.poisoned
                    && current.activeOperation == null && current.pendingOperations.isEmpty()) {
                Log.i("GenericBleKernel", "event=connection.background_retained sessionId=" + current.request.sessionId);
                return;
            }
            closeConnectionLocked("appBackground", true, current != null && current.activeOperation != null, null);
        });
    }

    static void onCharacteristicChanged(GattConnection gattConnection, BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!isCurrent(gattConnection) || gattConnection.gatt != gatt || !gattConnection.connected
                || characteristic == null) return;
        String handle = (String) gattConnection.characteristicHandles.get(characteristic);
        // The endpoint recorded at subscribe time takes precedence. Otherwise the handle is used,
        // and then the characteristic key.
        String endpointId = (String) gattConnection.pendingReads.get(characteristicKey(characteristic));
        if (endpointId == null) endpointId = handle == null ? characteristicKey(characteristic) : handle;
        JSONObject data = new JSONObject();
        put(data, "dataBase64", encodeBase64(value));
        put(data, "endpointHandle", handle == null ? "" : handle);
        put(data, "serviceUuid", canonicalUuid(characteristic.getService().getUuid()));
        put(data, "serviceInstanceId", characteristic.getService().getInstanceId());
        put(data, "characteristicUuid", canonicalUuid(characteristic.getUuid()));
        put(data, "characteristicInstanceId", characteristic.getInstanceId());
        emitEvent(gattConnection.request, "characteristicValue", gattConnection,
                null, endpointId, data, null, null, true, false);
    }

    static void onCharacteristicRead(GattConnection gattConnection, BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Operation type 4: characteristic read.
        Operation operation = currentOperation(gattConnection, gatt, 4, characteristic, null);
        if (operation == null) return;
        // The generation is bumped before finishing, so any timeout tied to this operation's old
        // generation sees a mismatch.
        gattConnection.generation++;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finishOperationFailure(gattConnection, operation, "characteristicReadFailed",
                    "特征读取失败", status, true, false);
            return;
        }
        JSONObject data = new JSONObject();
        put(data, "dataBase64", encodeBase64(value));
        put(data, "endpointHandle", operation.endpoint.handle);
        finishOperationSuccess(gattConnection, operation, data);
    }

    static void onCharacteristicWrite(GattConnection gattConnection, BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        // Operation type 7: characteristic write batch.
        Operation operation = currentOperation(gattConnection, gatt, 7, characteristic, null);
        if (operation == null) return;
        gattConnection.generation++;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finishOperationFailure(gattConnection, operation, "characteristicWriteFailed",
                    "特征写入失败", status, true, true);
            return;
        }
        // attempts indexes the write currently in flight. It is advanced only after that write's
        // result is recorded, so writes complete strictly in order.
        PendingWrite write = (PendingWrite) operation.writes.get(operation.attempts);
        JSONObject writeResult = new JSONObject();
        put(writeResult, "endpointHandle", write.endpoint.handle);
        put(writeResult, "writeMode", write.writeMode);
        // Without response, success only means the stack accepted the write, not that the peer
        // received it.
        put(writeResult, "completion", "withResponse".equals(write.writeMode)
                ? "acknowledged" : "submitted");
        put(writeResult, "byteCount", write.value.length);
        operation.results.put(writeResult);
        operation.attempts++;
        JSONObject progress = new JSONObject();
        put(progress, "completedWrites", operation.attempts);
        put(progress, "totalWrites", operation.writes.size());
        put(progress, "result", writeResult);
        long progressSequence = emitEvent(operation.request, "writeProgress", gattConnection,
                operation, write.chunkId, progress, null, null, true, false);
        updateOperationLedger(operation, "active", null, false, false, progressSequence);
        if (operation.attempts >= operation.writes.size()) {
            JSONObject data = new JSONObject();
            put(data, "writeCount", operation.writes.size());
            put(data, "byteCount", operation.payloadSize);
            put(data, "writeMode", write.writeMode);
            put(data, "completion", "withResponse".equals(write.writeMode)
                    ? "attAcknowledged" : "submittedAndPaced");
            put(data, "writeResults", operation.results);
            finishOperationSuccess(gattConnection, operation, data);
            return;
        }
        Runnable next = () -> submitFollowingWrite(gattConnection, operation);
        // The next write is paced by delayMs measured from when this write was sent. For example,
        // delayMs 20 with 15 ms elapsed waits 5 ms; if the delay has already passed, the write is
        // submitted inline.
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - write.lastWriteTime);
        long remaining = Math.max(0L, write.delayMs - elapsed);
        if (remaining > 0) postBleDelayed(next, boundedDelay(operation.request, remaining));
        else next.run();
    }

    static void onConnectionStateChange(GattConnection gattConnection, BluetoothGatt gatt,
                                        int status, int newState) {
        // A gatt that is being retired is routed only to its own cleanup, which runs once the
        // disconnect arrives; every other state change for it is dropped, so it cannot touch the
        // live connection.
        Runnable retiredCleanup = retiringGatts.get(gatt);
        if (retiredCleanup != null) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) retiredCleanup.run();
            return;
        }
        // Callbacks from a gatt that is no longer the current connection are answered by closing
        // that gatt, so stray handles do not stay open.
        if (!isCurrent(gattConnection) || gattConnection.gatt != gatt) {
            safeClose(gatt);
            return;
        }
        // A non-success status is treated as a disconnect even when newState says connected.
        // Pending operations fail before the event is sent, and unknownOutcome is set only when
        // one was in flight, because a write may already have reached the device.
        if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            gattConnection.stateSequence++;
            boolean unknownOutcome = gattConnection.activeOperation != null;
            failAllOperations(gattConnection, "gattDisconnected", "GATT 连接已断开", status,
                    unknownOutcome, false);
            JSONObject data = new JSONObject();
            put(data, "state", "disconnected");
            put(data, "previousState", gattConnection.state);
            emitEvent(gattConnection.request, "disconnected", gattConnection, null, null, data,
                    status == BluetoothGatt.GATT_SUCCESS ? "disconnected" : "gattConnectionFailed",
                    status, true, unknownOutcome);
            // The connection is cleared before safeClose, so later callbacks fail isCurrent and
            // are ignored.
            connection = null;
            gattConnection.gatt = null;
            safeClose(gatt);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gattConnection.stateSequence++;
            gattConnection.state = "connected";
            gattConnection.connected = true;
            JSONObject options = commandOptions(gattConnection.request.payload);
            String priorityName = options.optString("connectionPriority", "balanced");
            int priority = "high".equals(priorityName)
                    ? BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    : "lowPower".equals(priorityName)
                    ? BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
                    : BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
            boolean priorityAccepted = false;
            try {
                priorityAccepted = gatt.requestConnectionPriority(priority);
            } catch (RuntimeException ignored) {
                // Treated as not accepted.
            }
            gattConnection.disconnecting = priorityAccepted;
            // The requested MTU is clamped to 0..517, and 0 means none was asked for. Anything up
            // to 23 skips negotiation entirely.
            int requestedMtu = clampInteger(options.optInt("requestedMtu", 0), 0, 517);
            // 23 is the default ATT MTU.
            if (requestedMtu < 23 || requestedMtu == 23) {
                finishConnected(gattConnection);
                return;
            }
            boolean mtuRequested = false;
            try {
                mtuRequested = gatt.requestMtu(requestedMtu);
            } catch (RuntimeException ignored) {
                // The connection remains usable with the default ATT MTU.
            }
            // A rejected request still completes the connection at the current MTU. An mtuChanged
            // event with an error code is sent first, so the caller learns the request was
            // refused.
            if (!mtuRequested) {
                JSONObject mtuEvent = new JSONObject();
                put(mtuEvent, "requestedMtu", requestedMtu);
                put(mtuEvent, "mtu", gattConnection.mtu);
                emitEvent(gattConnection.request, "mtuChanged", gattConnection, null, null, mtuEvent,
                        "mtuRequestRejected", null, true, false);
                finishConnected(gattConnection);
                return;
            }
            gattConnection.state = "negotiatingMtu";
            // This sequence value is captured for the timeout below. Any later state change bumps
            // stateSequence, so a stale timeout finds a mismatch and does nothing instead of
            // forcing the MTU fallback.
            long negotiationSequence = ++gattConnection.stateSequence;
            // The timeout defaults to 4 s and is clamped to 1 s to 30 s; for example, 500 becomes
            // 1000.
            long mtuTimeoutMs = clampLong(options.optLong("mtuTimeoutMs", 4_000L), 1_000L, 30_000L);
            postBleDelayed(() -> {
                if (!isCurrent(gattConnection) || gattConnection.stateSequence != negotiationSequence
                        || !"negotiatingMtu".equals(gattConnection.state)) return;
                finishConnectedWithMtuFallback(gattConnection, requestedMtu);
            }, boundedDelay(gattConnection.request, mtuTimeoutMs));
        }
    }

    static void onDescriptorRead(GattConnection gattConnection, BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor, byte[] value, int status) {
        // Operation type 5: descriptor read.
        Operation operation = currentOperation(gattConnection, gatt, 5, null, descriptor);
        if (operation == null) return;
        gattConnection.generation++;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finishOperationFailure(gattConnection, operation, "descriptorReadFailed",
                    "描述符读取失败", status, true, false);
            return;
        }
        JSONObject data = new JSONObject();
        put(data, "dataBase64", encodeBase64(value));
        put(data, "endpointHandle", operation.endpoint.handle);
        finishOperationSuccess(gattConnection, operation, data);
    }

    static void onDescriptorWrite(GattConnection gattConnection, BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        // Operation types: 2 = subscribe, 3 = unsubscribe, 6 = descriptor write.
        Operation operation = gattConnection.activeOperation;
        if (!isCurrent(gattConnection) || gattConnection.gatt != gatt || operation == null
                || operation.descriptor != descriptor
                || (operation.operationType != 6
                && operation.operationType != 2
                && operation.operationType != 3)) return;
        gattConnection.generation++;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // On failure, notification is set back to its prior state: off after a failed
            // subscribe (type 2), on after a failed unsubscribe (type 3).
            if (operation.operationType == 2
                    || operation.operationType == 3) {
                BluetoothGattCharacteristic characteristic = operation.characteristic;
                if (characteristic != null) {
                    try {
                        gatt.setCharacteristicNotification(characteristic,
                                operation.operationType == 3);
                    } catch (RuntimeException ignored) {
                        // Best-effort rollback before the terminal failure.
                    }
                }
            }
            finishOperationFailure(gattConnection, operation,
                    "descriptorWriteFailed", "描述符写入失败", status, true, false);
            return;
        }
        if (operation.operationType == 2) {
            BluetoothGattCharacteristic characteristic = operation.characteristic;
            if (characteristic != null) {
                // Subscribing records the endpoint id, so that characteristicValue events report
                // the caller's endpoint rather than the raw key.
                gattConnection.pendingReads.put(characteristicKey(characteristic), operation.endpointId);
            }
        } else if (operation.operationType == 3 && operation.characteristic != null) {
            gattConnection.pendingReads.remove(characteristicKey(operation.characteristic));
        }
        JSONObject data = new JSONObject();
        if (operation.endpoint != null) put(data, "endpointHandle", operation.endpoint.handle);
        if (operation.operationType == 2
                || operation.operationType == 3) {
            put(data, "enabled", operation.operationType == 2);
            put(data, "mode", operation.subscriptionMode);
        }
        finishOperationSuccess(gattConnection, operation, data);
    }

    public static void onForeground() {
        postBle(() -> {
            // The pending request is cleared before the check, so a foreground event is reported
            // only once per settings visit.
            PendingSettings pending = pendingSettings;
            pendingSettings = null;
            if (pending == null) return;
            JSONObject data = new JSONObject();
            put(data, "target", pending.target);
            put(data, "conditionSatisfied",
                    "permission".equals(pending.target)
                            ? hasBlePermissions(activity) : isBluetoothPoweredOn(activity));
            emitEvent(pending.request, "settingsReturned", null, null, null, data,
                    null, null, true, false);
        });
    }

    static void onMtuChanged(GattConnection gattConnection, BluetoothGatt gatt, int mtu, int status) {
        // Only a callback during negotiatingMtu is accepted, so one that arrives after the timeout
        // fallback cannot finish the connection a second time.
        if (!isCurrent(gattConnection) || gattConnection.gatt != gatt
                || !"negotiatingMtu".equals(gattConnection.state)) return;
        gattConnection.stateSequence++;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A success below 23 is raised to 23. On failure the previous MTU is kept, and the
            // connection still finishes.
            gattConnection.mtu = Math.max(23, mtu);
        }
        JSONObject data = new JSONObject();
        put(data, "requestedMtu", commandOptions(gattConnection.request.payload).optInt("requestedMtu", 0));
        put(data, "mtu", gattConnection.mtu);
        put(data, "maxWriteBytes", maxWriteBytes(gattConnection));
        emitEvent(gattConnection.request, "mtuChanged", gattConnection, null, null, data,
                status == BluetoothGatt.GATT_SUCCESS ? null : "mtuNegotiationFailed", status, true, false);
        finishConnected(gattConnection);
    }

    public static boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Only request code 9312 belongs to this kernel. Other codes return false so the caller
        // can route them elsewhere.
        if (requestCode != 9312) return false;
        postBle(() -> {
            PendingAccess pending = pendingAccess;
            pendingAccess = null;
            if (pending == null) return;
            // Permissions are re-read instead of trusting grantResults, and the pending request is
            // consumed so that only one result is emitted.
            boolean granted = hasBlePermissions(activity);
            JSONObject data = adapterStateJson();
            put(data, "granted", granted);
            emitEvent(pending.request, "accessResult", null, null, null, data,
                    granted ? null : permissionDeniedCode(activity), null, true, false);
        });
        return true;
    }
}
