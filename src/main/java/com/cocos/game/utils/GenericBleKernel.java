package com.cocos.game.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Keep;

import cn.yjtech.pdisland.R;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Dispatches versioned BLE commands received as single JSON strings and owns
 * the GATT connection state.
 */
@Keep
public final class GenericBleKernel {

    /**
     * Every request must carry apiVersion equal to this value, because Command.parse rejects
     * anything else, and every response, event and eventsAvailable notice echoes it back.
     */
    public static final int API_VERSION = 2;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code and returns false, so the host activity can route those results
     * elsewhere.
     */
    public static final int PERMISSION_REQUEST_CODE = 9312;

    private static final String TAG = "GenericBleKernel";
    /**
     * Reported as kernelVersion in capabilities. BleGrant.fromClaims compares a grant's
     * minimumKernelVersion against the same literal value, so both must be changed together.
     */
    private static final String KERNEL_VERSION = "2.1.0";

    /**
     * Action names accepted in the request's action field. Each is also a member of ACTIONS, and
     * signed grants list the ones they allow.
     */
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

    /**
     * Application meta-data keys read by manifestGrantVerifier; the first key is used when it is
     * non-blank, and the compat key is consulted only when the first is blank.
     */
    private static final String META_GRANT_PUBLIC_KEYS =
            "com.cocos.game.GENERIC_BLE_ES256_PUBLIC_KEYS";
    private static final String META_GRANT_PUBLIC_KEYS_COMPAT = "GenericBleGrantPublicKeys";

    /**
     * Whitelist checked by Command.parse and by BleGrant.fromClaims. The legacy default grant
     * copies the whole set, so any action added here is allowed at once for unsigned bundle
     * profiles.
     */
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

    /**
     * Standard Client Characteristic Configuration Descriptor UUID (0x2902); subscribe and
     * unsubscribe write it to enable or disable notifications and indications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Name of the global script function that receives the eventsAvailable notice; emitEvent
     * writes the same name as a literal in the script it evaluates.
     */
    private static final String CALLBACK_NAME = "__genericBleNativeCallback";

    /**
     * Equals 2^53 - 1, the largest integer a script-side number holds exactly; grant revisions,
     * nbf and expiresAt are range-checked against this same value.
     */
    private static final long MAX_SAFE_JSON_INTEGER = 9_007_199_254_740_991L;

