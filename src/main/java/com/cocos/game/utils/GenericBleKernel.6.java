package com.cocos.game.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Keep;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class GenericBleKernel {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, Long> DROPPED_THROUGH = new HashMap<>();
    private static final Map<String, Long> DROPPED_ADVERTISEMENT_COUNT = new HashMap<>();
    private static final Map<String, Long> DROPPED_CRITICAL_EVENT_COUNT = new HashMap<>();
    /**
     * Access-ordered with a 4097 initial capacity, so iteration runs from least to most recently
     * touched entry.
     */
    private static final LinkedHashMap<String, OperationLedgerEntry> OPERATION_LEDGER =
            new LinkedHashMap<String, OperationLedgerEntry>(4097, 0.75F, true);
    private static volatile Activity activity;
    private static volatile GrantVerifier configuredGrantVerifier;
    private static BluetoothAdapter adapter;
    private static BroadcastReceiver adapterStateReceiver;
    private static Handler bleHandler;
    private static long scanGeneration;
    private static String activeSessionId = "";
    private static PendingAccess pendingAccess;
    private static PendingSettings pendingSettings;
    private static GattConnection connection;
    static ScanSession scanSession;
    private static final Map<BluetoothGatt, Runnable> retiringGatts = new IdentityHashMap<>();
    private static final Map<BluetoothGatt, String> retiringDevices = new IdentityHashMap<>();

    public interface GrantVerifier { JSONObject verify(JSONObject bundle) throws Exception; }

    private static class BleException extends Exception {
        final String code;
        final boolean retryable;
        BleException(String code, String message, boolean retryable) {
            super(message); this.code = code; this.retryable = retryable;
        }
    }
    private static final class EndpointException extends BleException {
        EndpointException(String code, String message) { super(code, message, false); }
    }
    private static final class PendingAccess {
        final Command request;

        PendingAccess(Command request) {
            this.request = request;
        }
    }

    private static final class OperationLedgerEntry {
        final String sessionId; final String operationId; final String action;
        String status="accepted"; String errorCode; boolean outcomeUncertain; boolean finished;
        String resultJson="{}"; long timestamp;
        OperationLedgerEntry(String sessionId, String operationId, String action) {
            this.sessionId=sessionId; this.operationId=operationId; this.action=action;
        }
        /**
         * Stored JSON that fails to parse yields an empty object, so readers never see an
         * exception.
         */
        JSONObject resultJson() { try { return new JSONObject(resultJson); } catch (JSONException ignored) { return new JSONObject(); } }
        void update(String status, String errorCode, boolean uncertain, boolean finished, long timestamp) {
            this.status=status; this.errorCode=errorCode; this.outcomeUncertain=uncertain; this.finished=finished;
            // A timestamp of zero or less keeps the earlier timestamp instead of clearing it.
            if (timestamp > 0) this.timestamp=timestamp;
        }
    }

    // An event held in the journal; its UTF-8 size is computed once up front.
    private static final class JournalEntry {
        final String sessionId; final long sequence; final String json; final int byteLength;
        final boolean advertisement; final String kind;
        JournalEntry(String sessionId, long sequence, String json, boolean advertisement, String kind) {
            this.sessionId=sessionId; this.sequence=sequence; this.json=json;
            // The UTF-8 byte size is stored rather than the string length, since non-ASCII text
            // takes more bytes than chars; "é" is 1 char but 2 bytes.
            this.byteLength=json.getBytes(StandardCharsets.UTF_8).length;
            this.advertisement=advertisement; this.kind=kind;
        }
    }

    static final class ScanSession {
        final LinkedHashMap devices = new LinkedHashMap<>();
        final Command request; final long generation; final BluetoothLeScanner scanner;
        final long dedupeWindowMs; final ScanCallback scanCallback; final Runnable timeoutTask;
        /**
         * The timeout only stops the scan if this session is still the current one; a replaced or
         * already stopped session's timer does nothing.
         */
        ScanSession(Command request,long generation,BluetoothLeScanner scanner,long durationMs,long dedupeWindowMs){ this.request=request;this.generation=generation;this.scanner=scanner;this.dedupeWindowMs=dedupeWindowMs;scanCallback=new ScanCallbackRelay(this,request); final ScanSession self=this; timeoutTask=()->{ if(GenericBleKernel.scanSession==self)GenericBleKernel.stopScanLocked("timeout",true,null); }; }
    }

    private static void recordJournalDrop(JournalEntry entry) {
        Map<String, Long> through = DROPPED_THROUGH;
        long droppedThrough = valueOrZero(through.get(entry.sessionId));
        // The drop mark only moves forward: dropping sequence 7 after 9 leaves 9 recorded as the
        // highest dropped sequence for the session.
        through.put(entry.sessionId, Math.max(droppedThrough, entry.sequence));
        // Advertisement drops and other event drops are counted separately per session, so a
        // consumer can tell whether only scan results were lost.
        if (entry.advertisement) {
            Map<String, Long> counts = DROPPED_ADVERTISEMENT_COUNT;
            long count = valueOrZero(counts.get(entry.sessionId));
            counts.put(entry.sessionId, count + 1L);
            return;
        }
        Map<String, Long> counts = DROPPED_CRITICAL_EVENT_COUNT;
        long count = valueOrZero(counts.get(entry.sessionId));
        counts.put(entry.sessionId, count + 1L);
    }

    private static void registerAdapterReceiver(Activity activity) {
        // Registers only for the current activity and only once; a second call while a receiver
        // exists does nothing.
        if (GenericBleKernel.activity == activity && adapterStateReceiver == null) {
            adapterStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!"android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                        return;
                    }
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                    // The state is read on the broadcast thread but handled on the BLE handler,
                    // where the kernel's other state is changed.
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
                // Clearing the field after a failed registration lets a later call try again.
                adapterStateReceiver = null;
                Log.w("GenericBleKernel", "event=adapter_receiver.register_failed", error);
                return;
            }
        }
    }

    public static void release(Activity activity) {
        // A release from an activity that is no longer current is ignored so it cannot tear down a
        // newer activity's state.
        if (GenericBleKernel.activity != activity) {
            return;
        }
        MAIN.post(() -> unregisterAdapterReceiver(activity));
        postBle(() -> {
            // Rechecked on the BLE thread because a new activity may have become current between
            // posting and running.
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

    private static void requestAccess(Command command) throws BleException {
        activateSession(command, false);
        Activity activity = GenericBleKernel.activity;
        if (activity == null) {
            throw new BleException("activityUnavailable", "Activity \u5c1a\u672a\u521d\u59cb\u5316", true);
        }
        // With permissions already held, the result is reported at once and no system dialog is
        // shown.
        if (hasBlePermissions(activity)) {
            JSONObject data = adapterStateJson();
            put(data, "granted", Boolean.TRUE);
            emitEvent(command, "accessResult", null, null, null, data, null, null, true, false);
            return;
        }
        // Only one permission request may be outstanding; a second one fails as retryable.
        if (pendingAccess != null) {
            throw new BleException("accessRequestBusy", "\u5df2\u6709\u6743\u9650\u8bf7\u6c42\u6b63\u5728\u8fdb\u884c", true);
        }
        // Set before posting to the main thread so a concurrent request sees the busy state.
        pendingAccess = new PendingAccess(command);
        activity.getSharedPreferences("generic_ble_kernel_v2", Context.MODE_PRIVATE).edit()
                .putBoolean("permissionRequested", true).apply();
        MAIN.post(() -> {
            Activity current = GenericBleKernel.activity;
            if (current == null) {
                postBle(() -> failPendingAccess("activityUnavailable", "Activity \u5df2\u91ca\u653e"));
                return;
            }
            try {
                // API 31 and later use the nearby-device permissions; older versions need fine
                // location to scan.
                if (Build.VERSION.SDK_INT >= 31) {
                    current.requestPermissions(new String[]{"android.permission.BLUETOOTH_SCAN",
                            "android.permission.BLUETOOTH_CONNECT"}, 9312);
                    return;
                }
                current.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 9312);
                return;
            } catch (RuntimeException error) {
                postBle(() -> failPendingAccess("accessRequestFailed",
                        "\u7cfb\u7edf\u6743\u9650\u8bf7\u6c42\u542f\u52a8\u5931\u8d25"));
                return;
            }
        });
    }

    private static GattConnection requireConnection(Command command) throws BleException {
        GattConnection connection = GenericBleKernel.connection;
        if (connection == null || !command.sessionId.equals(connection.request.sessionId)) {
            throw new BleException("notConnected", "\u5f53\u524d session \u6ca1\u6709 GATT \u8fde\u63a5", true);
        }
        return connection;
    }

    private static void requireConnectionGrant(Command command, GattConnection connection) throws BleException {
        if (connection.grant == null) {
            throw new BleException("grantRequired",
                    "\u8fde\u63a5\u6ca1\u6709\u6709\u6548\u7684 Bundle profile \u6216\u7b7e\u540d grant", false);
        }
        JSONObject requestedGrant = command.payload.optJSONObject("grant");
        BleGrant grant = connection.grant;
        // Bundled grants skip the fingerprint check; a signed grant sent again must match the one
        // the connection was made with.
        if (!grant.bundled && requestedGrant != null && !grant.fingerprint.equals(grantFingerprint(requestedGrant))) {
            throw new BleException("grantChanged", "\u8fde\u63a5\u671f\u95f4\u4e0d\u5f97\u5207\u6362 BLE grant", false);
        }
        connection.grant.checkAction(command.action);
    }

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

    private static long requiredWholeNumber(JSONObject object, String field, long minimum, long maximum)
            throws BleException {
        Object value = object.opt(field);
        if (!(value instanceof Number)) {
            throw new BleException("invalidGrantClaims",
                    "grant \u5b57\u6bb5 " + field + " \u5fc5\u987b\u662f\u6574\u6570", false);
        }
        Number number = (Number) value;
        double numeric = number.doubleValue();
        // Rejects NaN, infinities, fractions and out-of-range values before conversion, so 3.0
        // passes while 3.5 and 1e20 fail.
        if (!Double.isFinite(numeric) || numeric != Math.floor(numeric) || numeric < minimum
                || numeric > maximum) {
            throw new BleException("invalidGrantClaims",
                    "grant \u5b57\u6bb5 " + field + " \u8d85\u51fa\u8303\u56f4", false);
        }
        return number.longValue();
    }

    private static BluetoothGattCharacteristic resolveCharacteristic(GattConnection connection,
            CharacteristicKey key) throws EndpointException {
        if (key == null) {
            throw new EndpointException("missingEndpoint", "\u7f3a\u5c11 GATT endpoint");
        }
        // An empty handle is reported apart from an unknown handle, which means the handle belongs
        // to an older GATT graph.
        if (key.handle.isEmpty()) {
            throw new EndpointException("missingEndpointHandle", "GATT v2 \u64cd\u4f5c\u7f3a\u5c11 endpointHandle");
        }
        BluetoothGattCharacteristic characteristic =
                (BluetoothGattCharacteristic) connection.characteristics.get(key.handle);
        if (characteristic == null) {
            throw new EndpointException("staleEndpointHandle",
                    "endpointHandle \u4e0d\u5c5e\u4e8e\u5f53\u524d GATT graph");
        }
        return characteristic;
    }

    private static BluetoothGattDescriptor resolveDescriptor(GattConnection connection, CharacteristicKey key)
            throws EndpointException {
        if (key == null || key.handle.isEmpty()) {
            throw new EndpointException("missingEndpointHandle",
                    "GATT v2 \u63cf\u8ff0\u7b26\u64cd\u4f5c\u7f3a\u5c11 endpointHandle");
        }
        BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) connection.descriptors.get(key.handle);
        if (descriptor == null) {
            throw new EndpointException("staleEndpointHandle",
                    "descriptor endpointHandle \u4e0d\u5c5e\u4e8e\u5f53\u524d GATT graph");
        }
        return descriptor;
    }

    private static JSONObject response(Command command, boolean success, String code, String message,
            JSONObject data) {
        JSONObject result = new JSONObject();
        put(result, "apiVersion", 2);
        put(result, "requestId", command.requestId);
        put(result, "sessionId", command.sessionId);
        put(result, "action", command.action);
        put(result, "success", success);
        // A missing code defaults to "OK" on success and "nativeError" on failure.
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
        // Clamped to zero so a clock stepped backwards never reports a negative elapsed time.
        put(result, "elapsedMs", Math.max(0L, System.currentTimeMillis() - command.receivedAt));
        return result;
    }

    // Disconnects the GATT and closes it once retired, at the latest after two seconds.
    private static void retireGatt(BluetoothGatt gatt, String deviceId, Runnable onRetired) {
        // A null GATT has nothing to disconnect, but onRetired still runs so callers waiting on
        // retirement always proceed.
        if (gatt == null) {
            onRetired.run();
            return;
        }
        Runnable retire = () -> {
            // The map entry is the single claim on retirement: whichever of the delayed task or an
            // early disconnect callback runs first closes the GATT, and any later run returns
            // without closing twice or calling onRetired again.
            if (retiringGatts.remove(gatt) == null) {
                return;
            }
            retiringDevices.remove(gatt);
            safeClose(gatt);
            onRetired.run();
        };
        retiringGatts.put(gatt, retire);
        retiringDevices.put(gatt, deviceId);
        try {
            gatt.disconnect();
        } catch (RuntimeException error) {
            // When disconnect itself throws, no callback will follow, so the GATT is closed and
            // onRetired runs at once instead of waiting for the timer.
            retire.run();
            return;
        }
        // If no disconnect callback retires the GATT first, this timer closes it after 2000 ms so
        // a silent stack never leaves it open.
        postBleDelayed(retire, 2000L);
    }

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

    private static String scanFingerprint(JSONObject device) {
        // Built from name and advertised data only, so an RSSI or timestamp change alone gives the
        // same fingerprint.
        return device.optString("name") + "|" + device.optJSONArray("serviceUuids") + "|"
                + device.optJSONArray("manufacturerData") + "|" + device.optJSONArray("serviceData");
    }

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
        // The advertised name is preferred; the device's cached name is used only when the record
        // has none.
        String name = recordName.isEmpty() ? safeDeviceName(device) : recordName;
        json.put("id", device.getAddress());
        json.put("name", name);
        json.put("rssi", result.getRssi());
        json.put("timestampNanos", result.getTimestampNanos());
        json.put("timestampMs", System.currentTimeMillis());
        ScanSession session = GenericBleKernel.scanSession;
        // Results are tagged with the scan id of the current session, or an empty string when none
        // is running.
        json.put("scanId", session != null ? session.request.payload.optString("scanId", "") : "");
        // These fields exist only from API 26.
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

    private static String[] semverParts(String version) throws BleException {
        // Accepts three numeric parts with an optional pre-release or build suffix; "1.2.3-beta"
        // yields ["1","2","3"].
        if (version == null || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+].*)?")) {
            throw new BleException("invalidGrantClaims",
                    "minimumKernelVersion \u4e0d\u662f\u6709\u6548 semver", false);
        }
        return version.split("[-+]", 2)[0].split("\\.");
    }

    @Keep
    public static void setGrantVerifier(GrantVerifier configuredGrantVerifier) {
        GenericBleKernel.configuredGrantVerifier = configuredGrantVerifier;
    }

    private static void startScan(Command command) throws BleException {
        activateSession(command, true);
        Activity activity = GenericBleKernel.activity;
        if (activity == null) {
            throw new BleException("activityUnavailable", "Activity \u5c1a\u672a\u521d\u59cb\u5316", true);
        }
        if (!hasBlePermissions(activity)) {
            throw new BleException("permissionDenied", "\u672a\u83b7\u5f97\u9644\u8fd1\u8bbe\u5907\u6743\u9650", true);
        }
        // The adapter field is assigned here as part of the check, so later steps use the freshly
        // fetched adapter.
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
        // Any earlier scan is stopped first so only one scan callback is registered at a time.
        stopScanLocked("replaced", true, null);
        List<ScanFilter> filters = parseScanFilters(command.payload);
        ScanSettings settings = parseScanSettings(command.payload);
        // Duration is held to 1 s–120 s (default 12 s) and the throttle to 0–5 s (default 250 ms);
        // a requested 500 ms becomes 1000 ms.
        long durationMs = clampLong(command.payload.optLong("durationMs", 12000L), 1000L, 120000L);
        long emitThrottleMs = clampLong(command.payload.optLong("emitThrottleMs", 250L), 0L, 5000L);
        // Each scan takes a new generation number, so callbacks from an older session can be told
        // apart.
        ScanSession session = new ScanSession(command, scanGeneration += 1L, scanner, durationMs, emitThrottleMs);
        // Published before startScan so results arriving at once find the session.
        scanSession = session;
        try {
            // An empty filter list is passed as null, which scans for all devices.
            scanner.startScan(filters.isEmpty() ? null : filters, settings, session.scanCallback);
            JSONObject data = new JSONObject();
            put(data, "durationMs", durationMs);
            put(data, "filterCount", filters.size());
            put(data, "scanId", command.payload.optString("scanId", ""));
            emitEvent(command, "scanStarted", null, null, null, data, null, null, true, false);
            // The timeout is scheduled only after a successful start, so a failed start leaves no
            // timer behind.
            postBleDelayed(session.timeoutTask, durationMs);
            return;
        } catch (SecurityException error) {
            // A failed start clears the session so nothing points to a scan that never ran.
            scanSession = null;
            throw new BleException("permissionDenied", "\u9644\u8fd1\u8bbe\u5907\u6743\u9650\u4e0d\u53ef\u7528", true);
        } catch (RuntimeException error) {
            scanSession = null;
            throw new BleException("scanStartFailed", "BLE \u626b\u63cf\u542f\u52a8\u5931\u8d25", true);
        }
    }
}
