package com.cocos.game.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.Keep;

import cn.yjtech.pdisland.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class GenericBleKernel {

    public static final int API_VERSION = 2;
    public static final int PERMISSION_REQUEST_CODE = 9312;

    private static final String TAG = "GenericBleKernel";
    private static final String KERNEL_VERSION = "2.1.0";

    public static final String ACTION_GET_CAPABILITIES = "device.ble.getCapabilities.v2";
    public static final String ACTION_GET_ADAPTER_STATE = "device.ble.getAdapterState.v2";
    public static final String ACTION_REQUEST_ACCESS = "device.ble.requestAccess.v2";
    public static final String ACTION_OPEN_SETTINGS = "device.ble.openSettings.v2";
    public static final String ACTION_START_SCAN = "device.ble.startScan.v2";
    public static final String ACTION_STOP_SCAN = "device.ble.stopScan.v2";
    public static final String ACTION_CONNECT = "device.ble.connect.v2";
    public static final String ACTION_DISCOVER_GATT = "device.ble.discoverGatt.v2";
    public static final String ACTION_SUBSCRIBE = "device.ble.subscribe.v2";
    public static final String ACTION_UNSUBSCRIBE = "device.ble.unsubscribe.v2";
    public static final String ACTION_READ_CHARACTERISTIC = "device.ble.readCharacteristic.v2";
    public static final String ACTION_READ_DESCRIPTOR = "device.ble.readDescriptor.v2";
    public static final String ACTION_WRITE_DESCRIPTOR = "device.ble.writeDescriptor.v2";
    public static final String ACTION_WRITE_BATCH = "device.ble.writeBatch.v2";
    public static final String ACTION_CANCEL_OPERATION = "device.ble.cancelOperation.v2";
    public static final String ACTION_DISCONNECT = "device.ble.disconnect.v2";
    public static final String ACTION_POLL_EVENTS = "device.ble.pollEvents.v2";
    public static final String ACTION_ACK_EVENTS = "device.ble.ackEvents.v2";

    private static final String META_GRANT_PUBLIC_KEYS =
            "com.cocos.game.GENERIC_BLE_ES256_PUBLIC_KEYS";
    private static final String META_GRANT_PUBLIC_KEYS_COMPAT = "GenericBleGrantPublicKeys";

    private static final Set<String> ACTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ACTION_GET_CAPABILITIES,
            ACTION_GET_ADAPTER_STATE,
            ACTION_REQUEST_ACCESS,
            ACTION_OPEN_SETTINGS,
            ACTION_START_SCAN,
            ACTION_STOP_SCAN,
            ACTION_CONNECT,
            ACTION_DISCOVER_GATT,
            ACTION_SUBSCRIBE,
            ACTION_UNSUBSCRIBE,
            ACTION_READ_CHARACTERISTIC,
            ACTION_READ_DESCRIPTOR,
            ACTION_WRITE_DESCRIPTOR,
            ACTION_WRITE_BATCH,
            ACTION_CANCEL_OPERATION,
            ACTION_DISCONNECT,
            ACTION_POLL_EVENTS,
            ACTION_ACK_EVENTS
    )));

    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String CALLBACK_NAME = "__genericBleNativeCallback";

    private static final long MAX_SAFE_JSON_INTEGER = 9_007_199_254_740_991L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object THREAD_LOCK = new Object();
    private static final Object COMMAND_LOCK = new Object();
    private static final LinkedHashMap<String, CachedCommand> COMMAND_CACHE =
            new LinkedHashMap<String, CachedCommand>(2049, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CachedCommand> eldest) {
                    return size() > MAX_COMMAND_CACHE;
                }
            };
    private static final Object JOURNAL_LOCK = new Object();
    private static final ArrayDeque<JournalEntry> JOURNAL = new ArrayDeque<>();
    private static final Map<String, Long> ACKED_THROUGH = new HashMap<>();
    private static final Map<String, Long> DROPPED_THROUGH = new HashMap<>();
    private static final Map<String, Long> LAST_SEQUENCE_BY_SESSION = new HashMap<>();
    private static final AtomicLong EVENT_SEQUENCE = new AtomicLong();
    private static final Map<String, Long> DROPPED_ADVERTISEMENT_COUNT = new HashMap<>();
    private static final Map<String, Long> DROPPED_CRITICAL_EVENT_COUNT = new HashMap<>();
    private static final LinkedHashMap<String, OperationLedgerEntry> OPERATION_LEDGER =
            new LinkedHashMap<String, OperationLedgerEntry>(4097, 0.75f, true);
    private static String activeSessionId = "";
    // Gatt instances being retired, keyed by identity.
    private static final Map<BluetoothGatt, Runnable> retiringGatts = new IdentityHashMap<>();
    private static final Map<BluetoothGatt, String> retiringDevices = new IdentityHashMap<>();

    private static final String MAXIMUM_TRANSPORT_TIER = "rgb104-fast";

    private static final long DEFAULT_CONNECT_TIMEOUT_MS = 15_000L;
    private static final long MAX_CONNECT_TIMEOUT_MS = 60_000L;
    private static final long DEFAULT_MTU_TIMEOUT_MS = 4_000L;
    private static final long DEFAULT_ATT_TIMEOUT_MS = 5_000L;
    private static final long MAX_ATT_TIMEOUT_MS = 30_000L;
    private static final long DEFAULT_SCAN_DURATION_MS = 12_000L;
    private static final long MAX_SCAN_DURATION_MS = 120_000L;

    private static final int MAX_SCAN_FILTERS = 32;

    private static final int MAX_SCAN_TRACKED_DEVICES = 512;

    private static final int MAX_COMMAND_CACHE = 2_048;
    private static final int MAX_OPERATION_IDS = 4_096;
    private static final int MAX_JOURNAL_EVENTS = 2_048;

    private static final int MAX_JOURNAL_BYTES = 4 * 1024 * 1024;
    private static final int MAX_POLL_EVENTS = 256;
    private static final int MAX_WRITE_ITEMS = 512;
    private static final int MAX_QUEUE_OPERATIONS = 256;
    private static final int MAX_QUEUE_BYTES = 1_048_576;
    private static final int MAX_BASE64_VALUE_BYTES = 1_048_576;

    private static final int MAX_ATTRIBUTE_VALUE_BYTES = 512;

    private static final long MAX_SYNCHRONOUS_OPERATION_DISPATCH_MS = 5_000L;

    private static final int MAX_DISCOVERED_SERVICES = 128;

    private static final int MAX_DISCOVERED_CHARACTERISTICS = 1_024;

    private static final int MAX_DISCOVERED_DESCRIPTORS = 2_048;

    private static final int RGB104_CONTRACT_VERSION = 1;

    private static final int RGB104_MINIMUM_BATCH_WRITES = 9;

    private static final int RGB104_MINIMUM_WRITE_BYTES = 509;

    private static final String PROCESS_NONCE = Long.toString(System.currentTimeMillis(), 36);

    private static final int MAX_GRANT_BYTES = 65_536;

    private static final int MAX_GRANT_ENDPOINTS = 512;

    private static final int MAX_GRANT_CLOCK_SKEW_MS = 300_000;

    private static volatile Activity activity;
    private static volatile GrantVerifier configuredGrantVerifier;
    private static volatile GrantVerifier manifestGrantVerifier;
    private static volatile boolean manifestGrantVerifierLoaded;
    private static HandlerThread bleThread;
    private static Handler bleHandler;
    private static BluetoothAdapter adapter;
    private static BroadcastReceiver adapterStateReceiver;

    private static PendingAccess pendingAccess;

    private static PendingSettings pendingSettings;

    private static long scanGeneration;
    static ScanSession scanSession;
    private static long connectionGeneration;
    private static GattConnection connection;
    private static int journalBytes;

    private GenericBleKernel() {
    }

    static final class ScanSession {
        final Command request;
        final long generation;
        final BluetoothLeScanner scanner;
        final ScanCallback scanCallback;
        final Runnable timeoutTask;
        final long dedupeWindowMs;
        final LinkedHashMap devices = new LinkedHashMap<>();

        ScanSession(
                Command request,
                long generation,
                BluetoothLeScanner scanner,
                long timeoutMs,
                long dedupeWindowMs) {
            this.request = request;
            this.generation = generation;
            this.scanner = scanner;
            this.dedupeWindowMs = dedupeWindowMs;
            this.scanCallback = new ScanCallbackRelay(this, request);
            this.timeoutTask = () -> {
                if (scanSession == ScanSession.this) stopScanLocked("timeout", true, null);
            };
        }
    }

    public interface GrantVerifier {
        JSONObject verify(JSONObject grantProbe) throws Exception;
    }

    private static final class CachedCommand {
        final String fingerprint;
        final String response;

        CachedCommand(String fingerprint, String response) {
            this.fingerprint = fingerprint;
            this.response = response;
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
        String resultJson = "{}";
        String errorCode;
        boolean outcomeUncertain;
        boolean finished;
        long timestamp;

        OperationLedgerEntry(String sessionId, String operationId, String action) {
            this.sessionId = sessionId;
            this.operationId = operationId;
            this.action = action;
        }

        JSONObject resultObject() {
            try {
                return new JSONObject(resultJson);
            } catch (JSONException ignored) {
                return new JSONObject();
            }
        }

        void update(
                String status,
                String errorCode,
                boolean outcomeUncertain,
                boolean finished,
                long timestamp) {
            this.status = status;
            this.errorCode = errorCode;
            this.outcomeUncertain = outcomeUncertain;
            this.finished = finished;
            if (timestamp > 0L) {
                this.timestamp = timestamp;
            }
        }
    }

    private static final class JournalEntry {
        final String sessionId;
        final long sequence;
        final String eventJson;
        final int byteCount;
        final boolean droppable;
        final String coalesceKey;

        JournalEntry(
                String sessionId,
                long sequence,
                String eventJson,
                boolean droppable,
                String coalesceKey) {
            this.sessionId = sessionId;
            this.sequence = sequence;
            this.eventJson = eventJson;
            this.byteCount = eventJson.getBytes(StandardCharsets.UTF_8).length;
            this.droppable = droppable;
            this.coalesceKey = coalesceKey;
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

    private static JSONObject ackEvents(Command command) {
        // Assumes "throughSequence" is present and numeric; the value is read without a default,
        // so the payload must already be validated before this runs.
        long through = ((Number) command.payload.opt("throughSequence")).longValue();
        int removed = 0;
        long acknowledged;
        synchronized (JOURNAL_LOCK) {
            acknowledged = Math.max(valueOrZero(ACKED_THROUGH.get(command.sessionId)), through);
            ACKED_THROUGH.put(command.sessionId, acknowledged);
            Iterator<JournalEntry> iterator = JOURNAL.iterator();
            while (iterator.hasNext()) {
                JournalEntry entry = iterator.next();
                // Only this session's entries at or below the acknowledged sequence are removed;
                // other sessions' entries stay queued whatever their numbers.
                if (!command.sessionId.equals(entry.sessionId)
                        || entry.sequence > acknowledged) {
                    continue;
                }
                // Clamped at zero so the running byte total cannot go negative even if it drifted
                // from the sum of the queued entries.
                journalBytes = Math.max(0, journalBytes - entry.byteCount);
                iterator.remove();
                removed++;
            }
        }
        JSONObject result = new JSONObject();
        put(result, "ackedThroughSequence", acknowledged);
        put(result, "removedCount", removed);
        return result;
    }

    /**
     * Makes the request's session the owner of the kernel. A first caller, or the same session
     * again, is accepted with no side effects.
     */
    private static void activateSession(Command request, boolean cancelRequest) throws BleException {
        if (activeSessionId.isEmpty()) {
            activeSessionId = request.sessionId;
            return;
        }
        if (activeSessionId.equals(request.sessionId)) return;
        // Another session may take over only when nothing is scanning or connected, unless this is
        // a cancel request, which may always take over.
        if (!cancelRequest
                && (scanSession != null || connection != null)) {
            throw new BleException(
                    "sessionBusy",
                    "另一个 BLE session 正在使用内核",
                    true);
        }
        String previousSessionId = activeSessionId;
        // The old session's scan and connection are torn down before the id switches, so no later
        // event from them can be attributed to the new session.
        stopScanLocked("sessionSuperseded", true, null);
        closeConnectionLocked("sessionSuperseded", true, false, null);
        // Pending access and settings requests belong to the old session and are dropped rather
        // than answered under the new one.
        pendingAccess = null;
        pendingSettings = null;
        activeSessionId = request.sessionId;
        JSONObject metadata = new JSONObject();
        put(metadata, "previousSessionId", previousSessionId);
        emitEvent(
                request,
                "sessionActivated",
                null,
                null,
                null,
                metadata,
                null,
                null,
                true,
                false);
    }

    /**
     * adapterStateJson: the state is reported by precedence: unsupported first, then unauthorized,
     * then poweredOff. A device that lacks permission reports "unauthorized" even when the radio
     * is off.
     */
    private static JSONObject adapterStateJson() {
        Activity current = activity;
        BluetoothAdapter bluetoothAdapter = getAdapter(current);
        JSONObject stateJson = new JSONObject();
        // Support needs a live activity, the BLE feature and an adapter; with no activity attached
        // the whole state reads as unsupported.
        boolean supported = current != null && hasBleFeature(current) && bluetoothAdapter != null;
        boolean poweredOn = safeAdapterEnabled(bluetoothAdapter);
        boolean permissionGranted = hasBlePermissions(current);
        put(stateJson, "supported", supported);
        put(stateJson, "poweredOn", poweredOn);
        put(stateJson, "access", permissionGranted ? "granted" : "notGranted");
        String adapterState;
        if (!supported) {
            adapterState = "unsupported";
        } else if (!permissionGranted) {
            adapterState = "unauthorized";
        } else if (!poweredOn) {
            adapterState = "poweredOff";
        } else {
            adapterState = "poweredOn";
        }
        put(stateJson, "adapterState", adapterState);
        put(stateJson, "permission", permissionState(current));
        put(stateJson, "apiLevel", Build.VERSION.SDK_INT);
        return stateJson;
    }

    /**
     * appendJournal: records the last sequence per session before any eviction, so that number can
     * be ahead of what is still queued.
     */
    private static void appendJournal(
            String sessionId,
            long sequence,
            String eventJson,
            boolean droppable,
            String coalesceKey) {
        JournalEntry entry = new JournalEntry(
                sessionId,
                sequence,
                eventJson,
                droppable,
                coalesceKey);
        synchronized (JOURNAL_LOCK) {
            LAST_SEQUENCE_BY_SESSION.put(sessionId, sequence);
            // A droppable event replaces the queued one with the same key.
            if (droppable && coalesceKey != null) {
                Iterator<JournalEntry> iterator = JOURNAL.iterator();
                while (iterator.hasNext()) {
                    JournalEntry current = iterator.next();
                    if (coalesceKey.equals(current.coalesceKey)) {
                        iterator.remove();
                        journalBytes = Math.max(0, journalBytes - current.byteCount);
                        // A coalesced entry counts as a drop, so the drop counters include
                        // replaced events as well as evicted ones.
                        recordJournalDrop(current);
                        break;
                    }
                }
            }
            JOURNAL.add(entry);
            journalBytes += entry.byteCount;
            // Over budget: evict the first droppable entry, else the oldest one.
            while (JOURNAL.size() > MAX_JOURNAL_EVENTS
                    || journalBytes > MAX_JOURNAL_BYTES) {
                JournalEntry oldest = null;
                Iterator<JournalEntry> iterator = JOURNAL.iterator();
                while (iterator.hasNext()) {
                    JournalEntry current = iterator.next();
                    if (current.droppable) {
                        oldest = current;
                        iterator.remove();
                        break;
                    }
                }
                if (oldest == null) {
                    oldest = JOURNAL.poll();
                }
                // Guard for an empty journal, so the loop cannot spin when the budget is still
                // exceeded.
                if (oldest == null) {
                    break;
                }
                journalBytes = Math.max(0, journalBytes - oldest.byteCount);
                recordJournalDrop(oldest);
            }
        }
    }

    /**
     * armAttTimeout: each arm bumps the connection generation, so only the newest timer for the
     * still-active operation can fire. Completing or canceling an operation also changes the
     * generation or the active operation and so disarms it.
     */
    private static void armAttTimeout(GattConnection gattConnection, Operation operation) {
        long token = ++gattConnection.generation;
        // Clamped to between 500 ms and 30 s; the default is 5 s.
        long timeout = clampLong(operation.request.payload.optLong("timeoutMs", DEFAULT_ATT_TIMEOUT_MS), 500L, MAX_ATT_TIMEOUT_MS);
        postBleDelayed(() -> {
            if (!isCurrent(gattConnection) || gattConnection.activeOperation != operation || gattConnection.generation != token) return;
            // A timed-out ATT operation leaves the connection poisoned, not retried, because the
            // operation's effect on the peer is unknown.
            poisonConnection(gattConnection, "attTimeout", "ATT 超时后连接已进入不可信状态", null, true);
        }, boundedDelay(operation.request, timeout));
    }

    /**
     * boundedDelay: the delay is capped by the time left before the command's deadline and is at
     * least 1 ms. For example, a 5000 ms timeout with 1200 ms left gives 1200; a deadline already
     * past gives 1.
     */
    private static long boundedDelay(Command request, long milliseconds) {
        return Math.max(1L, Math.min(milliseconds, Math.max(1L, request.deadlineAt - System.currentTimeMillis())));
    }

    /**
     * buildGattDatabase: the caps are 128 services, 1024 characteristics and 2048 descriptors. The
     * characteristic and descriptor caps are counted across the whole database, not per parent.
     * Hitting any cap sets "truncated".
     */
    private static JSONObject buildGattDatabase(GattConnection gattConnection) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray services = new JSONArray();
        BluetoothGatt gatt = gattConnection.gatt;
        // The GATT cache is refreshed before getServices is read, so handles are assigned from the
        // current discovery.
        gattConnection.refreshGattCache();
        int characteristicCount = 0;
        int descriptorCount = 0;
        boolean truncated = false;
        List<BluetoothGattService> discoveredServices = gatt.getServices();
        for (int serviceIndex = 0; serviceIndex < discoveredServices.size(); serviceIndex++) {
            if (serviceIndex >= MAX_DISCOVERED_SERVICES) {
                truncated = true;
                break;
            }
            BluetoothGattService service = discoveredServices.get(serviceIndex);
            JSONObject serviceJson = new JSONObject();
            serviceJson.put(
                    "handle",
                    gattConnection.serviceHandle(service));
            serviceJson.put("uuid", canonicalUuid(service.getUuid()));
            serviceJson.put("instanceId", service.getInstanceId());
            serviceJson.put("primary", service.getType()
                    == BluetoothGattService.SERVICE_TYPE_PRIMARY);

            JSONArray characteristics = new JSONArray();
            List<BluetoothGattCharacteristic> nativeCharacteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : nativeCharacteristics) {
                if (characteristicCount >= MAX_DISCOVERED_CHARACTERISTICS) {
                    truncated = true;
                    break;
                }
                characteristicCount++;
                JSONObject characteristicJson = new JSONObject();
                characteristicJson.put(
                        "handle",
                        gattConnection.characteristicHandle(characteristic));
                characteristicJson.put("uuid", canonicalUuid(characteristic.getUuid()));
                characteristicJson.put("instanceId", characteristic.getInstanceId());
                int nativeProperties = characteristic.getProperties();
                JSONObject properties = new JSONObject();
                properties.put("read", (nativeProperties & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
                properties.put("writeWithResponse", (nativeProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0);
                properties.put("writeWithoutResponse", (nativeProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0);
                properties.put("notify", (nativeProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);
                properties.put("indicate", (nativeProperties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0);
                characteristicJson.put("properties", properties);
                characteristicJson.put("nativeProperties", nativeProperties);
                characteristicJson.put("permissions", characteristic.getPermissions());
                // A write limit is reported only for a write type the characteristic declares; any
                // other write type reports 0.
                characteristicJson.put("maxWriteWithResponse",
                        (nativeProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                                ? maxWriteBytes(gattConnection) : 0);
                characteristicJson.put("maxWriteWithoutResponse",
                        (nativeProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                                ? maxWriteBytes(gattConnection) : 0);

                JSONArray descriptors = new JSONArray();
                List<BluetoothGattDescriptor> nativeDescriptors = characteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : nativeDescriptors) {
                    if (descriptorCount >= MAX_DISCOVERED_DESCRIPTORS) {
                        truncated = true;
                        break;
                    }
                    descriptorCount++;
                    JSONObject descriptorJson = new JSONObject();
                    descriptorJson.put(
                            "handle",
                            gattConnection.descriptorHandle(descriptor));
                    descriptorJson.put("uuid", canonicalUuid(descriptor.getUuid()));
                    descriptorJson.put("permissions", descriptor.getPermissions());
                    descriptors.put(descriptorJson);
                }
                characteristicJson.put("descriptors", descriptors);
                characteristics.put(characteristicJson);
            }
            serviceJson.put("characteristics", characteristics);
            services.put(serviceJson);
        }
        result.put("connectionId", gattConnection.connectionId);
        result.put("mtu", gattConnection.mtu);
        result.put("services", services);
        // This is the full discovered count, so it can be larger than the number of services
        // listed when "truncated" is true.
        result.put("serviceCount", discoveredServices.size());
        result.put("characteristicCount", characteristicCount);
        result.put("descriptorCount", descriptorCount);
        result.put("truncated", truncated);
        return result;
    }

    /**
     * bundledGrantPublicKeys: reads the raw key resource and rejects it once more than 64 KiB
     * (65536 bytes) have been read, before the excess is buffered.
     */
    private static String bundledGrantPublicKeys(Activity currentActivity) throws Exception {
        try (InputStream inputStream = currentActivity.getResources().openRawResource(R.raw.generic_ble_public_keys);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int totalBytes = 0;
            for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
                totalBytes += read;
                if (totalBytes > MAX_GRANT_BYTES) {
                    throw new IllegalArgumentException("BLE public-key resource too large");
                }
                outputStream.write(buffer, 0, read);
            }
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * cancelOperation: a request from a session that is not current returns silently. A
     * connectionId that does not match is rejected as stale, so a cancel cannot reach a later
     * connection.
     */
    private static void cancelOperation(Command command) throws BleException {
        if (!requireCurrentSession(command)) return;
        GattConnection target = requireConnection(command);
        if (!target.connectionId.equals(requiredId(command.payload, "connectionId"))) throw new BleException("staleConnection", "connectionId 已失效", false);
        String operationId = requiredId(command.payload, "operationId");
        Operation active = target.activeOperation;
        // The in-flight operation cannot be withdrawn once submitted, so it is marked canceled
        // with its outcome uncertain and the connection is poisoned.
        if (active != null && active.operationId.equals(operationId)) {
            target.activeOperation = null;
            // Bumping the generation disarms the pending ATT timeout for this operation, so the
            // timer does not poison the connection a second time.
            target.generation++;
            // The operation's payload size is released from the queued-bytes budget, clamped at
            // zero.
            target.attempts = Math.max(0, target.attempts - active.payloadSize);
            updateOperationLedger(active, "canceled", "operationCanceled", true, true,
                    emitEvent(active.request, "operationCancelled", target, active, active.endpointId, null, "operationCanceled", null, true, true));
            poisonConnection(target, "activeOperationCanceled", "Android 无法安全取消已提交的 ATT 操作", null, true);
            return;
        }
        // A queued operation never reached the peer, so removing it is definite: outcomeUncertain
        // is false and the connection stays usable.
        Iterator<Operation> pending = target.pendingOperations.iterator();
        while (pending.hasNext()) {
            Operation queued = pending.next();
            if (!queued.operationId.equals(operationId)) continue;
            pending.remove();
            target.attempts = Math.max(0, target.attempts - queued.payloadSize);
            updateOperationLedger(queued, "canceled", "operationCanceled", false, true,
                    emitEvent(queued.request, "operationCancelled", target, queued, queued.endpointId, null, "operationCanceled", null, true, false));
            return;
        }
        // Neither active nor queued: the ledger entry for this session is reported, if there is
        // one, so the caller can see whether the operation already finished.
        JSONObject result = new JSONObject();
        OperationLedgerEntry entry = OPERATION_LEDGER.get(operationLedgerKey(command.sessionId, operationId));
        put(result, "found", entry != null);
        if (entry != null) put(result, "state", entry.status);
        put(result, "operationId", operationId);
        emitEvent(command, "operationCancelResult", target, null, null, result, null, null, true, false);
    }

}