    /**
     * Handler for the UI thread. Permission requests, settings intents and receiver registration
     * are posted here because they call into the Activity.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Guards the lazy creation of the BLE HandlerThread in ensureBleHandler.
     */
    private static final Object THREAD_LOCK = new Object();
    /**
     * Guards COMMAND_CACHE. dispatch takes it twice, before and after running a command, and never
     * holds it while the command itself executes.
     */
    private static final Object COMMAND_LOCK = new Object();
    // Access-ordered response cache keyed by "sessionId|requestId"; keeps the newest 2048 entries.
    private static final LinkedHashMap<String, CachedCommand> COMMAND_CACHE =
            new LinkedHashMap<String, CachedCommand>(2049, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CachedCommand> eldest) {
                    // With access order enabled, a cache hit moves an entry to the young end, so
                    // the entry evicted on the 2049th insert is the least recently used one.
                    return size() > MAX_COMMAND_CACHE;
                }
            };
    /**
     * Guards JOURNAL, journalBytes and the per-session maps below (acknowledged, dropped and last
     * sequence, and both drop counts).
     */
    private static final Object JOURNAL_LOCK = new Object();
    /**
     * Events of all sessions in sequence order. An entry leaves only through ackEvents, through
     * coalescing of a newer advertisement, or through budget eviction in appendJournal.
     */
    private static final ArrayDeque<JournalEntry> JOURNAL = new ArrayDeque<>();
    /**
     * Highest sequence each session has acknowledged. It never moves back, because ackEvents
     * stores the maximum of the old and the new value.
     */
    private static final Map<String, Long> ACKED_THROUGH = new HashMap<>();
    /**
     * Highest sequence each session has lost to coalescing or eviction; pollEvents reports hasGap
     * when the caller's afterSequence is below it.
     */
    private static final Map<String, Long> DROPPED_THROUGH = new HashMap<>();
    /**
     * Sequence of the newest event appended for each session; dispatch rejects an ackEvents
     * throughSequence above it with invalidAckRange.
     */
    private static final Map<String, Long> LAST_SEQUENCE_BY_SESSION = new HashMap<>();
    /**
     * Process-wide event counter. The first event gets 1, so a returned sequence of 0 can mean
     * that no event was recorded.
     */
    private static final AtomicLong EVENT_SEQUENCE = new AtomicLong();
    /**
     * Per-session counts of journal losses, split into droppable scan entries and all other
     * events, reported by pollEvents.
     */
    private static final Map<String, Long> DROPPED_ADVERTISEMENT_COUNT = new HashMap<>();
    private static final Map<String, Long> DROPPED_CRITICAL_EVENT_COUNT = new HashMap<>();
    // Access-ordered so that the least recently used entries can be trimmed first.
    private static final LinkedHashMap<String, OperationLedgerEntry> OPERATION_LEDGER =
            new LinkedHashMap<String, OperationLedgerEntry>(4097, 0.75f, true);
    /**
     * Session that owns the kernel; an empty value means none. activateSession lets the first
     * requesting session claim it, and release resets it to empty.
     */
    private static String activeSessionId = "";
    // Gatt instances being retired, keyed by identity.
    private static final Map<BluetoothGatt, Runnable> retiringGatts = new IdentityHashMap<>();
    /**
     * Device address of each GATT being retired; connect refuses a new connection to an address
     * that is still listed here.
     */
    private static final Map<BluetoothGatt, String> retiringDevices = new IdentityHashMap<>();

    /**
     * Highest transport tier this kernel claims. fromClaims rejects grants whose
     * minimumTransportTier ranks above this value in transportTierRank.
     */
    private static final String MAXIMUM_TRANSPORT_TIER = "rgb104-fast";

    /**
     * Connect timeout default and ceiling. connect clamps the requested value to 1000..60000 ms,
     * and boundedDelay further caps it at the time left before the request deadline.
     */
    private static final long DEFAULT_CONNECT_TIMEOUT_MS = 15_000L;
    private static final long MAX_CONNECT_TIMEOUT_MS = 60_000L;
    /**
     * Used when the connect options omit mtuTimeoutMs; the requested value is clamped to
     * 1000..30000 ms.
     */
    private static final long DEFAULT_MTU_TIMEOUT_MS = 4_000L;
    /**
     * Per-step ATT timeout default and ceiling; armAttTimeout clamps the operation's timeoutMs to
     * 500..30000 ms.
     */
    private static final long DEFAULT_ATT_TIMEOUT_MS = 5_000L;
    private static final long MAX_ATT_TIMEOUT_MS = 30_000L;
    /**
     * Scan duration default and ceiling. startScan clamps durationMs to 1000..120000 ms, and
     * capabilities advertises the ceiling as maxScanDurationMs.
     */
    private static final long DEFAULT_SCAN_DURATION_MS = 12_000L;
    private static final long MAX_SCAN_DURATION_MS = 120_000L;

    /**
     * Upper bound on serviceUuids plus structured filters in one startScan; a total of 33 fails
     * with tooManyScanFilters before any filter is parsed.
     */
    private static final int MAX_SCAN_FILTERS = 32;

    /**
     * Size of the per-scan dedupe table; when it is full, handleScanResult evicts the device
     * tracked first in order to admit a new address.
     */
    private static final int MAX_SCAN_TRACKED_DEVICES = 512;

    /**
     * Capacity of COMMAND_CACHE.
     */
    private static final int MAX_COMMAND_CACHE = 2_048;
    /**
     * Capacity of OPERATION_LEDGER. trimOperationLedger frees space only from finished entries of
     * other sessions, so entries of the active session can fill it and cause operationLedgerFull.
     */
    private static final int MAX_OPERATION_IDS = 4_096;
    /**
     * Journal budget of at most 2048 events and 4 MiB of UTF-8 event JSON; appendJournal evicts
     * until both limits hold.
     */
    private static final int MAX_JOURNAL_EVENTS = 2_048;

    private static final int MAX_JOURNAL_BYTES = 4 * 1024 * 1024;
    /**
     * Upper bound on events returned by one pollEvents; the requested count is clamped to 1..256
     * with a default of 100.
     */
    private static final int MAX_POLL_EVENTS = 256;
    /**
     * writeBatch accepts between 1 and 512 write items.
     */
    private static final int MAX_WRITE_ITEMS = 512;
    /**
     * Per-connection queue bounds, which count the active operation as well. enqueueAttOperation
     * checks them before adding.
     */
    private static final int MAX_QUEUE_OPERATIONS = 256;
    private static final int MAX_QUEUE_BYTES = 1_048_576;
    private static final int MAX_BASE64_VALUE_BYTES = 1_048_576;

    /**
     * Largest value for a single characteristic write or descriptor write; maxWriteBytes also
     * passes it as the cap next to the MTU.
     */
    private static final int MAX_ATTRIBUTE_VALUE_BYTES = 512;

    /**
     * Longest time dispatch blocks a non-BLE caller thread while waiting for the BLE thread to
     * enqueue an ATT operation.
     */
    private static final long MAX_SYNCHRONOUS_OPERATION_DISPATCH_MS = 5_000L;

    /**
     * GATT graph limits. buildGattDatabase marks the result truncated when any of them is reached,
     * and onServicesDiscovered then fails the discovery instead of returning a partial graph.
     */
    private static final int MAX_DISCOVERED_SERVICES = 128;

    private static final int MAX_DISCOVERED_CHARACTERISTICS = 1_024;

    private static final int MAX_DISCOVERED_DESCRIPTORS = 2_048;

    /**
     * Values reported under rgb104Certification in capabilitiesJson.
     */
    private static final int RGB104_CONTRACT_VERSION = 1;

    private static final int RGB104_MINIMUM_BATCH_WRITES = 9;

    private static final int RGB104_MINIMUM_WRITE_BYTES = 509;

    // Distinguishes event ids of this process from those of earlier runs.
    private static final String PROCESS_NONCE = Long.toString(System.currentTimeMillis(), 36);

    /**
     * Maximum size of the bundled public-key resource read by bundledGrantPublicKeys.
     */
    private static final int MAX_GRANT_BYTES = 65_536;

    /**
     * Same limit as the endpoint count check in fromClaims.
     */
    private static final int MAX_GRANT_ENDPOINTS = 512;

    /**
     * Equals the five-minute skew written literally in fromClaims and checkAction.
     */
    private static final int MAX_GRANT_CLOCK_SKEW_MS = 300_000;

    /**
     * Host Activity set by init and cleared by release; volatile so that the caller, main and BLE
     * threads all see the latest value.
     */
    private static volatile Activity activity;
    /**
     * Verifier set through setGrantVerifier; when present, verifyGrant uses it in preference to
     * the verifier built from manifest or resource keys.
     */
    private static volatile GrantVerifier configuredGrantVerifier;
    private static volatile GrantVerifier manifestGrantVerifier;
    /**
     * Set once manifestGrantVerifier has tried to build its verifier, even when the attempt
     * failed, so a bad configuration is not parsed again on every grant. init resets both fields.
     */
    private static volatile boolean manifestGrantVerifierLoaded;
    /**
     * Created lazily by ensureBleHandler and kept afterwards; nothing in this class stops it.
     */
    private static HandlerThread bleThread;
    private static Handler bleHandler;
    /**
     * Adapter looked up again by init, connect and startScan; release sets it to null.
     */
    private static BluetoothAdapter adapter;
    /**
     * Receiver for adapter state broadcasts, registered and unregistered on the main thread.
     */
    private static BroadcastReceiver adapterStateReceiver;

    /**
     * The requestAccess command awaiting a permission result; requestAccess refuses a second one
     * with accessRequestBusy while this is set.
     */
    private static PendingAccess pendingAccess;

    /**
     * The openSettings command awaiting onForeground; openSettings refuses a second one with
     * settingsRequestBusy while this is set.
     */
    private static PendingSettings pendingSettings;

    /**
     * Incremented for each scan; handleScanResult drops a callback whose session generation no
     * longer matches this value.
     */
    private static long scanGeneration;
    /**
     * Current scan or null. It is package-visible, and the timeout task of ScanSession compares
     * itself against it before stopping anything.
     */
    static ScanSession scanSession;
    /**
     * Incremented for each connect; isCurrent requires a connection's captured generation to equal
     * this value.
     */
    private static long connectionGeneration;
    /**
     * The single GATT connection; connect closes any existing one with a different connectionId
     * before opening a new one.
     */
    private static GattConnection connection;
    /**
     * Running sum of the byteCount of journal entries, guarded by JOURNAL_LOCK and never allowed
     * below zero.
     */
    private static int journalBytes;

    private GenericBleKernel() {
    }

    /**
     * Pluggable grant check: it receives the grant object from a connect payload and returns its
     * claims, or throws to reject it. verifyGrant treats a null result as a rejection.
     */
    public interface GrantVerifier {
        JSONObject verify(JSONObject grantProbe) throws Exception;
    }

    /**
     * Stored response for one sessionId|requestId pair, together with the fingerprint of the
     * request that produced it, so a reused requestId with different content is detected.
     */
    private static final class CachedCommand {
        final String fingerprint;
        final String response;

        CachedCommand(String fingerprint, String response) {
            this.fingerprint = fingerprint;
            this.response = response;
        }
    }

    /**
     * Holds the requestAccess command to answer when the permission dialog returns.
     */
    private static final class PendingAccess {
        final Command request;

        PendingAccess(Command request) {
            this.request = request;
        }
    }

    /**
     * Holds the openSettings command and which screen was opened, either bluetooth or permission.
     */
    private static final class PendingSettings {
        final Command request;
        final String target;

        PendingSettings(Command request, String target) {
            this.request = request;
            this.target = target;
        }
    }

    /**
     * One serialized event in the journal. Droppable entries are scan advertisements; they are
     * coalesced per device and evicted before any other entry when the budget is exceeded.
     */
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
            // Size is counted in UTF-8 bytes, which is the unit of the 4 MiB journal budget.
            this.byteCount = eventJson.getBytes(StandardCharsets.UTF_8).length;
            this.droppable = droppable;
            this.coalesceKey = coalesceKey;
        }
    }

    /**
     * Failure carrying a protocol error code and whether the caller may retry; it becomes an error
     * response or an error event depending on where it is caught.
     */
    private static class BleException extends Exception {
        final String code;
        final boolean retryable;

        BleException(String code, String message, boolean retryable) {
            super(message);
            this.code = code;
            this.retryable = retryable;
        }
    }

    /**
     * Acknowledges every journalled event of the session up to throughSequence and removes them
     * from the journal. dispatch has already checked that throughSequence is a non-negative whole
     * number not above the session's last sequence. Acknowledgement never moves back: acking 5
     * after 9 keeps ackedThrough at 9 and removes nothing further. Entries of other sessions are
     * left alone.
     */
    private static JSONObject ackEvents(Command command) {
        // The cast holds because dispatch routes here only after verifying that the value is a
        // Number.
        long through = ((Number) command.payload.opt("throughSequence")).longValue();
        int removed = 0;
        long acknowledged;
        synchronized (JOURNAL_LOCK) {
            acknowledged = Math.max(valueOrZero(ACKED_THROUGH.get(command.sessionId)), through);
            ACKED_THROUGH.put(command.sessionId, acknowledged);
            Iterator<JournalEntry> iterator = JOURNAL.iterator();
            while (iterator.hasNext()) {
                JournalEntry entry = iterator.next();
                if (!command.sessionId.equals(entry.sessionId)
                        || entry.sequence > acknowledged) {
                    continue;
                }
                // Clamped at zero so the byte accounting can never go negative.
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
     * Makes the request's session the owner of the kernel. With no owner the session claims it
     * silently, and the same session passes straight through. A different session gets retryable
     * sessionBusy while a scan or connection exists, unless alwaysTakeOver is set; on takeover the
     * old scan and connection are stopped, pending access and settings requests are forgotten, and
     * a sessionActivated event naming the previous session is emitted.
     */
    private static void activateSession(Command request, boolean alwaysTakeOver) throws BleException {
        if (activeSessionId.isEmpty()) {
            activeSessionId = request.sessionId;
            return;
        }
        if (activeSessionId.equals(request.sessionId)) return;
        // Another session may take over only when nothing is scanning or connected, unless this is
        // a request that may always take over.
        if (!alwaysTakeOver
                && (scanSession != null || connection != null)) {
            throw new BleException(
                    "sessionBusy",
                    "另一个 BLE session 正在使用内核",
                    true);
        }
        // Scan and connection are stopped before the owner changes, so their closing events are
        // still journalled under the old session id.
        String previousSessionId = activeSessionId;
        stopScanLocked("sessionSuperseded", true, null);
        closeConnectionLocked("sessionSuperseded", true, false, null);
        // Pending access and settings requests of the old session are dropped without any event.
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
     * Summarises hardware support, power and permission for capabilities, adapter-state responses
     * and events. adapterState reports the first failing condition in the order supported,
     * permission, power: a device with BLE but no permission and Bluetooth off reports
     * unauthorized, not poweredOff.
     */
    private static JSONObject adapterStateJson() {
        Activity current = activity;
        BluetoothAdapter bluetoothAdapter = getAdapter(current);
        JSONObject stateJson = new JSONObject();
        // supported needs a bound activity, the BLE system feature and an adapter.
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
     * Adds one event under JOURNAL_LOCK and then keeps the journal within MAX_JOURNAL_EVENTS and
     * MAX_JOURNAL_BYTES.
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
            // The last sequence is recorded before any eviction, so the ackEvents range check
            // still counts this event even if it is evicted straight away.
            LAST_SEQUENCE_BY_SESSION.put(sessionId, sequence);
            // A droppable event replaces the queued one with the same key.
            if (droppable && coalesceKey != null) {
                Iterator<JournalEntry> iterator = JOURNAL.iterator();
                while (iterator.hasNext()) {
                    JournalEntry current = iterator.next();
                    // Only the first match is removed; because every keyed append removes its
                    // predecessor, at most one entry per key is queued at a time.
                    if (coalesceKey.equals(current.coalesceKey)) {
                        iterator.remove();
                        journalBytes = Math.max(0, journalBytes - current.byteCount);
                        // A coalesced advertisement counts as dropped, so DROPPED_THROUGH can
                        // advance and pollEvents may report a gap even though a newer
                        // advertisement for the same device is still queued.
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
                // Eviction example: at the limit with only critical events queued, no droppable
                // entry is found, so the oldest event is polled and counted in
                // DROPPED_CRITICAL_EVENT_COUNT.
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
                if (oldest == null) {
                    break;
                }
                journalBytes = Math.max(0, journalBytes - oldest.byteCount);
                recordJournalDrop(oldest);
            }
        }
    }

    /**
     * Arms a timeout for the ATT step just submitted. Incrementing generation gives this step a
     * token; every completion callback and finish path also bumps generation, so a timer left from
     * an earlier step or operation sees a different value and does nothing. When it does fire, the
     * whole connection is poisoned and every queued operation fails.
     */
    private static void armAttTimeout(GattConnection gattConnection, Operation operation) {
        long token = ++gattConnection.generation;
        // The operation's own timeoutMs is clamped to 500..30000 ms, with 5000 ms as the default.
        long timeout = clampLong(operation.request.payload.optLong("timeoutMs", DEFAULT_ATT_TIMEOUT_MS), 500L, MAX_ATT_TIMEOUT_MS);
        postBleDelayed(() -> {
            if (!isCurrent(gattConnection) || gattConnection.activeOperation != operation || gattConnection.generation != token) return;
            poisonConnection(gattConnection, "attTimeout", "ATT 超时后连接已进入不可信状态", null, true);
        }, boundedDelay(operation.request, timeout));
    }

    /**
     * Caps a delay at the time left before the request deadline, never going below 1 ms. Example:
     * a 5000 ms timeout with 1200 ms left gives 1200, and a deadline already passed gives 1.
     */
    private static long boundedDelay(Command request, long milliseconds) {
        return Math.max(1L, Math.min(milliseconds, Math.max(1L, request.deadlineAt - System.currentTimeMillis())));
    }

    /**
     * Renders the connection's discovered GATT tree as JSON and allocates fresh handles for it.
     * refreshGattCache runs first, so each call starts a new epoch and every handle from an
     * earlier discovery stops resolving. Services beyond 128, characteristics beyond 1024 and
     * descriptors beyond 2048 overall set truncated, while serviceCount still reports the full
     * native count.
     */
    private static JSONObject buildGattDatabase(GattConnection gattConnection) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray services = new JSONArray();
        BluetoothGatt gatt = gattConnection.gatt;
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
                // Both write limits come from the negotiated MTU through maxWriteBytes; 0 means
                // the characteristic lacks that write property.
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
        result.put("serviceCount", discoveredServices.size());
        result.put("characteristicCount", characteristicCount);
        result.put("descriptorCount", descriptorCount);
        result.put("truncated", truncated);
        return result;
    }

    /**
     * Reads the raw resource of grant public keys as UTF-8 and throws IllegalArgumentException
     * once more than 65536 bytes have been read. manifestGrantVerifier catches any failure here
     * and leaves signed grants without a verifier.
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
     * Cancels one operation of the current connection by operationId. The active operation's
     * request has already been submitted, so it is recorded as canceled with an uncertain outcome
     * and the connection is then poisoned. A queued operation is simply removed and reported as
     * cancelled. When neither matches, an operationCancelResult event tells whether the ledger
     * knows the id and its last status.
     */
    private static void cancelOperation(Command command) throws BleException {
        if (!requireCurrentSession(command)) return;
        GattConnection target = requireConnection(command);
        if (!target.connectionId.equals(requiredId(command.payload, "connectionId"))) throw new BleException("staleConnection", "connectionId 已失效", false);
        String operationId = requiredId(command.payload, "operationId");
        Operation active = target.activeOperation;
        if (active != null && active.operationId.equals(operationId)) {
            target.activeOperation = null;
            // Bumping generation voids the active operation's pending ATT timeout before the
            // connection is poisoned.
            target.generation++;
            target.queuedBytes = Math.max(0, target.queuedBytes - active.payloadSize);
            updateOperationLedger(active, "canceled", "operationCanceled", true, true,
                    emitEvent(active.request, "operationCancelled", target, active, active.endpointId, null, "operationCanceled", null, true, true));
            // activeOperation is already cleared, so poisoning fails only the operations still
            // queued behind it.
            poisonConnection(target, "activeOperationCanceled", "Android 无法安全取消已提交的 ATT 操作", null, true);
            return;
        }
        Iterator<Operation> pending = target.pendingOperations.iterator();
        while (pending.hasNext()) {
            Operation queued = pending.next();
            if (!queued.operationId.equals(operationId)) continue;
            pending.remove();
            target.queuedBytes = Math.max(0, target.queuedBytes - queued.payloadSize);
            updateOperationLedger(queued, "canceled", "operationCanceled", false, true,
                    emitEvent(queued.request, "operationCancelled", target, queued, queued.endpointId, null, "operationCanceled", null, true, false));
            return;
        }
        JSONObject result = new JSONObject();
        // The ledger lookup is scoped by session, so an operationId of another session is reported
        // as not found.
        OperationLedgerEntry entry = OPERATION_LEDGER.get(operationLedgerKey(command.sessionId, operationId));
        put(result, "found", entry != null);
        if (entry != null) put(result, "state", entry.status);
        put(result, "operationId", operationId);
        emitEvent(command, "operationCancelResult", target, null, null, result, null, null, true, false);
    }

    /**
     * Failure raised before a Command exists; it carries whatever request fields had been read so
     * errorResponse can still echo them, with null replaced by an empty string.
     */
    private static final class KernelFailureException extends Exception {
        final String code;
        final String requestId;
        final String sessionId;
        final String action;

        KernelFailureException(
                String code,
                String message,
                String requestId,
                String sessionId,
                String action
        ) {
            super(message);
            this.code = code;
            this.requestId = requestId == null ? "" : requestId;
            this.sessionId = sessionId == null ? "" : sessionId;
            this.action = action == null ? "" : action;
        }
    }

    // Serializes JSON with sorted object keys so equal requests give equal strings.
    private static String canonicalJson(Object value) {
        // Java null and JSONObject.NULL both render as the literal null.
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Keys are sorted with a TreeSet, so objects written as b then a and as a then b both
            // serialize with a first.
            TreeSet<String> keys = new TreeSet<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            StringBuilder builder = new StringBuilder("{");
            boolean first = true;
            for (String key : keys) {
                if (!first) {
                    builder.append(',');
                }
                builder.append(JSONObject.quote(key));
                builder.append(':');
                builder.append(canonicalJson(object.opt(key)));
                first = false;
            }
            return builder.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) {
                    builder.append(',');
                }
                builder.append(canonicalJson(array.opt(index)));
            }
            return builder.append(']').toString();
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        // Any other object falls back to its quoted string form.
        if (!(value instanceof Number) && !(value instanceof Boolean)) {
            return JSONObject.quote(String.valueOf(value));
        }
        // Numbers use String.valueOf, so an integer 1 gives 1 while a double 1.0 gives 1.0, and
        // the two payloads get different fingerprints.
        return String.valueOf(value);
    }

    /**
     * Lower-cases with Locale.US so the result does not depend on the device locale; handles,
     * events and grant comparisons all use this form.
     */
    private static String canonicalUuid(UUID uuid) {
        return uuid.toString().toLowerCase(Locale.US);
    }

    /**
     * Builds the capability report from the constants of this class: versions, write modes and
     * limits, a fixed feature list plus phySelection on API 26 and later and serviceChanged on API
     * 31 and later, and the current adapter state and permission taken from adapterStateJson.
     * Changing a limit constant therefore changes the report as well.
     */
    private static JSONObject capabilitiesJson() {
        JSONObject capabilities = new JSONObject();
        put(capabilities, "apiVersion", API_VERSION);
        put(capabilities, "kernelVersion", KERNEL_VERSION);
        put(capabilities, "platform", "android");
        put(capabilities, "maximumTransportTier", MAXIMUM_TRANSPORT_TIER);
        put(capabilities, "writeModes", new JSONArray().put("withResponse").put("withoutResponse"));
        JSONObject maxWriteBytes = new JSONObject();
        put(maxWriteBytes, "withResponse", MAX_ATTRIBUTE_VALUE_BYTES);
        put(maxWriteBytes, "withoutResponse", MAX_ATTRIBUTE_VALUE_BYTES);
        put(capabilities, "maxWriteBytesByMode", maxWriteBytes);
        put(capabilities, "perWritePacing", Boolean.TRUE);
        put(capabilities, "pacingBasis", "submissionStart");
        JSONObject flowControl = new JSONObject();
        put(flowControl, "withResponse", "callback");
        put(flowControl, "withoutResponse", "nativeBackpressure");
        put(capabilities, "writeFlowControl", flowControl);
        JSONObject completionSemantics = new JSONObject();
        put(completionSemantics, "withResponse", "attAcknowledged");
        put(completionSemantics, "withoutResponse", "submittedAndPaced");
        put(capabilities, "batchCompletionSemantics", completionSemantics);
        put(capabilities, "terminalEventDelivery", "durableJournal");
        put(capabilities, "operationCorrelation", Boolean.TRUE);
        put(capabilities, "partialWriteOutcome", "uncertainAndDisconnect");
        JSONObject certification = new JSONObject();
        put(certification, "contractVersion", RGB104_CONTRACT_VERSION);
        put(certification, "certified", Boolean.TRUE);
        put(certification, "minimumWriteBytes", RGB104_MINIMUM_WRITE_BYTES);
        put(certification, "maximumWriteBytes", MAX_ATTRIBUTE_VALUE_BYTES);
        put(certification, "minimumBatchWrites", RGB104_MINIMUM_BATCH_WRITES);
        put(capabilities, "rgb104Certification", certification);
        JSONArray features = new JSONArray();
        for (String feature : Arrays.asList("unfilteredScan", "serviceScanFilter",
                "manufacturerScanFilter", "manufacturerData", "serviceData", "discoverGatt", "readCharacteristic",
                "readDescriptor", "writeDescriptor", "writeWithResponse", "writeWithoutResponse", "notify", "indicate",
                "mtuRequest", "operationCancellation", "operationIdempotency", "durableEvents", "connectionPriority",
                "bundleProfileAuthorization", "backgroundConnectionRetention")) {
            features.put(feature);
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 26) {
            features.put("phySelection");
        }
        if (sdk >= 31) {
            features.put("serviceChanged");
        }
        put(capabilities, "features", features);
        JSONObject limits = new JSONObject();
        put(limits, "maxConnections", 1);
        put(limits, "maxScanDurationMs", MAX_SCAN_DURATION_MS);
        put(limits, "maxEventJournalEntries", MAX_JOURNAL_EVENTS);
        put(limits, "maxEventsPerPoll", MAX_POLL_EVENTS);
        put(limits, "maxBatchWrites", MAX_WRITE_ITEMS);
        put(limits, "maxQueuedBytes", MAX_QUEUE_BYTES);
        put(limits, "maxDataBytesPerWrite", MAX_ATTRIBUTE_VALUE_BYTES);
        put(limits, "maxDescriptorBytes", MAX_ATTRIBUTE_VALUE_BYTES);
        put(capabilities, "limits", limits);
        JSONObject authorization = new JSONObject();
        put(authorization, "requiredForConnection", Boolean.FALSE);
        put(authorization, "failClosed", Boolean.FALSE);
        put(authorization, "configured", Boolean.TRUE);
        put(authorization, "algorithms", new JSONArray());
        put(capabilities, "authorization", authorization);
        JSONObject adapterState = adapterStateJson();
        put(capabilities, "adapterState", adapterState.optString("adapterState", "unknown"));
        put(capabilities, "permission", adapterState.optString("permission", "unknown"));
        return capabilities;
    }

    /**
     * Identity string of a characteristic that does not depend on handle epochs: service UUID and
     * instance id, then characteristic UUID and instance id. subscribedEndpointIds is keyed by it
     * so notifications still map to their endpointId after handles change.
     */
    private static String characteristicKey(BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = characteristic.getService();
        return canonicalUuid(service.getUuid()) + ":" + service.getInstanceId() + "/"
                + canonicalUuid(characteristic.getUuid()) + ":" + characteristic.getInstanceId();
    }

    /**
     * Clamps value into [min, max]; every caller passes min not above max.
     */
    private static int clampInteger(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Tears down the current connection, if any. The connection is detached first so isCurrent
     * fails for every callback and timer that still refers to it; all operations fail, the active
     * one with an uncertain outcome, and the GATT is handed to retireGatt, whose completion emits
     * the disconnected event. With no connection and a request, a disconnected event with reason
     * notConnected answers the caller. canceledByCaller switches the failure code to
     * operationCanceled and leaves the final event without an error code.
     */
    private static void closeConnectionLocked(
            String reason,
            boolean emitDisconnected,
            boolean canceledByCaller,
            Command request
    ) {
        GattConnection current = connection;
        if (current == null) {
            if (emitDisconnected && request != null) {
                JSONObject data = new JSONObject();
                put(data, "state", "disconnected");
                put(data, "reason", "notConnected");
                emitEvent(request, "disconnected", null, null, null, data, null, null, true, false);
            }
            return;
        }
        connection = null;
        // Invalidates pending timeouts that captured the previous state sequence.
        current.stateSequence += 1L;
        boolean hadActiveOperation = current.activeOperation != null;
        failAllOperations(current, canceledByCaller ? "operationCanceled" : "connectionClosed",
                canceledByCaller
                        ? "\u8fde\u63a5\u5df2\u7531\u8c03\u7528\u65b9\u65ad\u5f00"
                        : "GATT \u8fde\u63a5\u5df2\u5173\u95ed",
                null, hadActiveOperation, false);
        BluetoothGatt gatt = current.gatt;
        current.gatt = null;
        current.connected = false;
        current.state = "closed";
        retireGatt(gatt, current.address, () -> {
            if (emitDisconnected) {
                JSONObject data = new JSONObject();
                put(data, "state", "disconnected");
                put(data, "reason", reason);
                // Without an explicit request, the event is attributed to the connect command that
                // opened the connection.
                emitEvent(request == null ? current.request : request, "disconnected", current, null, null, data,
                        canceledByCaller ? null : "connectionClosed", null, true, hadActiveOperation);
            }
        });
    }

    // Flattens a nested "options" object into the top-level payload; nested values win.
    private static JSONObject commandOptions(JSONObject payload) {
        JSONObject nested = payload == null ? null : payload.optJSONObject("options");
        if (nested == null) {
            // With no nested options the payload object itself is returned, not a copy.
            return payload == null ? new JSONObject() : payload;
        }
        // Example: timeoutMs 1 at top level and options holding timeoutMs 2 and autoConnect true
        // merge into timeoutMs 2 and autoConnect true.
        JSONObject merged = new JSONObject();
        Iterator<String> iterator = payload.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!"options".equals(key)) {
                put(merged, key, payload.opt(key));
            }
        }
        Iterator<String> nestedIterator = nested.keys();
        while (nestedIterator.hasNext()) {
            String key = nestedIterator.next();
            put(merged, key, nested.opt(key));
        }
        return merged;
    }

    /**
     * Compares major, minor and patch numerically and ignores prerelease or build suffixes, so
     * 2.1.0 and 2.1.0-beta compare equal while 2.10.0 is greater than 2.9.9. A component too large
     * for an int makes parseInt throw NumberFormatException, which verifyGrant reports as
     * invalidGrant.
     */
    private static int compareSemver(String left, String right) throws BleException {
        String[] leftParts = semverParts(left);
        String[] rightParts = semverParts(right);
        for (int index = 0; index < 3; index++) {
            int leftValue = Integer.parseInt(leftParts[index]);
            int rightValue = Integer.parseInt(rightParts[index]);
            if (leftValue != rightValue) {
                if (leftValue < rightValue) {
                    return -1;
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Opens the single GATT connection. It verifies the grant, or builds the legacy default when
     * none is sent, and requires it to allow connect; it then takes over the session, checks the
     * activity, permission and power, and validates the address. The new GattConnection is
     * installed before connectGatt so isCurrent already recognises it when the first callbacks
     * arrive, and a connect timeout tied to a state sequence closes it if it is still connecting.
     */
    private static void connect(Command request) throws BleException {
        BleGrant grant = verifyGrant(request.payload);
        grant.checkAction("device.ble.connect.v2");
        // alwaysTakeOver is true, so connect preempts another session's scan or connection.
        activateSession(request, true);
        Activity activity = GenericBleKernel.activity;
        if (activity == null) {
            throw new BleException("activityUnavailable", "Activity \u5c1a\u672a\u521d\u59cb\u5316", true);
        }
        if (!hasBlePermissions(activity)) {
            throw new BleException("permissionDenied", "\u672a\u83b7\u5f97\u9644\u8fd1\u8bbe\u5907\u6743\u9650", true);
        }
        BluetoothAdapter adapter = getAdapter(activity);
        GenericBleKernel.adapter = adapter;
        if (adapter == null || !safeAdapterEnabled(adapter)) {
            throw new BleException("bluetoothOff", "\u7cfb\u7edf\u84dd\u7259\u672a\u5f00\u542f", true);
        }
        String deviceId = requiredString(request.payload, "deviceId");
        String connectionId = requiredId(request.payload, "connectionId");
        // deviceId must be a MAC address as Android reports in scan results; any other form is
        // rejected as not retryable.
        if (!BluetoothAdapter.checkBluetoothAddress(deviceId)) {
            throw new BleException("invalidDeviceId",
                    "Android BLE deviceId \u5fc5\u987b\u662f\u626b\u63cf\u8fd4\u56de\u7684\u5730\u5740", false);
        }
        GattConnection existing = connection;
        if (existing != null) {
            if (existing.connectionId.equals(connectionId)) {
                throw new BleException("duplicateConnectionId", "connectionId \u5df2\u5b58\u5728", false);
            }
            closeConnectionLocked("replaced", true, false, null);
        }
        // IdentityHashMap compares values by reference, so addresses are matched by equality here.
        for (String retiringAddress : retiringDevices.values()) {
            if (deviceId.equals(retiringAddress)) {
                throw new BleException("connectionRetiring",
                        "\u4e0a\u4e00\u6761\u84dd\u7259\u8fde\u63a5\u6b63\u5728\u65ad\u5f00\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
                        true);
            }
        }
        BluetoothDevice device = GenericBleKernel.adapter.getRemoteDevice(deviceId);
        GattConnection pending = new GattConnection(request, connectionId, deviceId, device,
                ++connectionGeneration, grant);
        connection = pending;
        try {
            JSONObject options = commandOptions(request.payload);
            boolean autoConnect = options.optBoolean("autoConnect", false);
            int phyMask = parsePhyMask(options.optJSONArray("phys"));
            BluetoothGatt gatt;
            // A PHY mask is passed only on API 26 and later and only when at least one known PHY
            // was requested; otherwise connectGatt is called without a mask.
            if (Build.VERSION.SDK_INT >= 26 && phyMask != 0) {
                gatt = device.connectGatt(activity, autoConnect, pending.gattCallback,
                        BluetoothDevice.TRANSPORT_LE, phyMask);
            } else {
                gatt = device.connectGatt(activity, autoConnect, pending.gattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            }
            // A null GATT means the attempt did not start; the pending connection is removed so
            // isCurrent fails for it.
            if (gatt == null) {
                connection = null;
                throw new BleException("connectStartFailed", "GATT \u8fde\u63a5\u542f\u52a8\u5931\u8d25", true);
            }
            pending.gatt = gatt;
            pending.state = "connecting";
            // connectTimeoutMs wins over timeoutMs, and the result is clamped to 1000..60000 ms.
            // Example: timeoutMs 500 alone gives 1000.
            long connectTimeout = clampLong(options.optLong("connectTimeoutMs",
                    options.optLong("timeoutMs", DEFAULT_CONNECT_TIMEOUT_MS)), 1000L, MAX_CONNECT_TIMEOUT_MS);
            // The timeout captures this sequence, so it fires only if the connection is still
            // current, still connecting and unchanged since it was armed.
            long timeoutSequence = ++pending.stateSequence;
            postBleDelayed(() -> {
                if (isCurrent(pending) && pending.stateSequence == timeoutSequence && "connecting".equals(pending.state)) {
                    JSONObject data = new JSONObject();
                    put(data, "state", "disconnected");
                    emitEvent(request, "disconnected", pending, null, null, data, "connectTimeout", null,
                            true, false);
                    // emitDisconnected is false here because the disconnected event with code
                    // connectTimeout was already emitted just above.
                    closeConnectionLocked("connectTimeout", false, false, request);
                }
            }, boundedDelay(request, connectTimeout));
            JSONObject data = new JSONObject();
            put(data, "state", "connecting");
            put(data, "deviceId", deviceId);
            put(data, "profileId", grant.profileId);
            put(data, "profileRevision", grant.profileRevision);
            put(data, "minimumTransportTier", grant.minimumTransportTier);
            emitEvent(request, "connecting", pending, null, null, data, null, null, true, false);
        } catch (SecurityException failure) {
            connection = null;
            throw new BleException("permissionDenied", "\u9644\u8fd1\u8bbe\u5907\u6743\u9650\u4e0d\u53ef\u7528", true);
        } catch (RuntimeException failure) {
            connection = null;
            throw new BleException("connectStartFailed", "GATT \u8fde\u63a5\u542f\u52a8\u5931\u8d25", true);
        }
    }

    /**
     * Returns the active operation only when the callback belongs to the current connection and
     * GATT, the kinds match, and the characteristic or descriptor is the very object submitted for
     * this step; otherwise the callback is stale and the caller ignores it. A null characteristic
     * or descriptor argument skips that particular check.
     */
    private static Operation currentOperation(
            GattConnection connection,
            BluetoothGatt gatt,
            int kind,
            BluetoothGattCharacteristic characteristic,
            BluetoothGattDescriptor descriptor
    ) {
        if (isCurrent(connection) && connection.gatt == gatt) {
            Operation operation = connection.activeOperation;
            if (operation != null && operation.kind == kind) {
                if (characteristic != null && operation.characteristic != characteristic) {
                    return null;
                }
                if (descriptor != null && operation.descriptor != descriptor) {
                    return null;
                }
                return operation;
            }
        }
        return null;
    }

    /**
     * Decodes a trimmed Base64 field; an empty or missing field gives an empty array unless
     * required is set. Malformed input makes Base64.decode throw IllegalArgumentException, an
     * oversized result throws one with the key as message, and callers map both to their own error
     * codes.
     */
    private static byte[] decodeBase64(JSONObject object, String key, int maxBytes, boolean required) {
        String encoded = object.optString(key, "").trim();
        if (encoded.isEmpty()) {
            if (required) {
                throw new IllegalArgumentException(key);
            }
            return new byte[0];
        }
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        if (bytes.length > maxBytes) {
            throw new IllegalArgumentException(key);
        }
        return bytes;
    }

    /**
     * Distinguishes an absent key, which returns null, from a present but empty one, which returns
     * an empty array.
     */
    private static byte[] decodeOptionalBase64(JSONObject object, String key, int maxBytes) {
        if (!object.has(key)) {
            return null;
        }
        return decodeBase64(object, key, maxBytes, false);
    }

    /**
     * Stricter variant for grant fields: blank input and an input that decodes to zero bytes are
     * both errors.
     */
    private static byte[] decodeStrictBase64(String encoded, int maxBytes) {
        if (encoded == null || encoded.trim().isEmpty()) {
            throw new IllegalArgumentException("emptyBase64");
        }
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        if (bytes.length == 0 || bytes.length > maxBytes) {
            throw new IllegalArgumentException("base64Size");
        }
        return bytes;
    }

    /**
     * Closes the current connection on request. connectionId may be omitted, in which case it
     * defaults to the current connection's id and the check below always passes.
     */
    private static void disconnect(Command request) throws BleException {
        if (!requireCurrentSession(request)) {
            return;
        }
        GattConnection activeConnection = requireConnection(request);
        String connectionId = request.payload.optString("connectionId", activeConnection.connectionId);
        if (!activeConnection.connectionId.equals(connectionId)) {
            throw new BleException("staleConnection", "connectionId \u5df2\u5931\u6548", false);
        }
        // canceledByCaller is true, so outstanding operations fail as operationCanceled and the
        // disconnected event carries no error code.
        closeConnectionLocked("requested", true, true, request);
    }

    @Keep
    public static String dispatch(String requestJson) {
        long now = System.currentTimeMillis();
        Command command;
        try {
            command = Command.parse(requestJson, now, null);
        } catch (KernelFailureException failure) {
            return errorResponse(failure, now).toString();
        }
        // The deadline is compared with the receive time; a deadline equal to that time still
        // passes.
        if (command.deadlineAt < now) {
            return response(command, false, "deadlineExceeded", "\u8bf7\u6c42\u5df2\u8d85\u8fc7 deadlineAt", null)
                    .toString();
        }
        // The cache key combines session and request id, so equal request ids in different
        // sessions never collide.
        String fingerprint = command.fingerprint();
        String cacheKey = command.sessionId + "|" + command.requestId;
        synchronized (COMMAND_LOCK) {
            CachedCommand cached = COMMAND_CACHE.get(cacheKey);
            if (cached != null) {
                if (cached.fingerprint.equals(fingerprint)) {
                    return cached.response;
                }
                return response(command, false, "requestIdConflict",
                        "requestId \u5df2\u7528\u4e8e\u4e0d\u540c\u8bf7\u6c42", null).toString();
            }
        }
        // Only commands not answered inline are executed later on the BLE thread.
        boolean deferredExecution = false;
        JSONObject result;
        if ("device.ble.getCapabilities.v2".equals(command.action)) {
            result = response(command, true, null, null, capabilitiesJson());
        } else if ("device.ble.getAdapterState.v2".equals(command.action)) {
            result = response(command, true, null, null, adapterStateJson());
        } else if ("device.ble.pollEvents.v2".equals(command.action)) {
            result = response(command, true, null, null, pollEvents(command));
        } else if ("device.ble.ackEvents.v2".equals(command.action)) {
            // throughSequence must be a non-negative whole number (3 and 3.0 pass, 2.5, -1 and NaN
            // fail) and must not exceed the last sequence emitted for this session.
            Object throughSequence = command.payload.opt("throughSequence");
            if (throughSequence instanceof Number) {
                Number number = (Number) throughSequence;
                if (!(number.doubleValue() < 0.0) && number.doubleValue() == Math.floor(number.doubleValue())) {
                    result = number.longValue() > lastSequenceForSession(command.sessionId)
                            ? response(command, false, "invalidAckRange",
                            "throughSequence \u8d85\u8fc7\u8be5 session \u5df2\u4ea7\u751f\u7684\u4e8b\u4ef6", null)
                            : response(command, true, null, null, ackEvents(command));
                } else {
                    result = response(command, false, "invalidParameter",
                            "throughSequence \u5fc5\u987b\u662f\u975e\u8d1f\u6574\u6570", null);
                }
            } else {
                result = response(command, false, "invalidParameter",
                        "throughSequence \u5fc5\u987b\u662f\u975e\u8d1f\u6574\u6570", null);
            }
        } else if (!isAttOperationAction(command.action)) {
            // Accepted only means queued for the BLE thread; the actual outcome, including any
            // failure, arrives later as events that the caller must poll.
            JSONObject accepted = new JSONObject();
            put(accepted, "accepted", Boolean.TRUE);
            put(accepted, "idempotencyScope", "processLifetimeRequestId");
            result = response(command, true, null, null, accepted);
            deferredExecution = true;
        } else {
            result = dispatchAttOperation(command);
        }
        String serialized = result.toString();
        // The second check covers a concurrent identical request that finished first; its response
        // wins, so only one deferred execution is ever posted for a request id.
        synchronized (COMMAND_LOCK) {
            CachedCommand cached = COMMAND_CACHE.get(cacheKey);
            if (cached != null) {
                if (cached.fingerprint.equals(fingerprint)) {
                    return cached.response;
                }
                return response(command, false, "requestIdConflict",
                        "requestId \u5df2\u7528\u4e8e\u4e0d\u540c\u8bf7\u6c42", null).toString();
            }
            COMMAND_CACHE.put(cacheKey, new CachedCommand(fingerprint, serialized));
        }
        if (deferredExecution) {
            postBle(() -> execute(command));
        }
        return serialized;
    }

    /**
     * Enqueues an ATT operation on the BLE thread and returns the enqueue result synchronously.
     * When called on the BLE thread itself it runs inline, because waiting on a task posted to its
     * own looper would never complete. From any other thread it waits at most 5000 ms or until the
     * deadline.
     */
    private static JSONObject dispatchAttOperation(Command command) {
        ensureBleHandler();
        Handler handler = bleHandler;
        if (handler == null) {
            return response(command, false, "nativeDispatchUnavailable", "BLE 执行线程不可用", null);
        }

        if (Looper.myLooper() == handler.getLooper()) {
            return dispatchAttOperationOnBle(command);
        }

        // Hand the operation to the BLE thread and wait a bounded time for the enqueue result;
        // once the caller gives up, the posted task no longer enqueues anything.
        final Object lock = new Object();
        // Single-element arrays let the posted lambda and this thread share mutable state; lock
        // makes the choice between taking a result and abandoning the task atomic.
        final boolean[] abandoned = new boolean[] { false };
        final JSONObject[] results = new JSONObject[] { null };
        final CountDownLatch latch = new CountDownLatch(1);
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

        // The wait is the smaller of 5000 ms and the time left to the deadline, and at least 1 ms.
        final long remaining = Math.max(1L, command.deadlineAt - System.currentTimeMillis());
        boolean completed = false;
        boolean interrupted = false;
        try {
            completed = latch.await(Math.min(MAX_SYNCHRONOUS_OPERATION_DISPATCH_MS, remaining), TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            interrupted = true;
            Thread.currentThread().interrupt();
        }

        // Under the lock either a result already exists and is returned, or abandoned is set and
        // the posted task later skips enqueueing, so an operation is never queued without the
        // caller being told.
        synchronized (lock) {
            if (results[0] != null) {
                return results[0];
            }
            abandoned[0] = true;
        }
        if (interrupted) {
            return response(command, false, "nativeDispatchInterrupted", "等待 BLE 执行线程时被中断，操作未入队", null);
        }
        if (System.currentTimeMillis() >= command.deadlineAt) {
            // Past the deadline the failure is reported as deadlineExceeded, otherwise as
            // nativeDispatchBusy; in both cases the operation was not queued.
            return response(command, false, "deadlineExceeded", completed ? "BLE 操作入队未返回结果" : "BLE 执行线程繁忙，操作未入队", null);
        }
        return response(command, false, "nativeDispatchBusy", completed ? "BLE 操作入队未返回结果" : "BLE 执行线程繁忙，操作未入队", null);
    }

    /**
     * Runs enqueueAttOperation on the BLE thread and turns every failure into an error response
     * rather than an event, because the caller is still waiting for a synchronous answer.
     */
    private static JSONObject dispatchAttOperationOnBle(Command command) {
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
            Log.e(TAG, "event=operation.dispatch.exception action=" + command.action, exception);
            return response(command, false, "nativeException", "蓝牙操作入队异常", null);
        }
    }

    /**
     * Emits an error event for a command. The current connection is attached only when it belongs
     * to the command's session, so a failure never carries another session's connectionId.
     */
    private static void emitCommandFailure(Command command, String code, String message, boolean retryable) {
        GattConnection current = connection;
        GattConnection connectionContext = current != null && command.sessionId.equals(current.request.sessionId)
                ? connection
                : null;
        emitEvent(command, "error", connectionContext, null, null, messageData(message), code, null, retryable, false);
    }

    /**
     * Builds, journals and announces one event and returns its sequence, or 0 when the command has
     * no session so nothing is recorded. connectionId and operationId come from the passed objects
     * when present, otherwise from the command payload if they are valid ids. operationTerminal is
     * set only when an Operation is passed.
     */
    static long emitEvent(Command command, String type, GattConnection connection, Operation operation,
            String endpointId, JSONObject data, String code, Integer nativeCode, boolean recoverable,
            boolean outcomeUncertain) {
        if (command == null || command.sessionId == null || command.sessionId.isEmpty()) {
            return 0L;
        }
        // Sequence numbers are global to the process and strictly increasing across all sessions.
        // The returned value also serves as the ledger event sequence of the caller.
        long sequence = EVENT_SEQUENCE.incrementAndGet();
        JSONObject event = new JSONObject();
        put(event, "apiVersion", API_VERSION);
        // Example: nonce k8x2 and sequence 17 give the event id android-k8x2-17.
        put(event, "eventId", "android-" + PROCESS_NONCE + "-" + sequence);
        put(event, "sequence", sequence);
        put(event, "sessionId", command.sessionId);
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
        // A message inside data is also copied to the top level of the event.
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
        // Only scan events with a device id become droppable and keyed, so a chatty advertiser
        // keeps just its latest advertisement queued while connection and operation events are
        // never coalesced.
        if (deviceScan && data != null) {
            String deviceId = data.optString("id", data.optString("deviceId", ""));
            if (!deviceId.isEmpty()) {
                journalKey = command.sessionId + "|" + deviceId;
            }
        }
        appendJournal(command.sessionId, sequence, event.toString(), deviceScan, journalKey);

        // Only a notification is pushed to the script side; the event itself is read from the journal.
        JSONObject notice = new JSONObject();
        put(notice, "apiVersion", API_VERSION);
        put(notice, "type", "eventsAvailable");
        put(notice, "sessionId", command.sessionId);
        put(notice, "latestSequence", sequence);
        put(notice, "timestampMs", System.currentTimeMillis());
        String noticeJson = notice.toString();
        // The notice is evaluated on the game thread and calls the callback only if the script has
        // defined it; a missing callback loses the notice but not the journalled event.
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(
                "if(globalThis.__genericBleNativeCallback){globalThis.__genericBleNativeCallback("
                        + noticeJson + ");}"));
        return sequence;
    }

    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes == null ? new byte[0] : bytes, Base64.NO_WRAP);
    }

    /**
     * Lower-case two-digit hex per byte; masking with 0xff turns byte -1 into ff instead of a
     * sign-extended value.
     */
    private static String encodeHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Validates an ATT command and appends it to the connection's queue. The ledger lookup comes
     * before every connection check, so a replay of a known operationId returns its recorded state
     * even after the connection has gone. A new operation needs the current session, the matching
     * ready and unpoisoned connection, a grant allowing the action, room in the ledger and room in
     * the queue. The ledger entry is created before submitNextOperation, which may start the
     * operation immediately.
     */
    private static JSONObject enqueueAttOperation(Command command) throws BleException {
        if (!command.sessionId.equals(activeSessionId)) {
            throw new BleException("staleSession", "sessionId 已失效", false);
        }
        String operationId = requiredId(command.payload, "operationId");
        Operation operation = Operation.parseOperation(command, operationId);
        String ledgerKey = operationLedgerKey(command.sessionId, operationId);
        // The fingerprint covers action and canonical payload but not requestId, so resending the
        // same operation under a new requestId is still treated as a replay.
        String fingerprint = operationFingerprint(command);
        OperationLedgerEntry existing = OPERATION_LEDGER.get(ledgerKey);
        if (existing != null) {
            // A repeated operationId is only accepted as a replay of the same operation.
            if (!existing.fingerprint.equals(fingerprint)) {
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
        // Trimming first means operationLedgerFull can only be raised when the remaining entries
        // belong to the active session or are still unfinished.
        trimOperationLedger();
        if (OPERATION_LEDGER.size() >= MAX_OPERATION_IDS) {
            throw new BleException("operationLedgerFull", "操作幂等账本已满", true);
        }
        // Example: with 255 queued operations plus one active, the next enqueue fails with
        // operationQueueFull.
        if (gattConnection.pendingOperations.size() + (gattConnection.activeOperation == null ? 0 : 1) >= MAX_QUEUE_OPERATIONS
                || gattConnection.queuedBytes + operation.payloadSize > MAX_QUEUE_BYTES) {
            throw new BleException("operationQueueFull", "ATT 操作队列已满", true);
        }
        OperationLedgerEntry entry = new OperationLedgerEntry(fingerprint, gattConnection.connectionId, command.requestId);
        OPERATION_LEDGER.put(ledgerKey, entry);
        gattConnection.pendingOperations.add(operation);
        gattConnection.queuedBytes += operation.payloadSize;
        JSONObject data = new JSONObject();
        put(data, "queuedOperations",
                gattConnection.pendingOperations.size() + (gattConnection.activeOperation == null ? 0 : 1));
        put(data, "queuedBytes", gattConnection.queuedBytes);
        // Status becomes queued only after the operation is in the queue. A 0 sequence from
        // emitEvent leaves the event sequence unchanged.
        entry.update("queued", null, false, false,
                emitEvent(command, "operationQueued", gattConnection, operation, operation.endpointId, data,
                        null, null, true, false));
        submitNextOperation(gattConnection);
        return operationDispatchResponse(command, operation, entry, false);
    }

    /**
     * Creates the BLE HandlerThread on first use; later calls reuse the same thread and handler.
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

    /**
     * Same envelope as response, built from a KernelFailureException for requests that failed
     * before a Command existed; elapsedMs is measured from the dispatch start.
     */
    private static JSONObject errorResponse(KernelFailureException failure, long startedAt) {
        JSONObject object = new JSONObject();
        put(object, "apiVersion", API_VERSION);
        put(object, "requestId", failure.requestId);
        put(object, "sessionId", failure.sessionId);
        put(object, "action", failure.action);
        put(object, "success", Boolean.FALSE);
        put(object, "code", failure.code);
        put(object, "message", failure.getMessage());
        put(object, "data", new JSONObject());
        put(object, "elapsedMs", Math.max(0L, System.currentTimeMillis() - startedAt));
        return object;
    }

    // Converts a raw 64-byte r||s signature into a DER SEQUENCE of two INTEGERs.
    private static byte[] es256DerSignature(byte[] raw) {
        // Input of any other length is treated as DER already and passed through unchanged.
        if (raw.length != 64) {
            return raw;
        }
        byte[] r = unsignedDerInteger(raw, 0);
        byte[] s = unsignedDerInteger(raw, 32);
        // Layout is 0x30, length, 0x02, r length, r, 0x02, s length, s. With r and s at most 33
        // bytes each, the total is at most 72, so single short-form length bytes suffice.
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

    /**
     * Runs a deferred command on the BLE thread. An expired command and every exception become
     * error events, because the caller already received an accepted response and can learn the
     * outcome only by polling.
     */
    private static void execute(Command command) {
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
            Log.e(TAG, "event=command.exception action=" + command.action, exception);
            emitCommandFailure(command, "nativeException", "蓝牙命令执行异常", true);
        }
    }

    /**
     * Fails the active operation and then every queued one in order, each with an error event, a
     * failed ledger status and stored failure data. The two flags set outcome uncertainty
     * separately because the active request was already submitted while queued ones never were.
     */
    private static void failAllOperations(GattConnection connection, String code, String message, Integer nativeCode,
            boolean activeOutcomeUncertain, boolean queuedOutcomeUncertain) {
        Operation active = connection.activeOperation;
        connection.activeOperation = null;
        // Bumping generation voids the active operation's ATT timeout and any write pacing check.
        connection.generation += 1L;
        if (active != null) {
            connection.queuedBytes = Math.max(0, connection.queuedBytes - active.payloadSize);
            JSONObject data = operationFailureData(active, message);
            updateOperationLedger(active, "failed", code, activeOutcomeUncertain, true,
                    emitEvent(active.request, "error", connection, active, active.endpointId, data, code,
                            nativeCode, true, activeOutcomeUncertain));
            rememberOperationData(active, data);
        }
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

    /**
     * Clears the outstanding permission request and reports it as a retryable error event; does
     * nothing when no request is pending.
     */
    private static void failPendingAccess(String code, String message) {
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

    /**
     * Marks the current connection ready and reports connected with MTU, write limit, priority
     * result and grant profile, then calls submitNextOperation to start the queue. A connection
     * that is no longer current is ignored.
     */
    private static void finishConnected(GattConnection connection) {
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
        put(data, "profileId", connection.grant.profileId);
        put(data, "profileRevision", connection.grant.profileRevision);
        put(data, "minimumTransportTier", connection.grant.minimumTransportTier);
        emitEvent(connection.request, "connected", connection, null, null, data, null, null, true, false);
        submitNextOperation(connection);
    }

    /**
     * Called by the MTU timer. If negotiation is still pending it bumps mtuGeneration, falls back
     * to DelayUtils.defaultMtu, emits mtuChanged with code mtuNegotiationTimeout and finishes the
     * connection.
     */
    private static void finishConnectedWithMtuFallback(GattConnection connection, int requestedMtu) {
        if (isCurrent(connection) && "negotiatingMtu".equals(connection.state)) {
            connection.mtuGeneration += 1L;
            connection.mtu = DelayUtils.defaultMtu();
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

    /**
     * Ends an operation with an error event and a failed ledger status. For a write batch of which
     * the stack has already accepted a write, the outcome is uncertain and the connection is
     * poisoned, so no later operation can follow a half-applied batch; in every other case the
     * next queued operation is started unless the connection is already poisoned.
     */
    private static void finishOperationFailure(GattConnection connection, Operation operation, String code,
            String message, Integer nativeCode, boolean recoverable, boolean outcomeUncertain) {
        // Kind 7 is a writeBatch; once any chunk has gone out its outcome can no longer be known.
        boolean partialWrite = operation.kind == 7 && operation.writeIndex > 0;
        // Example: a batch of 5 writes failing in the callback of the third has writeIndex 2, so
        // partialWrite and uncertain are true, and since writeSubmitted is set the connection is
        // poisoned.
        boolean poison = operation.kind == 7 && operation.writeSubmitted && (outcomeUncertain || partialWrite)
                && isCurrent(connection) && !connection.poisoned;
        boolean uncertain = outcomeUncertain || partialWrite;
        if (poison) {
            connection.poisoned = true;
        }
        if (connection.activeOperation == operation) {
            connection.generation += 1L;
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

    /**
     * Completes the operation only if it is still the active one of the current connection, so a
     * late success after a timeout or cancel is ignored. It adds the action to data, emits the
     * kind's success event, stores data in the ledger for replays and starts the next queued
     * operation.
     */
    private static void finishOperationSuccess(GattConnection connection, Operation operation, JSONObject data) {
        if (isCurrent(connection) && connection.activeOperation == operation) {
            connection.generation += 1L;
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

    /**
     * Returns null for a missing activity, a missing BluetoothManager or any runtime failure, so
     * callers need only a null check.
     */
    private static BluetoothAdapter getAdapter(Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            BluetoothManager manager = (BluetoothManager) activity.getSystemService("bluetooth");
            if (manager == null) {
                return null;
            }
            return manager.getAdapter();
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Standalone capability query that defaults the action to getCapabilities when the request
     * omits it. It skips the command cache and the deadline check that dispatch applies.
     */
    @Keep
    public static String getCapabilities(String requestJson) {
        long startedAt = System.currentTimeMillis();
        try {
            Command command = Command.parse(requestJson, startedAt, "device.ble.getCapabilities.v2");
            if (!"device.ble.getCapabilities.v2".equals(command.action)) {
                return response(command, false, "invalidAction", "能力请求 action 不匹配", null).toString();
            }
            return response(command, true, null, null, capabilitiesJson()).toString();
        } catch (KernelFailureException exception) {
            return errorResponse(exception, startedAt).toString();
        }
    }

    /**
     * State of one running scan: the command that started it, its generation, the scanner and
     * callback used to stop it, and the per-device dedupe table. The timeout task stops the scan
     * only if this session is still current, so a timer left by a replaced scan does nothing.
     */
    static final class ScanSession {
        final Command request;
        final long generation;
        final BluetoothLeScanner scanner;
        final ScanCallback scanCallback;
        final long dedupeWindowMs;
        /**
         * Insertion-ordered, so the first key is the device tracked first, which handleScanResult
         * evicts when the table is full.
         */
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

    /**
     * Last emitted advertisement for one device: its elapsedRealtime timestamp and the content
     * fingerprint used for dedupe.
     */
    private static final class SeenAdvertisement {
        final long timestamp;
        final String fingerprint;

        SeenAdvertisement(long timestamp, String fingerprint) {
            this.timestamp = timestamp;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * Hex SHA-256 of the canonical grant JSON. It becomes the grantId of a signed grant, and
     * requireConnectionGrant recomputes it to detect a different grant on later commands; key
     * order in the sent grant does not affect it.
     */
    private static String grantFingerprint(JSONObject grant) throws BleException {
        try {
            return encodeHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonicalJson(grant).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception exception) {
            throw new BleException("invalidGrant", "BLE grant 无法生成指纹", false);
        }
    }

    /**
     * Reports an adapter broadcast to the active session through a synthetic command, since
     * emitEvent needs a session. When Bluetooth is turning off or is off, the scan and the
     * connection are stopped. Without an active session nothing is emitted or stopped.
     */
    private static void handleAdapterStateChanged(int state) {
        if (activeSessionId.isEmpty()) return;
        Command command = Command.createLocal(activeSessionId, "adapter-state", "device.ble.getAdapterState.v2");
        JSONObject data = adapterStateJson();
        put(data, "nativeState", state);
        emitEvent(command, "adapterStateChanged", connection, null, null, data, null, state, true, false);
        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            stopScanLocked("bluetoothOff", true, null);
            closeConnectionLocked("bluetoothOff", true, false, null);
        }
    }

    /**
     * Turns one scan result into an advertisement event unless it is stale or a repeat. A result
     * is dropped when its session is no longer current, when the device has no address, or when
     * the same device sent identical content within dedupeWindowMs. Example: with a 250 ms window,
     * a repeat after 100 ms with an unchanged fingerprint is dropped, while one after 300 ms or
     * with a new name is emitted.
     */
    static void handleScanResult(ScanSession session, ScanResult result) {
        if (scanSession != session || session.generation != scanGeneration || result == null) return;
        try {
            JSONObject advertisement = scanResultJson(result);
            String deviceId = advertisement.optString("id", "");
            if (deviceId.isEmpty()) return;
            long now = SystemClock.elapsedRealtime();
            String fingerprint = scanFingerprint(advertisement);
            SeenAdvertisement seen = session.devices.get(deviceId);
            if (seen != null && now - seen.timestamp < session.dedupeWindowMs && seen.fingerprint.equals(fingerprint)) {
                return;
            }
            // A device already tracked is refreshed in place, so eviction happens only to admit a
            // new address.
            if (seen == null && session.devices.size() >= MAX_SCAN_TRACKED_DEVICES) {
                Iterator<String> iterator = session.devices.keySet().iterator();
                if (iterator.hasNext()) session.devices.remove(iterator.next());
            }
            session.devices.put(deviceId, new SeenAdvertisement(now, fingerprint));
            emitEvent(session.request, "advertisement", null, null, null, advertisement, null, null, true, false);
        } catch (SecurityException | JSONException exception) {
            Log.w(TAG, "event=scan.result_rejected exception=" + exception.getClass().getSimpleName());
        }
    }

    private static boolean hasBleFeature(Activity activity) {
        return activity != null
                && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * On API 31 and later both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required; earlier versions
     * require ACCESS_FINE_LOCATION. A null activity counts as not granted.
     */
    private static boolean hasBlePermissions(Activity activity) {
        if (activity == null) return false;
        if (Build.VERSION.SDK_INT >= 31) {
            return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tells whether the session still has a journalled event beyond sequence; pollEvents uses it
     * for hasMore.
     */
    private static boolean hasJournalEventAfter(String sessionId, long sequence) {
        synchronized (JOURNAL_LOCK) {
            for (JournalEntry entry : JOURNAL) {
                if (sessionId.equals(entry.sessionId) && entry.sequence > sequence) return true;
            }
            return false;
        }
    }

    /**
     * Binds the kernel to an Activity. The manifest verifier is reset so its keys are read again
     * for this activity, the BLE thread is started, the adapter receiver is registered on the main
     * thread and the adapter is looked up on the BLE thread.
     */
    public static void init(Activity activity) {
        GenericBleKernel.activity = activity;
        manifestGrantVerifier = null;
        manifestGrantVerifierLoaded = false;
        ensureBleHandler();
        MAIN.post(() -> registerAdapterReceiver(activity));
        postBle(() -> adapter = getAdapter(activity));
        Log.i(TAG, "event=kernel.init api=" + Build.VERSION.SDK_INT);
    }

    /**
     * The seven actions that become queued ATT operations; dispatch enqueues them synchronously
     * instead of deferring them.
     */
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

    /**
     * A connection is current only while it is the installed one and its generation matches the
     * global counter; callbacks and timers check this first, so anything left over from a closed
     * or replaced connection is ignored.
     */
    static boolean isCurrent(GattConnection gattConnection) {
        return gattConnection != null && connection == gattConnection && gattConnection.connectionGeneration == connectionGeneration;
    }

    private static boolean isGrantVerifierConfigured() {
        return configuredGrantVerifier != null || manifestGrantVerifier() != null;
    }

    /**
     * Event types that end an operation; emitEvent derives operationTerminal from this list, so
     * writeProgress, operationQueued and connectionPoisoned stay non-terminal.
     */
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

    /**
     * Returns 0 for a session that has never had an event, so any positive acknowledgement from it
     * is out of range.
     */
    private static long lastSequenceForSession(String sessionId) {
        synchronized (JOURNAL_LOCK) {
            return valueOrZero(LAST_SEQUENCE_BY_SESSION.get(sessionId));
        }
    }

    /**
     * Builds the grant verifier once per init from, in order, the primary meta-data key, the
     * compat key and the bundled raw resource. A volatile flag lets later calls skip the lock. Any
     * failure is logged and leaves no verifier, so signed grants then fail with
     * grantVerifierUnavailable.
     */
    private static GrantVerifier manifestGrantVerifier() {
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
                        String keys = primaryKeys.trim().isEmpty() ? fallbackKeys : primaryKeys;
                        if (keys.trim().isEmpty()) keys = bundledGrantPublicKeys(current);
                        if (!keys.trim().isEmpty()) {
                            // The keys JSON maps key ids to a Base64 public key, given either
                            // directly as a string or under publicKeyBase64.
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

    /**
     * Largest write payload for the connection's current MTU, computed by DelayUtils with
     * MAX_ATTRIBUTE_VALUE_BYTES as the cap.
     */
    private static int maxWriteBytes(GattConnection gattConnection) {
        return DelayUtils.maxWriteBytes(gattConnection.mtu, MAX_ATTRIBUTE_VALUE_BYTES);
    }

    static JSONObject messageData(String message) {
        JSONObject data = new JSONObject();
        put(data, "message", message == null ? "" : message);
        return data;
    }

    /**
     * Called by the host when the app goes to the background. A connection that is not ready, is
     * poisoned, or has queued or active work is closed; when an operation is active the close
     * counts as canceled by the caller.
     */
    public static void onBackground() {
        // Scanning always stops; an idle ready connection is kept open.
        postBle(() -> {
            stopScanLocked("appBackground", true, null);
            GattConnection current = connection;
            if (current != null && "ready".equals(current.state)
                    && !current.poisoned
                    && current.activeOperation == null && current.pendingOperations.isEmpty()) {
                Log.i(TAG, "event=connection.background_retained sessionId=" + current.request.sessionId);
                return;
            }
            closeConnectionLocked("appBackground", true, current != null && current.activeOperation != null, null);
        });
    }

    /**
     * Publishes a notification or indication value as a characteristicValue event. The endpointId
     * is the one recorded at subscribe time, else the current handle, else the characteristicKey
     * string, so every value carries some endpoint id.
     */
    static void onCharacteristicChanged(GattConnection gattConnection, BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!isCurrent(gattConnection) || gattConnection.gatt != gatt || !gattConnection.connected
                || characteristic == null) return;
        String handle = gattConnection.characteristicHandles.get(characteristic);
        String endpointId = gattConnection.subscribedEndpointIds.get(characteristicKey(characteristic));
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

    /**
     * Completes a characteristic read with its value as Base64, or fails it with the GATT status
     * as nativeCode; a callback that does not match the active read is ignored.
     */
    static void onCharacteristicRead(GattConnection gattConnection, BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Operation type 4: characteristic read.
        Operation operation = currentOperation(gattConnection, gatt, 4, characteristic, null);
        if (operation == null) return;
        // Bumping generation first voids the step's ATT timeout before the result is processed.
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

    /**
     * Handles the callback for one write of a batch. Each success is recorded, reported as
     * writeProgress and noted in the ledger; after the last write the batch completes with all
     * per-write results, otherwise the next write is submitted after pacing. A failing status ends
     * the batch with an uncertain outcome, which poisons the connection because a write was
     * already submitted.
     */
    static void onCharacteristicWrite(GattConnection gattConnection, BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        // Operation type 7: characteristic write batch.
        Operation operation = currentOperation(gattConnection, gatt, 7, characteristic, null);
        if (operation == null) return;
        // Bumping generation voids the timeout armed for the write that just finished.
        gattConnection.generation++;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finishOperationFailure(gattConnection, operation, "characteristicWriteFailed",
                    "特征写入失败", status, true, true);
            return;
        }
        // writeIndex indexes the write currently in flight. It is advanced only after that write's
        // result is recorded, so writes complete strictly in order.
        PendingWrite write = operation.writes.get(operation.writeIndex);
        JSONObject writeResult = new JSONObject();
        put(writeResult, "endpointHandle", write.endpoint.handle);
        put(writeResult, "writeMode", write.resolvedWriteMode);
        // The completion label shows whether the peer acknowledged the write or it was only handed
        // to the stack.
        put(writeResult, "completion", "withResponse".equals(write.resolvedWriteMode)
                ? "acknowledged" : "submitted");
        put(writeResult, "byteCount", write.value.length);
        operation.results.put(writeResult);
        operation.writeIndex++;
        JSONObject progress = new JSONObject();
        put(progress, "completedWrites", operation.writeIndex);
        put(progress, "totalWrites", operation.writes.size());
        put(progress, "result", writeResult);
        long progressSequence = emitEvent(operation.request, "writeProgress", gattConnection,
                operation, write.endpointId, progress, null, null, true, false);
        // Status stays active, but lastEventSequence moves to this progress event so a replay
        // points at the newest progress.
        updateOperationLedger(operation, "active", null, false, false, progressSequence);
        if (operation.writeIndex >= operation.writes.size()) {
            JSONObject data = new JSONObject();
            put(data, "writeCount", operation.writes.size());
            put(data, "byteCount", operation.payloadSize);
            put(data, "writeMode", write.resolvedWriteMode);
            put(data, "completion", "withResponse".equals(write.resolvedWriteMode)
                    ? "attAcknowledged" : "submittedAndPaced");
            put(data, "writeResults", operation.results);
            finishOperationSuccess(gattConnection, operation, data);
            return;
        }
        Runnable next = () -> submitFollowingWrite(gattConnection, operation);
        // The next write is paced by minIntervalMs measured from when this write was sent. For
        // example, minIntervalMs 20 with 15 ms elapsed waits 5 ms; if the delay has already passed,
        // the write is submitted inline.
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - write.lastWriteTime);
        long remaining = Math.max(0L, write.minIntervalMs - elapsed);
        if (remaining > 0) postBleDelayed(next, boundedDelay(operation.request, remaining));
        else next.run();
    }

    /**
     * Drives the connection state machine. A retiring GATT runs its cleanup on disconnect and is
     * otherwise ignored, and a GATT not belonging to the current connection is closed. A failure
     * status or disconnect fails all operations, emits disconnected and closes the GATT. On
     * connect it requests a connection priority and then either finishes at once or requests the
     * MTU and waits for onMtuChanged or a timeout.
     */
    static void onConnectionStateChange(GattConnection gattConnection, BluetoothGatt gatt,
                                        int status, int newState) {
        // Retiring GATTs are checked first so that their disconnect triggers retireGatt's cleanup,
        // which closes the GATT and emits the deferred disconnected event.
        Runnable retiredCleanup = retiringGatts.get(gatt);
        if (retiredCleanup != null) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) retiredCleanup.run();
            return;
        }
        if (!isCurrent(gattConnection) || gattConnection.gatt != gatt) {
            safeClose(gatt);
            return;
        }
        // Any non-success status is treated as a disconnect, even when newState reports connected.
        if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Advancing stateSequence voids the connect or MTU timeout armed earlier.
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
            // The connection is cleared and the GATT closed at once here, without going through
            // retireGatt.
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
            // Unknown priority names fall back to balanced.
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
            gattConnection.connectionPriorityAccepted = priorityAccepted;
            // requestedMtu is clamped to 0..517; any value up to 23 skips negotiation.
            int requestedMtu = clampInteger(options.optInt("requestedMtu", 0), 0, 517);
            // 23 is the default ATT MTU.
            if (requestedMtu <= 23) {
                finishConnected(gattConnection);
                return;
            }
            boolean mtuRequested = false;
            try {
                mtuRequested = gatt.requestMtu(requestedMtu);
            } catch (RuntimeException ignored) {
                // The connection remains usable with the default ATT MTU.
            }
            // A refused MTU request is reported with code mtuRequestRejected, and the connection
            // still finishes with its current MTU.
            if (!mtuRequested) {
                JSONObject mtuEvent = new JSONObject();
                put(mtuEvent, "requestedMtu", requestedMtu);
                put(mtuEvent, "mtu", gattConnection.mtu);
                emitEvent(gattConnection.request, "mtuChanged", gattConnection, null, null, mtuEvent,
                        "mtuRequestRejected", null, true, false);
                finishConnected(gattConnection);
                return;
            }
            // The negotiatingMtu state keeps enqueueAttOperation and submitNextOperation away
            // until finishConnected sets ready.
            gattConnection.state = "negotiatingMtu";
            long negotiationSequence = ++gattConnection.stateSequence;
            long mtuTimeoutMs = clampLong(options.optLong("mtuTimeoutMs", DEFAULT_MTU_TIMEOUT_MS), 1_000L, 30_000L);
            postBleDelayed(() -> {
                if (!isCurrent(gattConnection) || gattConnection.stateSequence != negotiationSequence
                        || !"negotiatingMtu".equals(gattConnection.state)) return;
                finishConnectedWithMtuFallback(gattConnection, requestedMtu);
            }, boundedDelay(gattConnection.request, mtuTimeoutMs));
        }
    }

    /**
     * Completes a descriptor read with its value as Base64, or fails it with the GATT status; a
     * callback for any other descriptor is ignored.
     */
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

    /**
     * Completes a CCCD write for subscribe or unsubscribe, or a plain descriptor write. It matches
     * the descriptor object directly because three kinds share this callback. On success the
     * subscription map records or forgets the endpointId that labels later notifications.
     */
    static void onDescriptorWrite(GattConnection gattConnection, BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        // Operation types: 2 = subscribe, 3 = unsubscribe, 6 = descriptor write.
        Operation operation = gattConnection.activeOperation;
        if (!isCurrent(gattConnection) || gattConnection.gatt != gatt || operation == null
                || operation.descriptor != descriptor
                || (operation.kind != 6
                && operation.kind != 2
                && operation.kind != 3)) return;
        gattConnection.generation++;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (operation.kind == 2
                    || operation.kind == 3) {
                BluetoothGattCharacteristic characteristic = operation.characteristic;
                if (characteristic != null) {
                    try {
                        // Restores the previous local routing: true re-enables notifications after
                        // a failed unsubscribe, false disables them after a failed subscribe.
                        gatt.setCharacteristicNotification(characteristic,
                                operation.kind == 3);
                    } catch (RuntimeException ignored) {
                        // Best-effort rollback before the terminal failure.
                    }
                }
            }
            finishOperationFailure(gattConnection, operation,
                    "descriptorWriteFailed", "描述符写入失败", status, true, false);
            return;
        }
        if (operation.kind == 2) {
            BluetoothGattCharacteristic characteristic = operation.characteristic;
            if (characteristic != null) {
                gattConnection.subscribedEndpointIds.put(characteristicKey(characteristic), operation.endpointId);
            }
        } else if (operation.kind == 3 && operation.characteristic != null) {
            gattConnection.subscribedEndpointIds.remove(characteristicKey(operation.characteristic));
        }
        JSONObject data = new JSONObject();
        if (operation.endpoint != null) put(data, "endpointHandle", operation.endpoint.handle);
        if (operation.kind == 2
                || operation.kind == 3) {
            put(data, "enabled", operation.kind == 2);
            put(data, "mode", operation.subscriptionMode);
        }
        finishOperationSuccess(gattConnection, operation, data);
    }

    /**
     * Called by the host when the app returns to the foreground. If an openSettings request is
     * pending, emits settingsReturned telling whether its condition, permission granted or
     * Bluetooth on, now holds; the request is cleared first so it is answered only once.
     */
    public static void onForeground() {
        postBle(() -> {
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

    /**
     * Accepts MTU results only while negotiating, so a late callback after the timeout fallback is
     * ignored. On success the MTU is stored with 23 as the floor; on failure the current value
     * stays and the event carries mtuNegotiationFailed. Either way the connection then finishes.
     */
    static void onMtuChanged(GattConnection gattConnection, BluetoothGatt gatt, int mtu, int status) {
        if (!isCurrent(gattConnection) || gattConnection.gatt != gatt
                || !"negotiatingMtu".equals(gattConnection.state)) return;
        // Advancing stateSequence makes the pending MTU timer find a different value and do
        // nothing.
        gattConnection.stateSequence++;
        if (status == BluetoothGatt.GATT_SUCCESS) {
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

    /**
     * Host activities forward permission results here; returns true when the code belongs to this
     * kernel. Permission is re-read with hasBlePermissions instead of trusting grantResults, and a
     * denial is classified as ordinary or permanent.
     */
    public static boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) return false;
        postBle(() -> {
            PendingAccess pending = pendingAccess;
            pendingAccess = null;
            if (pending == null) return;
            boolean granted = hasBlePermissions(activity);
            JSONObject data = adapterStateJson();
            put(data, "granted", granted);
            emitEvent(pending.request, "accessResult", null, null, null, data,
                    granted ? null : permissionDeniedCode(activity), null, true, false);
        });
        return true;
    }

    /**
     * Idempotency record for one sessionId|operationId: the payload fingerprint, the connection
     * and request that first submitted it, its status (accepted, queued, active, completed, failed
     * or canceled), and the last result data returned on replays.
     */
    private static final class OperationLedgerEntry {
        final String fingerprint;
        final String connectionId;
        final String firstRequestId;
        String status = "accepted";
        String errorCode;
        String resultJson = "{}";
        boolean outcomeUncertain;
        boolean finished;
        long lastEventSequence;

        OperationLedgerEntry(String fingerprint, String connectionId, String firstRequestId) {
            this.fingerprint = fingerprint;
            this.connectionId = connectionId;
            this.firstRequestId = firstRequestId;
        }

        /**
         * Returns a fresh parse on each call, so callers can add fields without changing the
         * stored JSON.
         */
        JSONObject resultObject() {
            try {
                return new JSONObject(resultJson);
            } catch (JSONException ignored) {
                return new JSONObject();
            }
        }

        /**
         * A zero eventSequence, as returned for a session-less command or passed by
         * submitNextOperation, keeps the previous value.
         */
        void update(String status, String errorCode, boolean outcomeUncertain, boolean finished, long eventSequence) {
            this.status = status;
            this.errorCode = errorCode;
            this.outcomeUncertain = outcomeUncertain;
            this.finished = finished;
            if (eventSequence > 0) this.lastEventSequence = eventSequence;
        }
    }

    /**
     * Returns granted when held; otherwise denied if the kernel has asked before, as recorded by
     * requestAccess, and notDetermined if not; unknown without an activity.
     */
    private static String permissionState(Activity current) {
        if (hasBlePermissions(current)) return "granted";
        if (current == null) return "unknown";
        SharedPreferences preferences = current.getSharedPreferences("generic_ble_kernel_v2", Activity.MODE_PRIVATE);
        return preferences.getBoolean("permissionRequested", false) ? "denied" : "notDetermined";
    }

    /**
     * After at least one request, a permission whose rationale should not be shown counts as
     * permanently denied; on API 31 and later either of the two permissions is enough.
     */
    private static String permissionDeniedCode(Activity current) {
        if (current == null) return "permissionDenied";
        SharedPreferences preferences = current.getSharedPreferences("generic_ble_kernel_v2", Activity.MODE_PRIVATE);
        if (!preferences.getBoolean("permissionRequested", false)) return "permissionDenied";
        boolean permanentlyDenied;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permanentlyDenied = !current.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)
                    || !current.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            permanentlyDenied = !current.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return permanentlyDenied ? "permissionPermanentlyDenied" : "permissionDenied";
    }

    /**
     * Abandons a connection whose ATT state can no longer be trusted: it marks the connection
     * poisoned, emits connectionPoisoned, fails every operation with the given uncertainty,
     * detaches it, disconnects and closes the GATT at once and emits disconnected with reason
     * poisoned. It does nothing for a connection that is no longer current, so repeated triggers
     * emit only once.
     */
    static void poisonConnection(GattConnection gattConnection, String reason, String message, Integer nativeCode, boolean outcomeUncertain) {
        if (!isCurrent(gattConnection)) return;
        gattConnection.poisoned = true;
        JSONObject poisoned = new JSONObject();
        put(poisoned, "reason", reason);
        put(poisoned, "state", "poisoned");
        emitEvent(gattConnection.request, "connectionPoisoned", gattConnection, gattConnection.activeOperation,
                gattConnection.activeOperation == null ? null : gattConnection.activeOperation.endpointId, poisoned, reason, nativeCode, true, outcomeUncertain);
        failAllOperations(gattConnection, reason, message, nativeCode, outcomeUncertain, outcomeUncertain);
        connection = null;
        BluetoothGatt gatt = gattConnection.gatt;
        gattConnection.gatt = null;
        gattConnection.connected = false;
        gattConnection.generation += 1L;
        // Closing directly instead of through retireGatt means the address is never added to
        // retiringDevices, so a new connect to it is not refused.
        safeDisconnectAndClose(gatt);
        JSONObject disconnected = new JSONObject();
        put(disconnected, "state", "disconnected");
        put(disconnected, "reason", "poisoned");
        emitEvent(gattConnection.request, "disconnected", gattConnection, null, null, disconnected, reason, nativeCode, true, outcomeUncertain);
    }

    /**
     * Completes a discoverGatt operation with the full GATT database and fresh handles; a graph
     * over the limits fails with gattGraphTooLarge after the handles just issued are dropped.
     */
    static void onServicesDiscovered(GattConnection gattConnection, BluetoothGatt gatt, int status) {
        Operation operation = currentOperation(gattConnection, gatt, 1, null, null);
        if (operation == null) return;
        gattConnection.discoveryCount += 1L;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finishOperationFailure(gattConnection, operation, "gattDiscoveryFailed", "GATT 服务发现失败", status, true, false);
            return;
        }
        try {
            JSONObject database = buildGattDatabase(gattConnection);
            // A truncated graph is never handed out; the cached database is dropped instead.
            if (database.optBoolean("truncated", false)) {
                gattConnection.refreshGattCache();
                finishOperationFailure(gattConnection, operation, "gattGraphTooLarge",
                        "GATT graph 超过原生内核上限，未返回不完整图", null, false, false);
                return;
            }
            finishOperationSuccess(gattConnection, operation, database);
        } catch (JSONException error) {
            finishOperationFailure(gattConnection, operation, "gattDatabaseEncodeFailed", "GATT 数据库编码失败", null, true, false);
        }
    }

    // Short 16- and 32-bit UUIDs are expanded with the Bluetooth base UUID.
    private static UUID parseBleUuid(String value) {
        // Braces and dashes are stripped first. Example: 180D expands to
        // 0000180d-0000-1000-8000-00805f9b34fb, and anything that is not 4, 8 or 32 hex digits
        // afterwards throws IllegalArgumentException.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.US)
                .replace("{", "").replace("}", "").replace("-", "");
        if (normalized.matches("[0-9a-f]{4}")) {
            normalized = "0000" + normalized + "00001000800000805f9b34fb";
        } else if (normalized.matches("[0-9a-f]{8}")) {
            normalized = normalized + "00001000800000805f9b34fb";
        }
        if (!normalized.matches("[0-9a-f]{32}")) throw new IllegalArgumentException("uuid");
        return UUID.fromString(normalized.substring(0, 8)
                + "-" + normalized.substring(8, 12)
                + "-" + normalized.substring(12, 16)
                + "-" + normalized.substring(16, 20)
                + "-" + normalized.substring(20));
    }

    /**
     * Delays below 1 ms are raised to 1 ms.
     */
    private static void postBleDelayed(Runnable runnable, long delayMs) {
        ensureBleHandler();
        bleHandler.postDelayed(runnable, Math.max(1L, delayMs));
    }

    /**
     * Combines 1m, 2m and coded, in any letter case, into a PHY mask; unknown names are ignored,
     * and 0 means no preference, which is also returned below API 26.
     */
    private static int parsePhyMask(JSONArray values) {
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

    /**
     * Builds Android scan filters from serviceUuids, one filter per UUID, and from structured
     * filters that combine service UUID, name, address, manufacturer data and service data within
     * one filter. Android reports a result matching any filter in the list, so more entries widen
     * the scan. Any malformed entry rejects the whole scan with invalidScanFilter.
     */
    private static List<ScanFilter> parseScanFilters(JSONObject payload) throws BleException {
        JSONArray structured = payload.optJSONArray("filters");
        JSONArray serviceUuids = payload.optJSONArray("serviceUuids");
        int structuredCount = structured == null ? 0 : structured.length();
        int serviceCount = serviceUuids == null ? 0 : serviceUuids.length();
        int total = structuredCount + serviceCount;
        if (total == 0) return Collections.emptyList();
        if (total > MAX_SCAN_FILTERS) {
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
                    // companyId must fit the 16-bit Bluetooth company identifier.
                    if (companyId < 0 || companyId > 65535) throw new IllegalArgumentException("companyId");
                    byte[] data = decodeBase64(manufacturer, "dataBase64", 512, true);
                    byte[] mask = decodeOptionalBase64(manufacturer, "maskBase64", 512);
                    // A mask must be exactly as long as the data it masks.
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

    /**
     * Unknown scanMode values default to low latency; reportDelayMs is clamped to 0..5000, where 0
     * delivers results one at a time.
     */
    private static ScanSettings parseScanSettings(JSONObject payload) {
        String scanMode = payload.optString("scanMode", "lowLatency");
        int nativeMode = "lowPower".equals(scanMode) ? ScanSettings.SCAN_MODE_LOW_POWER
                : "balanced".equals(scanMode) ? ScanSettings.SCAN_MODE_BALANCED : ScanSettings.SCAN_MODE_LOW_LATENCY;
        long reportDelayMs = clampLong(payload.optLong("reportDelayMs", 0L), 0L, 5000L);
        return new ScanSettings.Builder()
                .setScanMode(nativeMode)
                .setReportDelay(reportDelayMs)
                .build();
    }

    /**
     * Opens the Bluetooth settings or this app's details screen from the main thread. Only one
     * request may wait at a time, and its answer comes later from onForeground as
     * settingsReturned. If the activity is gone or the intent fails, the pending request is failed
     * back on the BLE thread.
     */
    private static void openSettings(Command command) throws BleException {
        if (!requireCurrentSession(command)) return;
        if (activity == null) throw new BleException("activityUnavailable", "Activity 尚未初始化", true);
        String target = command.payload.optString("target", "").trim();
        if (!"bluetooth".equals(target) && !"permission".equals(target)) {
            throw new BleException("invalidTarget", "设置目标必须是 bluetooth 或 permission", false);
        }
        if (pendingSettings != null) throw new BleException("settingsRequestBusy", "系统设置请求正在进行", true);
        pendingSettings = new PendingSettings(command, target);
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
                emitEvent(command, "settingsOpened", null, null, null, data, null, null, true, false);
            } catch (RuntimeException error) {
                postBle(() -> failPendingSettings("settingsUnavailable", "无法打开系统设置"));
            }
        });
    }

    /**
     * Builds the synchronous answer to an enqueue or replay from the ledger entry. Completed
     * operations return success with the stored result, queued or active ones return success with
     * accepted true, and failed or canceled ones return an error whose code is the stored
     * errorCode, or operationFailed or operationCanceled when none was stored.
     */
    private static JSONObject operationDispatchResponse(Command command, Operation operation,
            OperationLedgerEntry entry, boolean replayed) {
        JSONObject data = entry.resultObject();
        // accepted turns false once the operation is finished; state and status, and
        // idempotentReplay and replayed, carry the same values under two names.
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
        if ("completed".equals(entry.status)) {
            put(data, "completed", Boolean.TRUE);
            put(data, "terminalEventType", operationSuccessEventType(operation));
            return response(command, true, null, null, data);
        }
        if (!"failed".equals(entry.status) && !"canceled".equals(entry.status)) {
            return response(command, true, null, null, data);
        }
        String code = entry.errorCode;
        if (code == null) code = "canceled".equals(entry.status) ? "operationCanceled" : "operationFailed";
        String message = data.optString("message", "该 operationId 的原操作已终止");
        put(data, "terminalCode", code);
        put(data, "terminalEventType", "error");
        return response(command, false, code, message, data);
    }

    /**
     * Failure payload with a message. For write batches it adds progress, where failedWriteIndex
     * equals the number of completed writes: 2 completed of 5 means write index 2 failed.
     */
    private static JSONObject operationFailureData(Operation operation, String message) {
        JSONObject data = messageData(message);
        if (operation != null && operation.kind == 7) {
            put(data, "completedWrites", operation.writeIndex);
            put(data, "totalWrites", operation.writes.size());
            put(data, "failedWriteIndex", operation.writeIndex);
            put(data, "partialWrite", operation.writeIndex > 0);
            put(data, "writeSubmissionAccepted", operation.writeSubmitted);
            if (!operation.writes.isEmpty()) {
                // Reports the first write's requested mode, which may still be auto.
                put(data, "writeMode", operation.writes.get(0).writeMode);
            }
            put(data, "writeResults", operation.results);
        }
        return data;
    }

    /**
     * Hex SHA-256 of the action and the canonical payload.
     */
    private static String operationFingerprint(Command command) throws BleException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((command.action + "|" + canonicalJson(command.payload)).getBytes(StandardCharsets.UTF_8));
            return encodeHex(digest);
        } catch (Exception error) {
            throw new BleException("operationFingerprintFailed", "无法生成操作幂等指纹", false);
        }
    }

    private static String operationLedgerKey(String sessionId, String operationId) {
        return sessionId + "|" + operationId;
    }

    /**
     * Maps an operation kind to its success event type; every type returned here is listed in
     * isOperationTerminalEvent.
     */
    private static String operationSuccessEventType(Operation operation) {
        switch (operation.kind) {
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

    /**
     * Returns up to limit events of the session with sequence above afterSequence, in journal
     * order, without removing them; only ackEvents removes. The result also carries the
     * acknowledgement and drop watermarks. Example: afterSequence 10, limit 2 and session entries
     * 11, 12 and 15 return 11 and 12 with lastReturnedSequence 12 and hasMore true.
     */
    private static JSONObject pollEvents(Command command) {
        long afterSequence = Math.max(0L, command.payload.optLong("afterSequence", 0L));
        // maxEvents wins over limit when both are present; the count is clamped to 1..256 and
        // defaults to 100.
        String limitKey = command.payload.has("maxEvents") ? "maxEvents" : "limit";
        int limit = clampInteger(command.payload.optInt(limitKey, 100), 1, MAX_POLL_EVENTS);
        JSONArray events = new JSONArray();
        long droppedThrough;
        long ackedThrough;
        long droppedAdvertisements;
        long droppedCriticalEvents;
        long oldestSequence = 0L;
        long lastReturned = afterSequence;
        synchronized (JOURNAL_LOCK) {
            droppedThrough = valueOrZero(DROPPED_THROUGH.get(command.sessionId));
            ackedThrough = valueOrZero(ACKED_THROUGH.get(command.sessionId));
            droppedAdvertisements = valueOrZero(DROPPED_ADVERTISEMENT_COUNT.get(command.sessionId));
            droppedCriticalEvents = valueOrZero(DROPPED_CRITICAL_EVENT_COUNT.get(command.sessionId));
            Iterator<JournalEntry> iterator = JOURNAL.iterator();
            while (iterator.hasNext()) {
                JournalEntry entry = iterator.next();
                if (!command.sessionId.equals(entry.sessionId)) continue;
                // oldestSequence is the first of this session's entries still in the journal,
                // whether or not it is returned.
                if (oldestSequence == 0L) oldestSequence = entry.sequence;
                if (entry.sequence > afterSequence) {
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
        long latestSequence = lastSequenceForSession(command.sessionId);
        put(data, "latestSequence", latestSequence);
        put(data, "oldestSequence", oldestSequence);
        put(data, "newestSequence", latestSequence);
        put(data, "ackedThroughSequence", ackedThrough);
        put(data, "droppedThroughSequence", droppedThrough);
        put(data, "droppedAdvertisementCount", droppedAdvertisements);
        put(data, "droppedCriticalEventCount", droppedCriticalEvents);
        put(data, "hasGap", afterSequence < droppedThrough);
        // Checked after the lock is released, so an event appended in between can make hasMore
        // true.
        put(data, "hasMore", hasJournalEventAfter(command.sessionId, lastReturned));
        return data;
    }

    /**
     * Queues work on the BLE thread, creating the thread first if needed.
     */
    static void postBle(Runnable runnable) {
        ensureBleHandler();
        bleHandler.post(runnable);
    }

    // Resolves every write of the batch once; all writes must end up in the same write mode.
    private static void prepareWriteBatch(GattConnection gattConnection, Operation operation) throws EndpointException {
        // Runs once per batch, before its first write; each later write is checked again only for
        // its own endpoint in submitOperationStep.
        if (operation.writesPrepared) return;
        String batchMode = null;
        for (PendingWrite write : operation.writes) {
            BluetoothGattCharacteristic characteristic = resolveCharacteristic(gattConnection, write.endpoint);
            gattConnection.grant.checkEndpoint("device.ble.writeBatch.v2", characteristic, write.value.length);
            String mode = write.writeMode;
            int requiredProperty = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            // auto picks withResponse when the characteristic supports it, else withoutResponse,
            // else fails with writeUnsupported. Example: explicit withoutResponse items plus an
            // auto item on a characteristic with PROPERTY_WRITE resolve to mixed modes and fail
            // here.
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
            if (write.value.length > maxWriteBytes(gattConnection)) {
                throw new EndpointException("valueTooLarge",
                        "写入数据超过当前 MTU 的应用载荷上限 " + maxWriteBytes(gattConnection));
            }
            if (batchMode == null) {
                batchMode = mode;
            } else if (!batchMode.equals(mode)) {
                throw new EndpointException("mixedWriteModes",
                        "同一 writeBatch 的所有 writes 必须解析为同一种 writeMode");
            }
            write.resolvedWriteMode = mode;
        }
        operation.writesPrepared = true;
    }

    /**
     * Swallows JSONException so building responses and events needs no try blocks; a value that
     * cannot be stored is simply left out.
     */
    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Called with JOURNAL_LOCK held; raises the session's dropped-through watermark and counts the
     * loss as an advertisement or as a critical event.
     */
    private static void recordJournalDrop(JournalEntry entry) {
        Map<String, Long> through = DROPPED_THROUGH;
        long droppedThrough = valueOrZero(through.get(entry.sessionId));
        through.put(entry.sessionId, Math.max(droppedThrough, entry.sequence));
        if (entry.droppable) {
            Map<String, Long> counts = DROPPED_ADVERTISEMENT_COUNT;
            long count = valueOrZero(counts.get(entry.sessionId));
            counts.put(entry.sessionId, count + 1L);
            return;
        }
        Map<String, Long> counts = DROPPED_CRITICAL_EVENT_COUNT;
        long count = valueOrZero(counts.get(entry.sessionId));
        counts.put(entry.sessionId, count + 1L);
    }

    /**
     * Registers the adapter state receiver on the main thread, only once and only while the
     * activity is still the bound one; each broadcast is forwarded to the BLE thread. On API 33
     * and later it is registered as not exported. A registration failure is logged and leaves the
     * receiver unset.
     */
    private static void registerAdapterReceiver(Activity activity) {
        if (GenericBleKernel.activity == activity && adapterStateReceiver == null) {
            adapterStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!"android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                        return;
                    }
                    // Integer.MIN_VALUE marks a missing extra; it matches neither STATE_OFF nor
                    // STATE_TURNING_OFF, so only the adapterStateChanged event results.
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                    GenericBleKernel.postBle(() -> GenericBleKernel.handleAdapterStateChanged(state));
                }
            };
            try {
                IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.registerReceiver(adapterStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    return;
                }
                activity.registerReceiver(adapterStateReceiver, filter);
                return;
            } catch (RuntimeException error) {
                adapterStateReceiver = null;
                Log.w(TAG, "event=adapter_receiver.register_failed", error);
                return;
            }
        }
    }

    /**
     * Detaches an activity and is ignored unless it is the bound one. The receiver is unregistered
     * on the main thread, and on the BLE thread the scan and connection are stopped, pending
     * requests dropped and the session cleared; the activity is checked again there in case init
     * ran in between.
     */
    public static void release(Activity activity) {
        if (GenericBleKernel.activity != activity) {
            return;
        }
        MAIN.post(() -> unregisterAdapterReceiver(activity));
        postBle(() -> {
            if (GenericBleKernel.activity != activity) {
                return;
            }
            stopScanLocked("activityDestroyed", true, null);
            closeConnectionLocked("activityDestroyed", true, false, null);
            pendingAccess = null;
            pendingSettings = null;
            activeSessionId = "";
            adapter = null;
            GenericBleKernel.activity = null;
        });
    }

    /**
     * Stores an operation's final data as JSON text in its ledger entry so a replay can return it.
     */
    private static void rememberOperationData(Operation operation, JSONObject data) {
        OperationLedgerEntry entry = OPERATION_LEDGER.get(
                operationLedgerKey(operation.request.sessionId, operation.operationId));
        if (entry != null) {
            entry.resultJson = data == null ? "{}" : data.toString();
        }
    }

    private static void removeBleCallback(Runnable runnable) {
        Handler handler = GenericBleKernel.bleHandler;
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Asks for Bluetooth permissions. Unlike scan and connect, it takes over the session only when
     * nothing is running. If permission is already held, accessResult is emitted at once;
     * otherwise the request waits in pendingAccess, the permissionRequested flag is saved and the
     * dialog is launched on the main thread, answered later through onRequestPermissionsResult.
     */
    private static void requestAccess(Command command) throws BleException {
        activateSession(command, false);
        Activity activity = GenericBleKernel.activity;
        if (activity == null) {
            throw new BleException("activityUnavailable", "Activity \u5c1a\u672a\u521d\u59cb\u5316", true);
        }
        if (hasBlePermissions(activity)) {
            JSONObject data = adapterStateJson();
            put(data, "granted", Boolean.TRUE);
            emitEvent(command, "accessResult", null, null, null, data, null, null, true, false);
            return;
        }
        if (pendingAccess != null) {
            throw new BleException("accessRequestBusy", "\u5df2\u6709\u6743\u9650\u8bf7\u6c42\u6b63\u5728\u8fdb\u884c", true);
        }
        pendingAccess = new PendingAccess(command);
        // The flag is written before the dialog opens, so permissionState and permissionDeniedCode
        // can tell a denial from never having asked.
        activity.getSharedPreferences("generic_ble_kernel_v2", Context.MODE_PRIVATE).edit()
                .putBoolean("permissionRequested", true).apply();
        MAIN.post(() -> {
            Activity current = GenericBleKernel.activity;
            if (current == null) {
                postBle(() -> failPendingAccess("activityUnavailable", "Activity \u5df2\u91ca\u653e"));
                return;
            }
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    current.requestPermissions(new String[]{"android.permission.BLUETOOTH_SCAN",
                            "android.permission.BLUETOOTH_CONNECT"}, PERMISSION_REQUEST_CODE);
                    return;
                }
                current.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, PERMISSION_REQUEST_CODE);
                return;
            } catch (RuntimeException error) {
                postBle(() -> failPendingAccess("accessRequestFailed",
                        "\u7cfb\u7edf\u6743\u9650\u8bf7\u6c42\u542f\u52a8\u5931\u8d25"));
                return;
            }
        });
    }

    /**
     * Returns the connection only if it was opened by the command's session; otherwise fails with
     * retryable notConnected.
     */
    private static GattConnection requireConnection(Command command) throws BleException {
        GattConnection connection = GenericBleKernel.connection;
        if (connection == null || !command.sessionId.equals(connection.request.sessionId)) {
            throw new BleException("notConnected", "\u5f53\u524d session \u6ca1\u6709 GATT \u8fde\u63a5", true);
        }
        return connection;
    }

    /**
     * Checks a later command against the grant fixed at connect. A signed grant must not be
     * swapped, meaning a grant sent again must have the same fingerprint, while omitting it is
     * allowed; legacy grants skip that check. The grant must also still be within its window and
     * allow the action.
     */
    private static void requireConnectionGrant(Command command, GattConnection connection) throws BleException {
        if (connection.grant == null) {
            throw new BleException("grantRequired",
                    "\u8fde\u63a5\u6ca1\u6709\u6709\u6548\u7684 Bundle profile \u6216\u7b7e\u540d grant", false);
        }
        JSONObject requestedGrant = command.payload.optJSONObject("grant");
        BleGrant grant = connection.grant;
        if (!grant.legacy && requestedGrant != null && !grant.grantId.equals(grantFingerprint(requestedGrant))) {
            throw new BleException("grantChanged", "\u8fde\u63a5\u671f\u95f4\u4e0d\u5f97\u5207\u6362 BLE grant", false);
        }
        connection.grant.checkAction(command.action);
    }

    /**
     * Used by deferred commands: reports staleSession as an event and returns false instead of
     * throwing.
     */
    private static boolean requireCurrentSession(Command command) {
        if (command.sessionId.equals(activeSessionId)) {
            return true;
        }
        emitCommandFailure(command, "staleSession", "sessionId \u5df2\u5931\u6548", false);
        return false;
    }

    private static void requireProperty(BluetoothGattCharacteristic characteristic, int property, String code,
            String message) throws EndpointException {
        if ((characteristic.getProperties() & property) == 0) {
            throw new EndpointException(code, message);
        }
    }

    /**
     * Requires a non-empty trimmed value that also passes validId.
     */
    private static String requiredId(JSONObject object, String field) throws BleException {
        String value = requiredString(object, field);
        if (!validId(value)) {
            throw new BleException("invalidId", field + " \u683c\u5f0f\u65e0\u6548", false);
        }
        return value;
    }

    private static String requiredString(JSONObject object, String field) throws BleException {
        String value = trimmed(object, field);
        if (value.isEmpty()) {
            throw new BleException("missingField", "\u7f3a\u5c11\u5b57\u6bb5 " + field, false);
        }
        return value;
    }

    /**
     * Accepts only finite whole numbers within [minimum, maximum]; a string such as "5" is
     * rejected. Example: 1.5 or NaN fails, while 2.0 passes as 2.
     */
    private static long requiredWholeNumber(JSONObject object, String field, long minimum, long maximum)
            throws BleException {
        Object value = object.opt(field);
        if (!(value instanceof Number)) {
            throw new BleException("invalidGrantClaims",
                    "grant \u5b57\u6bb5 " + field + " \u5fc5\u987b\u662f\u6574\u6570", false);
        }
        Number number = (Number) value;
        double numeric = number.doubleValue();
        if (!Double.isFinite(numeric) || numeric != Math.floor(numeric) || numeric < minimum
                || numeric > maximum) {
            throw new BleException("invalidGrantClaims",
                    "grant \u5b57\u6bb5 " + field + " \u8d85\u51fa\u8303\u56f4", false);
        }
        return number.longValue();
    }

    /**
     * Maps an endpoint handle to a characteristic of the current handle epoch; handles from an
     * earlier discoverGatt or another connection are not in the map and fail as
     * staleEndpointHandle.
     */
    private static BluetoothGattCharacteristic resolveCharacteristic(GattConnection connection,
            CharacteristicKey key) throws EndpointException {
        if (key == null) {
            throw new EndpointException("missingEndpoint", "\u7f3a\u5c11 GATT endpoint");
        }
        if (key.handle.isEmpty()) {
            throw new EndpointException("missingEndpointHandle", "GATT v2 \u64cd\u4f5c\u7f3a\u5c11 endpointHandle");
        }
        BluetoothGattCharacteristic characteristic =
                connection.characteristics.get(key.handle);
        if (characteristic == null) {
            throw new EndpointException("staleEndpointHandle",
                    "endpointHandle \u4e0d\u5c5e\u4e8e\u5f53\u524d GATT graph");
        }
        return characteristic;
    }

    /**
     * Same lookup for descriptor handles, with the same staleEndpointHandle failure for handles of
     * an earlier epoch.
     */
    private static BluetoothGattDescriptor resolveDescriptor(GattConnection connection, CharacteristicKey key)
            throws EndpointException {
        if (key == null || key.handle.isEmpty()) {
            throw new EndpointException("missingEndpointHandle",
                    "GATT v2 \u63cf\u8ff0\u7b26\u64cd\u4f5c\u7f3a\u5c11 endpointHandle");
        }
        BluetoothGattDescriptor descriptor = connection.descriptors.get(key.handle);
        if (descriptor == null) {
            throw new EndpointException("staleEndpointHandle",
                    "descriptor endpointHandle \u4e0d\u5c5e\u4e8e\u5f53\u524d GATT graph");
        }
        return descriptor;
    }

    /**
     * Standard response envelope. A success without a code gets OK, a failure without one gets
     * nativeError, and elapsedMs counts from when the request was received.
     */
    private static JSONObject response(Command command, boolean success, String code, String message,
            JSONObject data) {
        JSONObject result = new JSONObject();
        put(result, "apiVersion", API_VERSION);
        put(result, "requestId", command.requestId);
        put(result, "sessionId", command.sessionId);
        put(result, "action", command.action);
        put(result, "success", success);
        if (code == null) {
            if (success) {
                code = "OK";
            } else {
                code = "nativeError";
            }
        }
        put(result, "code", code);
        put(result, "message", message == null ? "" : message);
        put(result, "data", data == null ? new JSONObject() : data);
        put(result, "elapsedMs", Math.max(0L, System.currentTimeMillis() - command.receivedAt));
        return result;
    }

    // Disconnects the GATT and closes it once retired, at the latest after two seconds.
    private static void retireGatt(BluetoothGatt gatt, String deviceId, Runnable onRetired) {
        if (gatt == null) {
            onRetired.run();
            return;
        }
        // retire runs its body at most once: whichever comes first, the disconnect callback
        // through onConnectionStateChange or the 2 s timer, removes the map entry, and the other
        // then returns early.
        Runnable retire = () -> {
            if (retiringGatts.remove(gatt) == null) {
                return;
            }
            retiringDevices.remove(gatt);
            safeClose(gatt);
            onRetired.run();
        };
        retiringGatts.put(gatt, retire);
        // While the address is listed here, connect refuses the same device.
        retiringDevices.put(gatt, deviceId);
        try {
            // If disconnect throws, cleanup runs immediately instead of waiting.
            gatt.disconnect();
        } catch (RuntimeException error) {
            retire.run();
            return;
        }
        postBleDelayed(retire, 2000L);
    }

    /**
     * Returns false for a null adapter or when isEnabled throws SecurityException.
     */
    private static boolean safeAdapterEnabled(BluetoothAdapter adapter) {
        if (adapter != null) {
            try {
                if (adapter.isEnabled()) {
                    return true;
                }
            } catch (SecurityException ignored) {}
        }
        return false;
    }

    private static void safeClose(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                gatt.close();
            } catch (RuntimeException ignored) {}
        }
    }

    private static String safeDeviceName(BluetoothDevice device) {
        if (device == null) {
            return "";
        }
        try {
            return safeString(device.getName());
        } catch (SecurityException error) {
            return "";
        }
    }

    private static void safeDisconnectAndClose(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        try {
            gatt.disconnect();
        } catch (RuntimeException ignored) {}
        safeClose(gatt);
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Content key for dedupe made of the name and the three data arrays; RSSI and timestamps are
     * left out, so a signal-strength change alone does not bypass the dedupe window.
     */
    private static String scanFingerprint(JSONObject device) {
        return device.optString("name") + "|" + device.optJSONArray("serviceUuids") + "|"
                + device.optJSONArray("manufacturerData") + "|" + device.optJSONArray("serviceData");
    }

    /**
     * Converts a scan result into the advertisement payload. The advertised name wins over the
     * cached device name, and the API 26 fields are added only where available.
     */
    private static JSONObject scanResultJson(ScanResult result) throws JSONException {
        JSONObject json = new JSONObject();
        BluetoothDevice device = result.getDevice();
        ScanRecord scanRecord = result.getScanRecord();
        String recordName;
        if (scanRecord == null) {
            recordName = "";
        } else {
            recordName = safeString(scanRecord.getDeviceName());
        }
        String name = recordName.isEmpty() ? safeDeviceName(device) : recordName;
        json.put("id", device.getAddress());
        json.put("name", name);
        json.put("rssi", result.getRssi());
        json.put("timestampNanos", result.getTimestampNanos());
        json.put("timestampMs", System.currentTimeMillis());
        ScanSession session = GenericBleKernel.scanSession;
        // scanId echoes the value supplied when the current scan was started.
        json.put("scanId", session != null ? session.request.payload.optString("scanId", "") : "");
        if (Build.VERSION.SDK_INT >= 26) {
            json.put("connectable", result.isConnectable());
            json.put("primaryPhy", result.getPrimaryPhy());
            json.put("secondaryPhy", result.getSecondaryPhy());
            json.put("advertisingSid", result.getAdvertisingSid());
            json.put("txPower", result.getTxPower());
        }
        JSONArray serviceUuids = new JSONArray();
        if (scanRecord != null && scanRecord.getServiceUuids() != null) {
            for (ParcelUuid uuid : scanRecord.getServiceUuids()) {
                serviceUuids.put(canonicalUuid(uuid.getUuid()));
            }
        }
        json.put("serviceUuids", serviceUuids);
        JSONArray manufacturerData = new JSONArray();
        if (scanRecord != null) {
            SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
            if (manufacturerSpecificData != null) {
                for (int i = 0; i < manufacturerSpecificData.size(); i++) {
                    JSONObject entry = new JSONObject();
                    entry.put("companyId", manufacturerSpecificData.keyAt(i));
                    entry.put("dataBase64", encodeBase64(manufacturerSpecificData.valueAt(i)));
                    manufacturerData.put(entry);
                }
            }
        }
        json.put("manufacturerData", manufacturerData);
        JSONArray serviceData = new JSONArray();
        if (scanRecord != null && scanRecord.getServiceData() != null) {
            for (Map.Entry<ParcelUuid, byte[]> entry : scanRecord.getServiceData().entrySet()) {
                JSONObject item = new JSONObject();
                item.put("serviceUuid", canonicalUuid(entry.getKey().getUuid()));
                item.put("dataBase64", encodeBase64(entry.getValue()));
                serviceData.put(item);
            }
        }
        json.put("serviceData", serviceData);
        return json;
    }

    /**
     * Accepts MAJOR.MINOR.PATCH with an optional prerelease or build suffix and returns the three
     * numeric parts; anything else is invalidGrantClaims.
     */
    private static String[] semverParts(String version) throws BleException {
        if (version == null || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+].*)?")) {
            throw new BleException("invalidGrantClaims",
                    "minimumKernelVersion \u4e0d\u662f\u6709\u6548 semver", false);
        }
        return version.split("[-+]", 2)[0].split("\\.");
    }

    /**
     * Installs an app-supplied verifier, or removes it with null; verifyGrant consults it before
     * the manifest verifier.
     */
    @Keep
    public static void setGrantVerifier(GrantVerifier configuredGrantVerifier) {
        GenericBleKernel.configuredGrantVerifier = configuredGrantVerifier;
    }

    /**
     * Starts a scan after taking over the session and checking the activity, permission, hardware
     * and power. A running scan is stopped as replaced, filters and settings are parsed, and the
     * session is installed before startScan so handleScanResult accepts the earliest results. A
     * timeout task stops the scan after durationMs, and emitThrottleMs, 0..5000 with a default of
     * 250, becomes the dedupe window.
     */
    private static void startScan(Command command) throws BleException {
        activateSession(command, true);
        Activity activity = GenericBleKernel.activity;
        if (activity == null) {
            throw new BleException("activityUnavailable", "Activity \u5c1a\u672a\u521d\u59cb\u5316", true);
        }
        if (!hasBlePermissions(activity)) {
            throw new BleException("permissionDenied", "\u672a\u83b7\u5f97\u9644\u8fd1\u8bbe\u5907\u6743\u9650", true);
        }
        // The assignment inside the condition also refreshes the shared adapter field.
        if ((adapter = getAdapter(activity)) == null || !hasBleFeature(activity)) {
            throw new BleException("unsupported", "\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301 BLE", false);
        }
        if (!safeAdapterEnabled(adapter)) {
            throw new BleException("bluetoothOff", "\u7cfb\u7edf\u84dd\u7259\u672a\u5f00\u542f", true);
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new BleException("scanUnavailable", "BLE \u626b\u63cf\u5668\u4e0d\u53ef\u7528", true);
        }
        // The previous scan is stopped before the filters are parsed, so an invalid filter also
        // leaves no scan running.
        stopScanLocked("replaced", true, null);
        List<ScanFilter> filters = parseScanFilters(command.payload);
        ScanSettings settings = parseScanSettings(command.payload);
        long durationMs = clampLong(command.payload.optLong("durationMs", DEFAULT_SCAN_DURATION_MS), 1000L, MAX_SCAN_DURATION_MS);
        long emitThrottleMs = clampLong(command.payload.optLong("emitThrottleMs", 250L), 0L, 5000L);
        ScanSession session = new ScanSession(command, scanGeneration += 1L, scanner, durationMs, emitThrottleMs);
        scanSession = session;
        try {
            // An empty filter list is passed as null, which the Android scanner treats as no
            // filtering.
            scanner.startScan(filters.isEmpty() ? null : filters, settings, session.scanCallback);
            JSONObject data = new JSONObject();
            put(data, "durationMs", durationMs);
            put(data, "filterCount", filters.size());
            put(data, "scanId", command.payload.optString("scanId", ""));
            emitEvent(command, "scanStarted", null, null, null, data, null, null, true, false);
            postBleDelayed(session.timeoutTask, durationMs);
            return;
        } catch (SecurityException error) {
            scanSession = null;
            throw new BleException("permissionDenied", "\u9644\u8fd1\u8bbe\u5907\u6743\u9650\u4e0d\u53ef\u7528", true);
        } catch (RuntimeException error) {
            scanSession = null;
            throw new BleException("scanStartFailed", "BLE \u626b\u63cf\u542f\u52a8\u5931\u8d25", true);
        }
    }

  /**
   * Stops the current scan and cancels its timeout. With no scan running, a scanStopped event with
   * reason notRunning answers the command if one was given. The event is attributed to the given
   * command, or else to the command that started the scan.
   */
  static void stopScanLocked(String reason, boolean emit, Command command) {
    ScanSession session = scanSession;
    if (session == null) {
      if (emit && command != null) {
        JSONObject details = new JSONObject();
        put(details, "reason", "notRunning");
        emitEvent(command, "scanStopped", null, null, null, details, null, null, true, false);
      }
      return;
    }
    scanSession = null;
    removeBleCallback(session.timeoutTask);
    try {
      session.scanner.stopScan(session.scanCallback);
    } catch (RuntimeException ignored) {
    }
    if (emit) {
      JSONObject details = new JSONObject();
      put(details, "reason", reason);
      put(details, "scanId", session.request.payload.optString("scanId", ""));
      emitEvent(command == null ? session.request : command, "scanStopped", null, null, null, details, null, null,
          true, false);
    }
  }

  /**
   * API 33 and later use the overload that takes the value, where status 0 means success; older
   * versions set the write type and value on the characteristic object before writing it.
   */
  private static boolean submitCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
      byte[] value, int writeType) {
    if (Build.VERSION.SDK_INT >= 33) {
      return gatt.writeCharacteristic(characteristic, value, writeType) == 0;
    }
    characteristic.setWriteType(writeType);
    characteristic.setValue(value);
    return gatt.writeCharacteristic(characteristic);
  }

  private static boolean submitDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
    if (Build.VERSION.SDK_INT >= 33) {
      return gatt.writeDescriptor(descriptor, value) == 0;
    }
    descriptor.setValue(value);
    return gatt.writeDescriptor(descriptor);
  }

  /**
   * Submits the next write of a batch after pacing. It quits if the batch is no longer active or
   * the connection is poisoned. Every failure path here leaves an uncertain outcome, because at
   * least one earlier write of the batch has already been submitted.
   */
  private static void submitFollowingWrite(GattConnection connection, Operation operation) {
    if (!isCurrent(connection) || connection.activeOperation != operation || connection.poisoned) return;
    if (System.currentTimeMillis() > operation.request.deadlineAt) {
      finishOperationFailure(connection, operation, "deadlineExceeded",
          "writeBatch \u5728\u5206\u7247\u95f4\u9694\u671f\u95f4\u8d85\u8fc7 deadlineAt", null, true, true);
      return;
    }
    try {
      if (!submitOperationStep(connection, operation)) {
        poisonConnection(connection, "attSubmitRejected", "ATT \u961f\u5217\u72b6\u6001\u5df2\u4e0d\u53ef\u4fe1",
            null, true);
        return;
      }
      armAttTimeout(connection, operation);
    } catch (EndpointException error) {
      finishOperationFailure(connection, operation, error.code, error.getMessage(), null, false, true);
    } catch (RuntimeException error) {
      poisonConnection(connection, "attSubmitFailed", "ATT \u961f\u5217\u72b6\u6001\u5df2\u4e0d\u53ef\u4fe1", null,
          true);
    }
  }

  /**
   * Starts the next queued operation when the connection is current, connected, unpoisoned, ready
   * and idle. The operation becomes active before the deadline check, so an expired one fails
   * through the normal finish path. A submission the stack refuses or that throws poisons the
   * connection, while endpoint and permission errors fail only this operation and let
   * finishOperationFailure move on.
   */
  private static void submitNextOperation(GattConnection connection) {
    if (!isCurrent(connection) || !connection.connected || connection.poisoned
        || connection.activeOperation != null || !"ready".equals(connection.state)) {
      return;
    }
    Operation operation = connection.pendingOperations.poll();
    if (operation == null) return;
    connection.activeOperation = operation;
    updateOperationLedger(operation, "active", null, false, false, 0L);
    if (System.currentTimeMillis() > operation.request.deadlineAt) {
      finishOperationFailure(connection, operation, "deadlineExceeded",
          "ATT \u64cd\u4f5c\u5728\u961f\u5217\u4e2d\u5df2\u8fc7\u671f", null, true, false);
      return;
    }
    try {
      if (!submitOperationStep(connection, operation)) {
        // A refused first submission poisons with outcomeUncertain false, because the stack did
        // not accept this operation.
        poisonConnection(connection, "attSubmitRejected", "ATT \u961f\u5217\u72b6\u6001\u5df2\u4e0d\u53ef\u4fe1",
            null, false);
        return;
      }
      armAttTimeout(connection, operation);
    } catch (EndpointException error) {
      finishOperationFailure(connection, operation, error.code, error.getMessage(), null, false, false);
    } catch (SecurityException error) {
      finishOperationFailure(connection, operation, "permissionDenied",
          "\u9644\u8fd1\u8bbe\u5907\u6743\u9650\u4e0d\u53ef\u7528", null, true, false);
    } catch (RuntimeException error) {
      poisonConnection(connection, "attSubmitFailed", "ATT \u961f\u5217\u72b6\u6001\u5df2\u4e0d\u53ef\u4fe1", null,
          true);
    }
  }

  /**
   * Issues the Android call for the operation's current step and returns whether the stack
   * accepted it. characteristic and descriptor are cleared first and set again for this step, so
   * currentOperation matches callbacks only against the object just submitted.
   */
  private static boolean submitOperationStep(GattConnection connection, Operation operation)
      throws EndpointException {
    BluetoothGatt gatt = connection.gatt;
    if (gatt == null) return false;
    operation.characteristic = null;
    operation.descriptor = null;
    switch (operation.kind) {
      case 1:
        // Service discovery.
        return gatt.discoverServices();
      case 2:
      case 3: {
        // Subscribe (2) or unsubscribe (3) through the CCCD.
        BluetoothGattCharacteristic characteristic = resolveCharacteristic(connection, operation.endpoint);
        connection.grant.checkEndpoint(operation.request.action, characteristic, 0);
        boolean subscribe = operation.kind == 2;
        String mode = operation.subscriptionMode;
        if (subscribe) {
          if ("notify".equals(mode)) {
            requireProperty(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY, "notifyUnsupported",
                "\u7279\u5f81\u4e0d\u652f\u6301 Notification");
          } else if ("indicate".equals(mode)) {
            requireProperty(characteristic, BluetoothGattCharacteristic.PROPERTY_INDICATE, "indicateUnsupported",
                "\u7279\u5f81\u4e0d\u652f\u6301 Indication");
          } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            mode = "notify";
          } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            mode = "indicate";
          } else {
            throw new EndpointException("subscriptionUnsupported",
                "\u7279\u5f81\u4e0d\u652f\u6301\u901a\u77e5\u6216\u6307\u793a");
          }
          operation.subscriptionMode = mode;
        }
        // Local notification routing is switched before the CCCD write; onDescriptorWrite reverses
        // it if the write fails.
        if (!gatt.setCharacteristicNotification(characteristic, subscribe)) return false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
          throw new EndpointException("cccdMissing", "\u7279\u5f81\u7f3a\u5c11 CCCD");
        }
        operation.characteristic = characteristic;
        operation.descriptor = descriptor;
        // Unsubscribe writes the disable value; subscribe writes the indication or notification
        // enable value for the resolved mode.
        byte[] cccdValue = !subscribe ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            : "indicate".equals(mode) ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        return submitDescriptorWrite(gatt, descriptor, cccdValue);
      }
      case 4: {
        // Characteristic read.
        BluetoothGattCharacteristic characteristic = resolveCharacteristic(connection, operation.endpoint);
        requireProperty(characteristic, BluetoothGattCharacteristic.PROPERTY_READ, "readUnsupported",
            "\u7279\u5f81\u4e0d\u652f\u6301\u8bfb\u53d6");
        connection.grant.checkEndpoint(operation.request.action, characteristic, 0);
        operation.characteristic = characteristic;
        return gatt.readCharacteristic(characteristic);
      }
      case 5: {
        // Descriptor read.
        BluetoothGattDescriptor descriptor = resolveDescriptor(connection, operation.endpoint);
        connection.grant.checkEndpoint(operation.request.action, descriptor.getCharacteristic(), 0);
        operation.descriptor = descriptor;
        return gatt.readDescriptor(descriptor);
      }
      case 6: {
        // Descriptor write.
        BluetoothGattDescriptor descriptor = resolveDescriptor(connection, operation.endpoint);
        connection.grant.checkEndpoint(operation.request.action, descriptor.getCharacteristic(),
            operation.value.length);
        operation.descriptor = descriptor;
        return submitDescriptorWrite(gatt, descriptor, operation.value);
      }
      case 7: {
        // Next chunk of a write batch.
        prepareWriteBatch(connection, operation);
        PendingWrite write = operation.writes.get(operation.writeIndex);
        BluetoothGattCharacteristic characteristic = resolveCharacteristic(connection, write.endpoint);
        connection.grant.checkEndpoint("device.ble.writeBatch.v2", characteristic, write.value.length);
        String mode = write.resolvedWriteMode;
        requireProperty(characteristic,
            "withResponse".equals(mode) ? BluetoothGattCharacteristic.PROPERTY_WRITE
                : BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            "writeModeUnsupported",
            "\u7279\u5f81\u4e0d\u652f\u6301\u8bf7\u6c42\u7684\u5199\u5165\u6a21\u5f0f");
        if (write.value.length > maxWriteBytes(connection)) {
          throw new EndpointException("valueTooLarge",
              "\u5199\u5165\u6570\u636e\u8d85\u8fc7\u5f53\u524d MTU \u7684\u5e94\u7528\u8f7d\u8377\u4e0a\u9650 "
                  + maxWriteBytes(connection));
        }
        operation.characteristic = characteristic;
        operation.endpointId = write.endpointId;
        int writeType = "withResponse".equals(mode) ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        // lastWriteTime is taken before submission, so the pacing in onCharacteristicWrite
        // measures from submission start.
        write.lastWriteTime = SystemClock.elapsedRealtime();
        boolean submitted = submitCharacteristicWrite(gatt, characteristic, write.value, writeType);
        // writeSubmitted stays true once any write is accepted; finishOperationFailure relies on
        // it to decide whether to poison the connection.
        if (submitted) operation.writeSubmitted = true;
        return submitted;
      }
      default:
        return false;
    }
  }

  /**
   * Orders the known tiers from 0 upward and returns -1 for an unknown or empty tier, which
   * fromClaims rejects.
   */
  private static int transportTierRank(String tier) {
    if ("legacy".equals(tier)) return 0;
    if ("rgb104-safe".equals(tier)) return 1;
    if ("rgb104-fast".equals(tier)) return 2;
    return -1;
  }

  // Drops finished entries of other sessions, least recently used first, until the ledger is below its limit.
  private static void trimOperationLedger() {
    if (OPERATION_LEDGER.size() < MAX_OPERATION_IDS) return;
    Iterator<Map.Entry<String, OperationLedgerEntry>> iterator = OPERATION_LEDGER.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, OperationLedgerEntry> entry = iterator.next();
      // The key prefix sessionId| identifies the session; when no entry qualifies, the ledger
      // stays full.
      if (entry.getValue().finished && !entry.getKey().startsWith(activeSessionId + "|")) {
        iterator.remove();
        if (OPERATION_LEDGER.size() < MAX_OPERATION_IDS) return;
      }
    }
  }

  /**
   * Returns an empty string for a null object or a missing key.
   */
  private static String trimmed(JSONObject object, String key) {
    if (object == null) return "";
    return object.optString(key, "").trim();
  }

  /**
   * Clears the field first so a second call does nothing; unregister errors are ignored.
   */
  private static void unregisterAdapterReceiver(Activity activity) {
    BroadcastReceiver receiver = adapterStateReceiver;
    adapterStateReceiver = null;
    if (receiver != null) {
      try {
        activity.unregisterReceiver(receiver);
      } catch (RuntimeException ignored) {
      }
    }
  }

  // Turns a 32-byte big-endian unsigned value into DER integer content: leading zeros are
  // stripped and a zero byte is prepended when the top bit is set.
  private static byte[] unsignedDerInteger(byte[] source, int offset) {
    int end = offset + 32;
    int start;
    // The loop stops before the last byte, so at least one byte remains. Example: 00 00 9f
    // followed by 29 bytes gives 9f and those 29 bytes with a zero prepended, 31 bytes in all.
    for (start = offset; start < offset + 31 && source[start] == 0; start++) {
    }
    int length = end - start;
    int padding = (source[start] & 0x80) != 0 ? 1 : 0;
    byte[] result = new byte[length + padding];
    System.arraycopy(source, start, result, padding, length);
    return result;
  }

  /**
   * Looks up the ledger entry by session and operation id and updates it; a missing entry is
   * skipped.
   */
  private static void updateOperationLedger(Operation operation, String status, String errorCode,
      boolean outcomeUncertain, boolean finished, long eventSequence) {
    OperationLedgerEntry entry =
        OPERATION_LEDGER.get(operationLedgerKey(operation.request.sessionId, operation.operationId));
    if (entry != null) {
      entry.update(status, errorCode, outcomeUncertain, finished, eventSequence);
    }
  }

  /**
   * Accepts 1..128 characters from letters, digits, dot, underscore, colon and hyphen; used for
   * request, session, connection, operation, endpoint and key ids.
   */
  private static boolean validId(String id) {
    return id != null && id.length() >= 1 && id.length() <= 128 && id.matches("[A-Za-z0-9._:-]+");
  }

  private static long valueOrZero(Long value) {
    if (value == null) return 0L;
    return value;
  }

  /**
   * Without a grant in the payload it returns the unsigned legacy profile. With one, a verifier is
   * required, and its claims become a BleGrant whose id is the grant fingerprint. Verifier
   * failures, including a null result, become invalidGrant, while BleExceptions from the claim
   * checks keep their own codes.
   */
  private static BleGrant verifyGrant(JSONObject request) throws BleException {
    JSONObject grant = request == null ? null : request.optJSONObject("grant");
    if (grant == null) {
      return BleGrant.defaultProfile(request);
    }
    GrantVerifier verifier = configuredGrantVerifier;
    if (verifier == null) {
      verifier = manifestGrantVerifier();
    }
    if (verifier == null) {
      throw new BleException("grantVerifierUnavailable",
          "\u5e94\u7528\u672a\u914d\u7f6e BLE grant \u9a8c\u7b7e\u5668\uff0c\u5df2\u62d2\u7edd\u8bbe\u5907 Profile",
          false);
    }
    try {
      JSONObject claims = verifier.verify(grant);
      if (claims == null) {
        throw new IllegalArgumentException("nullClaims");
      }
      return BleGrant.fromClaims(claims, grantFingerprint(grant));
    } catch (BleException error) {
      throw error;
    } catch (Exception error) {
      Log.w("GenericBleKernel", "event=grant.rejected reason=" + error.getClass().getSimpleName());
      throw new BleException("invalidGrant", "BLE grant \u7b7e\u540d\u6216 claims \u65e0\u6548", false);
    }
  }

  /**
   * Immutable parsed request envelope; payload is the request's own object, or an empty one when
   * it is absent.
   */
  static final class Command {
    final int apiVersion;
    final String requestId;
    final String sessionId;
    final String action;
    final long deadlineAt;
    final JSONObject payload;
    final long receivedAt;

    Command(int apiVersion, String requestId, String sessionId, String action, long deadlineAt, JSONObject payload, long receivedAt) {
      this.apiVersion = apiVersion;
      this.requestId = requestId;
      this.sessionId = sessionId;
      this.action = action;
      this.deadlineAt = deadlineAt;
      this.payload = payload;
      this.receivedAt = receivedAt;
    }

    /**
     * Validates the envelope in order: a JSON object, apiVersion 2, request and session ids, a
     * known action and a positive numeric deadlineAt. defaultAction is used when action is absent,
     * and each failure carries the fields read so far.
     */
    static Command parse(String json, long receivedAt, String defaultAction) throws KernelFailureException {
      JSONObject root;
      try {
        Object parsed = new JSONTokener(json == null ? "" : json).nextValue();
        if (!(parsed instanceof JSONObject)) throw new JSONException("notObject");
        root = (JSONObject) parsed;
      } catch (Exception error) {
        throw new KernelFailureException("invalidJson", "请求必须是 JSON object", "", "", defaultAction == null ? "" : defaultAction);
      }
      String requestId = root.optString("requestId", "").trim();
      String sessionId = root.optString("sessionId", "").trim();
      String action = root.optString("action", defaultAction == null ? "" : defaultAction).trim();
      int apiVersion = root.optInt("apiVersion", -1);
      if (apiVersion != API_VERSION) {
        throw new KernelFailureException("unsupportedApiVersion", "apiVersion 必须是 2", requestId, sessionId, action);
      }
      if (!validId(requestId)) throw new KernelFailureException("invalidRequestId", "requestId 格式无效", requestId, sessionId, action);
      if (!validId(sessionId)) throw new KernelFailureException("invalidSessionId", "sessionId 格式无效", requestId, sessionId, action);
      if (!ACTIONS.contains(action)) throw new KernelFailureException("unsupportedAction", "未知 BLE v2 action", requestId, sessionId, action);
      Object rawDeadline = root.opt("deadlineAt");
      if (!(rawDeadline instanceof Number)) {
        throw new KernelFailureException("invalidDeadline", "缺少数字 deadlineAt", requestId, sessionId, action);
      }
      // A fractional deadline is truncated by longValue.
      long deadlineAt = ((Number) rawDeadline).longValue();
      if (deadlineAt <= 0L) throw new KernelFailureException("invalidDeadline", "deadlineAt 必须大于 0", requestId, sessionId, action);
      JSONObject payload = root.optJSONObject("payload");
      return new Command(apiVersion, requestId, sessionId, action, deadlineAt, payload == null ? new JSONObject() : payload, receivedAt);
    }

    /**
     * Synthetic command for events the kernel raises by itself, with a deadline one minute ahead.
     */
    static Command createLocal(String sessionId, String requestId, String action) {
      long now = System.currentTimeMillis();
      return new Command(API_VERSION, requestId, sessionId, action, now + 60_000L, new JSONObject(), now);
    }

    /**
     * Includes deadlineAt, so a retry with a new deadline under the same requestId is a
     * requestIdConflict rather than a replay.
     */
    String fingerprint() {
      return apiVersion + "|" + sessionId + "|" + action + "|" + deadlineAt + "|" + canonicalJson(payload);
    }
  }

  /**
   * State of the one GATT link: identity and grant fixed at connect, the GATT object and flags,
   * the ATT queue with its active operation and byte count, two-way maps between handles and
   * native GATT objects for the current epoch, and counters that let timers detect staleness,
   * generation for ATT steps and stateSequence for connect and MTU phases.
   */
  static final class GattConnection {
    final Command request;
    final String connectionId;
    final String address;
    final BluetoothDevice device;
    final long connectionGeneration;
    final BleGrant grant;
    final BluetoothGattCallback gattCallback;
    /**
     * Null until connectGatt returns, and again once the connection is closed or poisoned.
     */
    BluetoothGatt gatt;
    boolean connected;
    boolean poisoned;
    boolean disconnecting;

    Operation activeOperation;
    final ArrayDeque<Operation> pendingOperations = new ArrayDeque<>();
    final Map<String, BluetoothGattService> services = new HashMap<>();
    final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    final Map<String, BluetoothGattDescriptor> descriptors = new HashMap<>();
    /**
     * Identity maps because native GATT objects are matched by reference; the same object keeps
     * the same handle within an epoch.
     */
    final IdentityHashMap<BluetoothGattService, String> serviceHandles = new IdentityHashMap<>();
    final IdentityHashMap<BluetoothGattCharacteristic, String> characteristicHandles = new IdentityHashMap<>();
    final IdentityHashMap<BluetoothGattDescriptor, String> descriptorHandles = new IdentityHashMap<>();
    int epoch;
    int handleCounter;
    /**
     * Moves through idle, connecting, connected, negotiatingMtu, ready and closed; ATT work runs
     * only while ready.
     */
    String state = "idle";
    long startedAt;
    int attempts;
    /**
     * Starts at the default ATT MTU of 23 until negotiation succeeds.
     */
    int mtu = 23;
    long generation;
    int queuedBytes;
    long stateSequence;
    long discoveryCount;
    long mtuGeneration;
    boolean connectionPriorityAccepted;

    final Map<String, String> subscribedEndpointIds = new HashMap<>();

    GattConnection(Command request, String connectionId, String address, BluetoothDevice device, long connectionGeneration, BleGrant grant) {
      this.request = request;
      this.connectionId = connectionId;
      this.address = address;
      this.device = device;
      this.connectionGeneration = connectionGeneration;
      this.grant = grant;
      this.gattCallback = new GattCallbackRelay(this);
    }

    /**
     * Handles look like android:3:2:characteristic:17 (connection generation, epoch, kind,
     * counter), so a handle stops matching after a reconnect or a new discovery.
     */
    String newHandle(String kind) {
      return "android:" + connectionGeneration + ":" + epoch + ":" + kind + ":" + (++handleCounter);
    }

    /**
     * Registers the parent service first, so a parent always gets its handle before its children.
     */
    String characteristicHandle(BluetoothGattCharacteristic characteristic) {
      String existing = characteristicHandles.get(characteristic);
      if (existing != null) return existing;
      serviceHandle(characteristic.getService());
      String handle = newHandle("characteristic");
      characteristicHandles.put(characteristic, handle);
      characteristics.put(handle, characteristic);
      return handle;
    }

    String descriptorHandle(BluetoothGattDescriptor descriptor) {
      String existing = descriptorHandles.get(descriptor);
      if (existing != null) return existing;
      characteristicHandle(descriptor.getCharacteristic());
      String handle = newHandle("descriptor");
      descriptorHandles.put(descriptor, handle);
      descriptors.put(handle, descriptor);
      return handle;
    }

    String serviceHandle(BluetoothGattService service) {
      String existing = serviceHandles.get(service);
      if (existing != null) return existing;
      String handle = newHandle("service");
      serviceHandles.put(service, handle);
      services.put(handle, service);
      return handle;
    }

    void refreshGattCache() {
      // Starts a new handle epoch and forgets every handle issued before it.
      epoch++;
      handleCounter = 0;
      services.clear();
      characteristics.clear();
      descriptors.clear();
      serviceHandles.clear();
      characteristicHandles.clear();
      descriptorHandles.clear();
    }
  }

    /**
     * Parses BLE ATT commands, checks grant claims and keeps per-operation state. Every parse failure
     * raises a BleException with retryable false, so malformed input is never retried.
     */
    // One ATT-level operation parsed from a command.
    // kind: 1 discoverGatt, 2 subscribe, 3 unsubscribe, 4 readCharacteristic,
    // 5 readDescriptor, 6 writeDescriptor, 7 writeBatch.
    static final class Operation {
        /**
         * Index of the write currently in flight, which equals the number of writes already
         * completed.
         */
        int writeIndex;
        boolean inFlight;
        boolean finished;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        final JSONArray results = new JSONArray();
        boolean writesPrepared;
        /**
         * Set once any write of the batch has been accepted by the stack.
         */
        boolean writeSubmitted;
        final Command request;
        final String operationId;
        final int kind;
        final CharacteristicKey endpoint;
        /**
         * Not final: for write batches it follows the write being submitted.
         */
        String endpointId;
        final byte[] value;
        final List<PendingWrite> writes;
        /**
         * Bytes counted against the queue budget: the batch total for writes, the value length for
         * descriptor writes and 0 otherwise.
         */
        final int payloadSize;
        /**
         * Requested mode; subscribe replaces auto with the resolved notify or indicate.
         */
        String subscriptionMode;

        Operation(Command request, String operationId, int kind, CharacteristicKey endpoint, String endpointId,
                     byte[] value, List<PendingWrite> writes, int payloadSize, String subscriptionMode) {
            this.request = request;
            this.operationId = operationId;
            this.kind = kind;
            this.endpoint = endpoint;
            this.endpointId = endpointId;
            this.value = value;
            this.writes = writes;
            this.payloadSize = payloadSize;
            this.subscriptionMode = subscriptionMode;
        }

        // Falls back to the endpoint handle when no explicit endpointId is given.
        private static String resolveEndpointId(JSONObject object, CharacteristicKey key) throws BleException {
            String endpointId = object.optString("endpointId", "").trim();
            if (endpointId.isEmpty()) {
                return key.getHandle();
            }
            if (!GenericBleKernel.validId(endpointId)) {
                throw new BleException("invalidEndpointId", "endpointId \u683c\u5f0f\u65e0\u6548", false);
            }
            return endpointId;
        }

        /**
         * Turns an ATT command into an Operation of the matching kind, validating handles and
         * payload without resolving them; resolution against the GATT happens at submission.
         */
        static Operation parseOperation(Command command, String operationId) throws BleException {
            String action = command.action;
            switch (action) {
                case "device.ble.readCharacteristic.v2":
                    {
                        CharacteristicKey key = CharacteristicKey.parseHandle(command.payload, false);
                        return new Operation(command, operationId, 4, key, resolveEndpointId(command.payload, key),
                                null, Collections.emptyList(), 0, "");
                    }
                case "device.ble.subscribe.v2":
                case "device.ble.unsubscribe.v2":
                    {
                        CharacteristicKey key = CharacteristicKey.parseHandle(command.payload, false);
                        String endpointId = resolveEndpointId(command.payload, key);
                        String mode = command.payload.optString("mode", "auto");
                        if (!"auto".equals(mode) && !"notify".equals(mode) && !"indicate".equals(mode)) {
                            throw new BleException("invalidSubscriptionMode",
                                    "\u8ba2\u9605 mode \u5fc5\u987b\u662f auto/notify/indicate", false);
                        }
                        return new Operation(command, operationId,
                                "device.ble.subscribe.v2".equals(command.action) ? 2 : 3, key, endpointId, null,
                                Collections.emptyList(), 0, mode);
                    }
                case "device.ble.readDescriptor.v2":
                    {
                        CharacteristicKey key = CharacteristicKey.parseHandle(command.payload, true);
                        return new Operation(command, operationId, 5, key, resolveEndpointId(command.payload, key),
                                null, Collections.emptyList(), 0, "");
                    }
                case "device.ble.writeBatch.v2":
                    return parseWriteBatch(command, operationId);
                case "device.ble.discoverGatt.v2":
                    return new Operation(command, operationId, 1, null, "", null, Collections.emptyList(), 0, "");
                case "device.ble.writeDescriptor.v2":
                    {
                        CharacteristicKey key = CharacteristicKey.parseHandle(command.payload, true);
                        byte[] data;
                        try {
                            data = GenericBleKernel.decodeBase64(command.payload, "dataBase64", MAX_ATTRIBUTE_VALUE_BYTES, true);
                        } catch (RuntimeException decodeFailure) {
                            throw new BleException("invalidBase64", "\u63cf\u8ff0\u7b26 dataBase64 \u65e0\u6548", false);
                        }
                        // payloadSize is the descriptor payload length, so a 20-byte value gives
                        // payloadSize 20.
                        return new Operation(command, operationId, 6, key, resolveEndpointId(command.payload, key),
                                data, Collections.emptyList(), data.length, "");
                    }
                default:
                    throw new BleException("unsupportedAction", "\u4e0d\u662f ATT action", false);
            }
        }

        /**
         * Checks 1..512 write items, each with a handle, a write mode, non-empty data of at most
         * 512 bytes and a pacing interval clamped to 0..10000 ms, with the total data capped at 1
         * MiB. The operation's endpointId starts as the first write's.
         */
        private static Operation parseWriteBatch(Command command, String operationId) throws BleException {
            JSONArray array = command.payload.optJSONArray("writes");
            if (array == null || array.length() == 0 || array.length() > MAX_WRITE_ITEMS) {
                throw new BleException("invalidWrites", "writes \u6570\u91cf\u65e0\u6548", false);
            }
            ArrayList<PendingWrite> list = new ArrayList<>(array.length());
            String batchWriteMode = null;
            int totalBytes = 0;
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object == null) {
                    throw new BleException("invalidWrite", "write item \u683c\u5f0f\u65e0\u6548", false);
                }
                CharacteristicKey key = CharacteristicKey.parseHandle(object, false);
                String endpointId = resolveEndpointId(object, key);
                String writeMode = object.optString("writeMode", "");
                if (!"withResponse".equals(writeMode) && !"withoutResponse".equals(writeMode)
                        && !"auto".equals(writeMode)) {
                    throw new BleException("invalidWriteMode",
                            "writeMode \u5fc5\u987b\u4e3a withResponse/withoutResponse/auto", false);
                }
                // All explicit write modes in one batch must agree.
                if (!"auto".equals(writeMode)) {
                    if (batchWriteMode == null) {
                        batchWriteMode = writeMode;
                    } else if (!batchWriteMode.equals(writeMode)) {
                        throw new BleException("mixedWriteModes",
                                "\u540c\u4e00 writeBatch \u7684\u6240\u6709 writes \u5fc5\u987b\u4f7f\u7528\u540c\u4e00\u79cd writeMode",
                                false);
                    }
                }
                byte[] data;
                try {
                    data = GenericBleKernel.decodeBase64(object, "dataBase64", MAX_ATTRIBUTE_VALUE_BYTES, true);
                } catch (RuntimeException decodeFailure) {
                    throw new BleException("invalidBase64", "write dataBase64 \u65e0\u6548", false);
                }
                if (data.length == 0) {
                    throw new BleException("emptyWrite", "write \u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a", false);
                }
                totalBytes += data.length;
                if (totalBytes > 1048576) {
                    throw new BleException("writeBatchTooLarge",
                            "writeBatch \u6570\u636e\u91cf\u8d85\u8fc7\u9650\u5236", false);
                }
                int minIntervalMs = GenericBleKernel.clampInteger(object.optInt("minIntervalMs", 0), 0, 10000);
                list.add(new PendingWrite(key, endpointId, writeMode, data, minIntervalMs));
            }
            return new Operation(command, operationId, 7, null, list.get(0).endpointId, null, list, totalBytes, "");
        }
    }

    // Verifies ES256 (P-256) signed grants against a set of public keys keyed by key id.
    private static final class Es256GrantVerifier implements GrantVerifier {
        private final Map<String, PublicKey> publicKeys = new HashMap<>();

        /**
         * Loads every entry that has a valid key id and a non-blank Base64 value as an X.509 EC
         * public key. Invalid ids and blank values are skipped, while a key that is not P-256, or
         * ending with no key at all, throws.
         */
        Es256GrantVerifier(JSONObject object) throws NoSuchAlgorithmException, InvalidKeySpecException {
            Iterator<String> iterator = object.keys();
            KeyFactory factory = KeyFactory.getInstance("EC");
            while (iterator.hasNext()) {
                String keyId = iterator.next();
                if (!GenericBleKernel.validId(keyId)) {
                    continue;
                }
                Object entry = object.opt(keyId);
                boolean isObject = entry instanceof JSONObject;
                String encodedKey = "";
                if (isObject) {
                    encodedKey = ((JSONObject) entry).optString("publicKeyBase64", "");
                } else if (entry instanceof String) {
                    encodedKey = (String) entry;
                }
                if (encodedKey.trim().isEmpty()) {
                    continue;
                }
                byte[] keyBytes = Base64.decode(encodedKey, 0);
                PublicKey key = factory.generatePublic(new X509EncodedKeySpec(keyBytes));
                if (!(key instanceof ECPublicKey) || ((ECPublicKey) key).getParams().getOrder().bitLength() != 256) {
                    throw new IllegalArgumentException("notP256");
                }
                publicKeys.put(keyId, key);
            }
            if (publicKeys.isEmpty()) {
                throw new IllegalArgumentException("noPublicKeys");
            }
        }

        /**
         * Requires algorithm ES256 and a known keyId, verifies SHA256withECDSA over the raw signed
         * payload bytes, then parses those same bytes as the claims object. The signature may be
         * raw r and s or DER; the payload may be up to 65536 bytes and the signature up to 512.
         */
        @Override
        public JSONObject verify(JSONObject object) throws InvalidKeyException, NoSuchAlgorithmException,
                SignatureException, JSONException {
            String keyId = object.optString("keyId", "").trim();
            if (!"ES256".equals(object.optString("algorithm", "").trim()) || !GenericBleKernel.validId(keyId)) {
                throw new IllegalArgumentException("unsupportedAlgorithm");
            }
            PublicKey key = publicKeys.get(keyId);
            if (key == null) {
                throw new IllegalArgumentException("unknownKey");
            }
            byte[] signedPayload = GenericBleKernel.decodeStrictBase64(
                    object.optString("signedPayloadBase64", ""), 65536);
            byte[] signature = GenericBleKernel.decodeStrictBase64(object.optString("signatureBase64", ""), 512);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(signedPayload);
            if (!verifier.verify(GenericBleKernel.es256DerSignature(signature))) {
                throw new IllegalArgumentException("badSignature");
            }
            Object claims = new JSONTokener(new String(signedPayload, StandardCharsets.UTF_8)).nextValue();
            if (!(claims instanceof JSONObject)) {
                throw new IllegalArgumentException("claimsNotObject");
            }
            return (JSONObject) claims;
        }
    }

    /**
     * Authorization attached to a connection: validity window, allowed actions and, for signed
     * grants, the endpoints and payload limits each action may use. legacy marks the unsigned
     * default profile, which allows every action on any endpoint.
     */
    static final class BleGrant {
        final String grantId;
        final String profileId;
        final long profileRevision;
        final String minimumTransportTier;
        final long notBefore;
        final long expiresAt;
        final Set<String> actions;
        final List<EndpointGrant> endpoints;
        final boolean legacy;

        BleGrant(String grantId, String profileId, long profileRevision, String minimumTransportTier,
                 long notBefore, long expiresAt, Set<String> actions, List<EndpointGrant> endpoints, boolean legacy) {
            this.grantId = grantId;
            this.profileId = profileId;
            this.profileRevision = profileRevision;
            this.minimumTransportTier = minimumTransportTier;
            this.notBefore = notBefore;
            this.expiresAt = expiresAt;
            this.actions = actions;
            this.endpoints = endpoints;
            this.legacy = legacy;
        }

        // Unsigned legacy grant for a bundled profile: all actions, no endpoint restrictions.
        static BleGrant defaultProfile(JSONObject object) {
            String profileId;
            if (object == null) {
                profileId = "bundle-profile";
            } else {
                profileId = object.optString("profileId", "bundle-profile").trim();
            }
            // An invalid profileId or a revision outside 1..2^53-1 falls back to bundle-profile
            // and 1 instead of failing. Example: no profileId and profileRevision 3 give the
            // grantId bundle-profile:bundle-profile:3.
            if (!GenericBleKernel.validId(profileId)) {
                profileId = "bundle-profile";
            }
            long revision;
            if (object == null) {
                revision = 1L;
            } else {
                revision = object.optLong("profileRevision", 1L);
            }
            if (revision <= 0L || revision > 9007199254740991L) {
                revision = 1L;
            }
            return new BleGrant("bundle-profile:" + profileId + ":" + revision, profileId, revision, "legacy", 0L,
                    9007199254740991L, new HashSet<>(GenericBleKernel.ACTIONS), new ArrayList<>(), true);
        }

        /**
         * Validates signed claims: profileId, revision, optional nbf, expiresAt after nbf, the
         * time window, minimumKernelVersion not above this kernel, a known transport tier within
         * this kernel's, a non-empty list of known actions that includes connect, and 1..512
         * endpoints, each with UUIDs, endpoint actions and a maxPayloadBytes of 1..1048576.
         */
        static BleGrant fromClaims(JSONObject object, String grantId) throws BleException {
            String profileId = GenericBleKernel.requiredString(object, "profileId");
            if (!GenericBleKernel.validId(profileId)) {
                throw new BleException("invalidGrantClaims", "grant profileId \u65e0\u6548", false);
            }
            long revision = GenericBleKernel.requiredWholeNumber(object, "profileRevision", 1L, 9007199254740991L);
            long notBefore = object.has("nbf")
                    ? GenericBleKernel.requiredWholeNumber(object, "nbf", 0L, 9007199254740991L)
                    : 0L;
            long expiresAt = GenericBleKernel.requiredWholeNumber(object, "expiresAt", 1L, 9007199254740991L);
            if (expiresAt <= notBefore) {
                throw new BleException("invalidGrantClaims", "grant \u6709\u6548\u671f\u533a\u95f4\u65e0\u6548", false);
            }
            long currentTimeMillis = System.currentTimeMillis();
            // Five minutes of clock skew are tolerated on both ends.
            if (currentTimeMillis + 300000L < notBefore) {
                throw new BleException("grantNotYetValid", "BLE grant \u5c1a\u672a\u751f\u6548", false);
            }
            if (currentTimeMillis - 300000L > expiresAt) {
                throw new BleException("grantExpired", "BLE grant \u5df2\u8fc7\u671f", false);
            }
            // Example: a grant that needs 2.2.0 fails with kernelUpgradeRequired, while one that
            // needs 2.0.5 passes.
            if (GenericBleKernel.compareSemver("2.1.0", GenericBleKernel.requiredString(object, "minimumKernelVersion"))
                    < 0) {
                throw new BleException("kernelUpgradeRequired",
                        "BLE Profile \u9700\u8981\u66f4\u9ad8\u7248\u672c\u7684 Generic BLE Kernel", false);
            }
            String transportTier = GenericBleKernel.trimmed(object, "minimumTransportTier");
            int requiredRank = GenericBleKernel.transportTierRank(transportTier);
            int supportedRank = GenericBleKernel.transportTierRank("rgb104-fast");
            if (requiredRank < 0 || supportedRank < 0 || requiredRank > supportedRank) {
                throw new BleException("GRANT_TRANSPORT_TIER_UNSUPPORTED",
                        "BLE grant minimumTransportTier \u7f3a\u5931\u3001\u672a\u77e5\u6216\u8d85\u8fc7\u5f53\u524d\u5185\u6838\u80fd\u529b",
                        false);
            }
            JSONArray actionArray = object.optJSONArray("actions");
            if (actionArray == null || actionArray.length() == 0) {
                throw new BleException("invalidGrantClaims", "grant actions \u4e0d\u80fd\u4e3a\u7a7a", false);
            }
            Set<String> actions = new HashSet<>();
            for (int index = 0; index < actionArray.length(); index++) {
                String action = actionArray.optString(index, "").trim();
                if (!GenericBleKernel.ACTIONS.contains(action)) {
                    throw new BleException("invalidGrantClaims", "grant \u542b\u672a\u77e5 action", false);
                }
                actions.add(action);
            }
            if (!actions.contains("device.ble.connect.v2")) {
                throw new BleException("invalidGrantClaims", "grant \u672a\u6388\u6743 connect", false);
            }
            JSONArray endpointArray = object.optJSONArray("endpoints");
            if (endpointArray == null || endpointArray.length() == 0 || endpointArray.length() > 512) {
                throw new BleException("invalidGrantClaims", "grant endpoints \u6570\u91cf\u65e0\u6548", false);
            }
            ArrayList<EndpointGrant> endpoints = new ArrayList<>(endpointArray.length());
            for (int index = 0; index < endpointArray.length(); index++) {
                JSONObject endpointObject = endpointArray.optJSONObject(index);
                if (endpointObject == null) {
                    throw new BleException("invalidGrantClaims", "grant endpoint \u683c\u5f0f\u65e0\u6548", false);
                }
                UUID serviceUuid;
                UUID characteristicUuid;
                try {
                    serviceUuid = GenericBleKernel.parseBleUuid(
                            GenericBleKernel.requiredString(endpointObject, "serviceUuid"));
                    characteristicUuid = GenericBleKernel.parseBleUuid(
                            GenericBleKernel.requiredString(endpointObject, "characteristicUuid"));
                } catch (IllegalArgumentException uuidFailure) {
                    throw new BleException("invalidGrantClaims", "grant endpoint UUID \u65e0\u6548", false);
                }
                JSONArray endpointActionArray = endpointObject.optJSONArray("actions");
                if (endpointActionArray == null || endpointActionArray.length() == 0) {
                    throw new BleException("invalidGrantClaims",
                            "grant endpoint actions \u4e0d\u80fd\u4e3a\u7a7a", false);
                }
                Set<String> endpointActions = new HashSet<>();
                for (int actionIndex = 0; actionIndex < endpointActionArray.length(); actionIndex++) {
                    String endpointAction = endpointActionArray.optString(actionIndex, "").trim();
                    if (!EndpointGrant.endpointActions.contains(endpointAction)) {
                        throw new BleException("invalidGrantClaims", "grant endpoint action \u65e0\u6548", false);
                    }
                    endpointActions.add(endpointAction);
                }
                long maxPayloadBytes = GenericBleKernel.requiredWholeNumber(endpointObject, "maxPayloadBytes", 1L,
                        1048576L);
                endpoints.add(new EndpointGrant(serviceUuid, characteristicUuid, endpointActions,
                        (int) maxPayloadBytes));
            }
            return new BleGrant(grantId, profileId, revision, transportTier, notBefore, expiresAt, actions, endpoints,
                    false);
        }

        /**
         * Rechecks the validity window on every use, so once a grant expires the next command on
         * its connection fails with grantExpired. The legacy window from 0 to 2^53-1 always
         * passes.
         */
        void checkAction(String action) throws BleException {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis + 300000L < notBefore || currentTimeMillis - 300000L > expiresAt) {
                throw new BleException("grantExpired",
                        "\u8fde\u63a5\u56fa\u5b9a\u7684 BLE grant \u5df2\u4e0d\u5728\u6709\u6548\u671f", false);
            }
            if (!actions.contains(action)) {
                throw new BleException("grantActionDenied", "BLE grant \u672a\u6388\u6743\u8be5 action", false);
            }
        }

        /**
         * Legacy grants only cap payloads at 1 MiB. A signed grant maps the action to an endpoint
         * action and needs an endpoint entry with the same service and characteristic UUIDs that
         * lists that action; its maxPayloadBytes then bounds the payload. Failures are raised as
         * EndpointException so they fail the operation rather than the connection.
         */
        void checkEndpoint(String action, BluetoothGattCharacteristic characteristic, int payloadBytes)
                throws EndpointException {
            try {
                checkAction(action);
            } catch (BleException failure) {
                throw new EndpointException(failure.code, failure.getMessage());
            }
            if (legacy) {
                if (payloadBytes > 1048576) {
                    throw new EndpointException("payloadTooLarge",
                            "\u5199\u5165\u8f7d\u8377\u8d85\u8fc7\u539f\u751f\u5185\u6838\u4e0a\u9650");
                }
            } else {
                String endpointAction = EndpointGrant.toEndpointAction(action);
                if (endpointAction == null) {
                    throw new EndpointException("grantActionDenied",
                            "\u8be5 action \u4e0d\u80fd\u8bbf\u95ee endpoint");
                }
                UUID serviceUuid = characteristic.getService().getUuid();
                UUID characteristicUuid = characteristic.getUuid();
                Iterator<EndpointGrant> iterator = endpoints.iterator();
                EndpointGrant endpoint;
                // Takes the first matching entry; when several match, only the first one's limit
                // applies.
                do {
                    if (!iterator.hasNext()) {
                        throw new EndpointException("grantEndpointDenied",
                                "BLE grant \u672a\u6388\u6743\u8be5 GATT endpoint");
                    }
                    endpoint = iterator.next();
                } while (!endpoint.serviceUuid.equals(serviceUuid)
                        || !endpoint.characteristicUuid.equals(characteristicUuid)
                        || !endpoint.actions.contains(endpointAction));
                if (payloadBytes > endpoint.maxPayloadBytes) {
                    throw new EndpointException("grantPayloadTooLarge",
                            "\u5199\u5165\u8f7d\u8377\u8d85\u8fc7 grant \u4e0a\u9650");
                }
            }
        }
    }

    /**
     * Non-retryable failure from endpoint resolution or grant checks at submission time;
     * submitNextOperation catches it separately so it fails one operation only.
     */
    private static final class EndpointException extends BleException {
        EndpointException(String code, String message) {
            super(code, message, false);
        }
    }

    /**
     * Wraps a connection-scoped endpoint handle from discoverGatt.
     */
    private static final class CharacteristicKey {
        final String handle;

        CharacteristicKey(String handle) {
            this.handle = handle;
        }

        /**
         * Looks for endpointHandle on the payload, then for endpointHandle or handle on a nested
         * endpoint object (or on the payload again when there is none); the handle found must pass
         * validId.
         */
        static CharacteristicKey parseHandle(JSONObject payload, boolean allowDirectEndpointHandle)
                throws BleException {
            if (payload == null) {
                throw new BleException("missingEndpoint", "缺少 endpoint", false);
            }
            JSONObject endpoint = payload.optJSONObject("endpoint");
            if (endpoint == null) {
                endpoint = payload;
            }
            String handle = trimmed(payload, "endpointHandle");
            if (handle.isEmpty()) {
                handle = trimmed(endpoint, "endpointHandle");
            }
            if (handle.isEmpty()) {
                handle = trimmed(endpoint, "handle");
            }
            if (handle.isEmpty()) {
                throw new BleException(
                        "missingEndpointHandle",
                        "GATT v2 操作必须使用 discoverGatt 返回的 connection-scoped handle",
                        false
                );
            }
            if (!validId(handle)) {
                throw new BleException("invalidEndpointHandle", "endpointHandle 格式无效", false);
            }
            return new CharacteristicKey(handle);
        }

        String getHandle() {
            return handle;
        }
    }

    /**
     * One write of a batch: target handle, label, requested and resolved mode, data, pacing
     * interval and the submission time used for pacing.
     */
    private static final class PendingWrite {
        String resolvedWriteMode;
        long lastWriteTime;
        final CharacteristicKey endpoint;
        final String endpointId;
        final String writeMode;
        final byte[] value;
        final int minIntervalMs;

        PendingWrite(CharacteristicKey endpoint, String endpointId, String writeMode, byte[] value,
                     int minIntervalMs) {
            this.endpoint = endpoint;
            this.endpointId = endpointId;
            this.writeMode = writeMode;
            this.value = value;
            this.minIntervalMs = minIntervalMs;
        }
    }

    /**
     * One endpoint permission of a signed grant: service and characteristic UUIDs, allowed
     * endpoint actions and the payload limit.
     */
    private static final class EndpointGrant {
        /**
         * Endpoint-level action names a grant may list.
         */
        static final Set<String> endpointActions = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "read", "write", "subscribe", "descriptorRead", "descriptorWrite"
        )));
        final UUID serviceUuid;
        final UUID characteristicUuid;
        final Set<String> actions;
        final int maxPayloadBytes;

        EndpointGrant(UUID serviceUuid, UUID characteristicUuid, Set<String> actions, int maxPayloadBytes) {
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.actions = actions;
            this.maxPayloadBytes = maxPayloadBytes;
        }

        /**
         * Maps a command action to its endpoint action; subscribe and unsubscribe share subscribe,
         * and actions not tied to an endpoint map to null.
         */
        static String toEndpointAction(String action) {
            if ("device.ble.readCharacteristic.v2".equals(action)) return "read";
            if ("device.ble.writeBatch.v2".equals(action)) return "write";
            if ("device.ble.subscribe.v2".equals(action)
                    || "device.ble.unsubscribe.v2".equals(action)) return "subscribe";
            if ("device.ble.readDescriptor.v2".equals(action)) return "descriptorRead";
            if ("device.ble.writeDescriptor.v2".equals(action)) return "descriptorWrite";
            return null;
        }
    }
}
