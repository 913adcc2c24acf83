package com.cocos.game.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.Keep;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatches versioned BLE commands received as single JSON strings and owns
 * the GATT connection state.
 */
@Keep
public final class GenericBleKernel {
    private static final Object COMMAND_LOCK = new Object();
    // Access-ordered response cache keyed by "sessionId|requestId"; keeps the newest 2048 entries.
    private static final LinkedHashMap<String, CachedCommand> COMMAND_CACHE =
            new LinkedHashMap<String, CachedCommand>(2049, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CachedCommand> eldest) {
                    // The map is created access-ordered, so a cache hit refreshes an entry and the
                    // least recently used one is evicted when the size passes 2048.
                    return size() > 2048;
                }
            };
    private static final class CachedCommand {
        final String fingerprint;
        final String response;

        CachedCommand(String fingerprint, String response) {
            this.fingerprint = fingerprint;
            this.response = response;
        }
    }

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
            // Null identifiers become empty strings so error responses always carry string fields.
            this.requestId = requestId == null ? "" : requestId;
            this.sessionId = sessionId == null ? "" : sessionId;
            this.action = action == null ? "" : action;
        }
    }

    private static volatile Activity activity;
    private static BluetoothAdapter adapter;
    private static GattConnection connection;
    private static long connectionGeneration;
    private static final Map<BluetoothGatt, String> retiringDevices =
            new IdentityHashMap<>();

    private static class BleException extends Exception {
        final String code;
        final boolean retryable;

        BleException(String code, String message, boolean retryable) {
            super(message);
            this.code = code;
            this.retryable = retryable;
        }
    }

    // Serializes JSON with sorted object keys so equal requests give equal strings.
    private static String canonicalJson(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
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
        // Values that are not strings, numbers or booleans are written as quoted text so the
        // output stays valid JSON.
        if (!(value instanceof Number) && !(value instanceof Boolean)) {
            return JSONObject.quote(String.valueOf(value));
        }
        return String.valueOf(value);
    }

    private static String canonicalUuid(UUID uuid) {
        return uuid.toString().toLowerCase(Locale.US);
    }

    private static JSONObject capabilitiesJson() {
        JSONObject capabilities = new JSONObject();
        put(capabilities, "apiVersion", 2);
        put(capabilities, "kernelVersion", "2.1.0");
        put(capabilities, "platform", "android");
        put(capabilities, "maximumTransportTier", "rgb104-fast");
        put(capabilities, "writeModes", new JSONArray().put("withResponse").put("withoutResponse"));
        JSONObject maxWriteBytes = new JSONObject();
        Integer maxBytes = 512;
        put(maxWriteBytes, "withResponse", maxBytes);
        put(maxWriteBytes, "withoutResponse", maxBytes);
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
        Integer one = 1;
        put(certification, "contractVersion", one);
        put(certification, "certified", Boolean.TRUE);
        put(certification, "minimumWriteBytes", 509);
        put(certification, "maximumWriteBytes", maxBytes);
        put(certification, "minimumBatchWrites", 9);
        put(capabilities, "rgb104Certification", certification);
        JSONArray features = new JSONArray();
        for (String feature : Arrays.asList("unfilteredScan", "serviceScanFilter",
                "manufacturerScanFilter", "manufacturerData", "serviceData", "discoverGatt", "readCharacteristic",
                "readDescriptor", "writeDescriptor", "writeWithResponse", "writeWithoutResponse", "notify", "indicate",
                "mtuRequest", "operationCancellation", "operationIdempotency", "durableEvents", "connectionPriority",
                "bundleProfileAuthorization", "backgroundConnectionRetention")) {
            features.put(feature);
        }
        // phySelection is advertised only from API 26 and serviceChanged only from API 31.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 26) {
            features.put("phySelection");
        }
        if (sdk >= 31) {
            features.put("serviceChanged");
        }
        put(capabilities, "features", features);
        JSONObject limits = new JSONObject();
        put(limits, "maxConnections", one);
        put(limits, "maxScanDurationMs", 120000L);
        put(limits, "maxEventJournalEntries", 2048);
        put(limits, "maxEventsPerPoll", 256);
        put(limits, "maxBatchWrites", maxBytes);
        put(limits, "maxQueuedBytes", 1048576);
        put(limits, "maxDataBytesPerWrite", maxBytes);
        put(limits, "maxDescriptorBytes", maxBytes);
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
     * The key includes service and characteristic instance ids so duplicate UUIDs on one device
     * stay distinct.
     */
    private static String characteristicKey(BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = characteristic.getService();
        return canonicalUuid(service.getUuid()) + ":" + service.getInstanceId() + "/"
                + canonicalUuid(characteristic.getUuid()) + ":" + characteristic.getInstanceId();
    }

    private static int clampInteger(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static long clampLong(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void closeConnectionLocked(
            String reason,
            boolean emitDisconnected,
            boolean canceledByCaller,
            Command request
    ) {
        GattConnection current = connection;
        if (current == null) {
            // With no connection, a disconnect request still gets a terminal disconnected event
            // with reason notConnected so the caller is not left waiting.
            if (emitDisconnected && request != null) {
                JSONObject data = new JSONObject();
                put(data, "state", "disconnected");
                put(data, "reason", "notConnected");
                emitEvent(request, "disconnected", null, null, null, data, null, null, true, false);
            }
            return;
        }
        // The field is cleared before failing operations and retiring the GATT so callbacks raised
        // during teardown fail isCurrent and cannot act on a closing connection.
        connection = null;
        // Invalidates pending timeouts that captured the previous epoch.
        current.stateEpoch += 1L;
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
        // The disconnected event is emitted only in the retire callback, so clients see it after
        // the GATT has been handed off for closing.
        retireGatt(gatt, current.address, () -> {
            if (emitDisconnected) {
                JSONObject data = new JSONObject();
                put(data, "state", "disconnected");
                put(data, "reason", reason);
                // A caller-initiated disconnect carries no error code, while other closes report
                // connectionClosed.
                emitEvent(request == null ? current.request : request, "disconnected", current, null, null, data,
                        canceledByCaller ? null : "connectionClosed", null, true, hadActiveOperation);
            }
        });
    }

    // Flattens a nested "options" object into the top-level payload; nested values win.
    private static JSONObject commandOptions(JSONObject payload) {
        JSONObject nested = payload == null ? null : payload.optJSONObject("options");
        if (nested == null) {
            return payload == null ? new JSONObject() : payload;
        }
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

    private static int compareSemver(String left, String right) throws BleException {
        String[] leftParts = semverParts(left);
        String[] rightParts = semverParts(right);
        // Only the first three parts are compared numerically, so "2.10.0" is greater than
        // "2.9.0".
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

    private static void connect(Command request) throws BleException {
        BleGrant grant = verifyGrant(request.payload);
        grant.requireAction("device.ble.connect.v2");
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
        if (!BluetoothAdapter.checkBluetoothAddress(deviceId)) {
            throw new BleException("invalidDeviceId",
                    "Android BLE deviceId \u5fc5\u987b\u662f\u626b\u63cf\u8fd4\u56de\u7684\u5730\u5740", false);
        }
        GattConnection existing = connection;
        if (existing != null) {
            if (existing.connectionId.equals(connectionId)) {
                throw new BleException("duplicateConnectionId", "connectionId \u5df2\u5b58\u5728", false);
            }
            // Only one connection is kept; a new connectionId replaces the current one, while
            // reusing the current id is rejected.
            closeConnectionLocked("replaced", true, false, null);
        }
        // IdentityHashMap compares values by reference, so addresses are matched by equality here.
        for (String retiringAddress : retiringDevices.values()) {
            // Connecting to an address whose previous GATT is still being closed is refused as
            // retryable, since the old handle may still be bound to that device.
            if (deviceId.equals(retiringAddress)) {
                throw new BleException("connectionRetiring",
                        "\u4e0a\u4e00\u6761\u84dd\u7259\u8fde\u63a5\u6b63\u5728\u65ad\u5f00\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
                        true);
            }
        }
        BluetoothDevice device = GenericBleKernel.adapter.getRemoteDevice(deviceId);
        GattConnection pending = new GattConnection(request, connectionId, deviceId, device,
                ++connectionGeneration, grant);
        // The pending connection is published before connectGatt so callbacks fired during the
        // call already find it current; every failure path below clears it again.
        connection = pending;
        try {
            JSONObject options = commandOptions(request.payload);
            boolean autoConnect = options.optBoolean("autoConnect", false);
            int phyMask = parsePhyMask(options.optJSONArray("phys"));
            BluetoothGatt gatt;
            // The PHY-mask overload of connectGatt exists only from API 26, and a mask of 0 uses
            // the plain LE connect.
            if (Build.VERSION.SDK_INT >= 26 && phyMask != 0) {
                gatt = device.connectGatt(activity, autoConnect, pending.gattCallback,
                        BluetoothDevice.TRANSPORT_LE, phyMask);
            } else {
                gatt = device.connectGatt(activity, autoConnect, pending.gattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            }
            if (gatt == null) {
                connection = null;
                throw new BleException("connectStartFailed", "GATT \u8fde\u63a5\u542f\u52a8\u5931\u8d25", true);
            }
            pending.gatt = gatt;
            pending.state = "connecting";
            // The connect timeout falls back to timeoutMs and then 15000 ms, and is clamped to
            // 1000..60000 ms; for example 500 becomes 1000.
            long connectTimeout = clampLong(options.optLong("connectTimeoutMs",
                    options.optLong("timeoutMs", 15000L)), 1000L, 60000L);
            // The timeout captures this epoch, so it fires only if the connection is still
            // current, still connecting and unchanged since it was armed.
            long timeoutEpoch = ++pending.stateEpoch;
            postBleDelayed(() -> {
                if (isCurrent(pending) && pending.stateEpoch == timeoutEpoch && "connecting".equals(pending.state)) {
                    JSONObject data = new JSONObject();
                    put(data, "state", "disconnected");
                    // The connect-timeout path emits its own disconnected event and then closes
                    // without emitting a second one.
                    emitEvent(request, "disconnected", pending, null, null, data, "connectTimeout", null,
                            true, false);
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

    private static Operation currentOperation(
            GattConnection connection,
            BluetoothGatt gatt,
            int operationType,
            BluetoothGattCharacteristic characteristic,
            BluetoothGattDescriptor descriptor
    ) {
        // Completions are matched only for the current connection's own GATT handle and the active
        // operation of the same type; a characteristic or descriptor given is compared by
        // reference.
        if (isCurrent(connection) && connection.gatt == gatt) {
            Operation operation = connection.activeOperation;
            if (operation != null && operation.operationType == operationType) {
                // A mismatched characteristic returns null so a late callback for another
                // attribute cannot complete the active operation.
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

    private static byte[] decodeBase64(JSONObject object, String key, int maxBytes, boolean required) {
        // A missing key and a blank string are treated the same: an error when required, otherwise
        // an empty array.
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

    private static byte[] decodeOptionalBase64(JSONObject object, String key, int maxBytes) {
        // Absence gives null, distinct from a present but empty value, which gives a zero-length
        // array.
        if (!object.has(key)) {
            return null;
        }
        return decodeBase64(object, key, maxBytes, false);
    }

    private static byte[] decodeStrictBase64(String encoded, int maxBytes) {
        if (encoded == null || encoded.trim().isEmpty()) {
            throw new IllegalArgumentException("emptyBase64");
        }
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        // Strict decoding rejects a zero-length result as well as one over maxBytes.
        if (bytes.length == 0 || bytes.length > maxBytes) {
            throw new IllegalArgumentException("base64Size");
        }
        return bytes;
    }

    private static void disconnect(Command request) throws BleException {
        if (!requireCurrentSession(request)) {
            return;
        }
        GattConnection activeConnection = requireConnection(request);
        // When connectionId is omitted the active connection is assumed, so only an explicitly
        // stale id is rejected.
        String connectionId = request.payload.optString("connectionId", activeConnection.connectionId);
        if (!activeConnection.connectionId.equals(connectionId)) {
            throw new BleException("staleConnection", "connectionId \u5df2\u5931\u6548", false);
        }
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
        // deadlineAt is compared against the same clock reading passed to parsing, so a request
        // whose deadline equals now still runs; only a strictly earlier deadline is rejected, and
        // that rejection is never cached.
        if (command.deadlineAt < now) {
            return response(command, false, "deadlineExceeded", "\u8bf7\u6c42\u5df2\u8d85\u8fc7 deadlineAt", null)
                    .toString();
        }
        String fingerprint = command.fingerprint();
        String cacheKey = command.sessionId + "|" + command.requestId;
        // The cache is checked before any work so a retried request with the same sessionId and
        // requestId gets the byte-identical earlier response instead of running twice.
        synchronized (COMMAND_LOCK) {
            CachedCommand cached = COMMAND_CACHE.get(cacheKey);
            if (cached != null) {
                // A matching fingerprint means the same canonical request was resent; a different
                // fingerprint under the same key is a conflict, not a replay.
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
            // Capability and adapter-state queries, event polling and acknowledgements are
            // answered inline; they still pass through the response cache below.
            result = response(command, true, null, null, capabilitiesJson());
        } else if ("device.ble.getAdapterState.v2".equals(command.action)) {
            result = response(command, true, null, null, adapterStateJson());
        } else if ("device.ble.pollEvents.v2".equals(command.action)) {
            result = response(command, true, null, null, pollEvents(command));
        } else if ("device.ble.ackEvents.v2".equals(command.action)) {
            Object throughSequence = command.payload.opt("throughSequence");
            if (throughSequence instanceof Number) {
                Number number = (Number) throughSequence;
                // The negated comparison also rejects NaN, and the floor check rejects fractions
                // such as 3.5; an integral double like 4.0 is accepted as 4.
                if (!(number.doubleValue() < 0.0) && number.doubleValue() == Math.floor(number.doubleValue())) {
                    // Acknowledging past the last sequence this session has produced is rejected
                    // so a client cannot silently discard events not yet emitted.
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
            JSONObject accepted = new JSONObject();
            put(accepted, "accepted", Boolean.TRUE);
            put(accepted, "idempotencyScope", "processLifetimeRequestId");
            result = response(command, true, null, null, accepted);
            deferredExecution = true;
        } else {
            result = dispatchAttOperation(command);
        }
        String serialized = result.toString();
        // The cache is checked again because another thread may have stored a response for this
        // key while the lock was released; the first stored response wins and this result is
        // dropped.
        synchronized (COMMAND_LOCK) {
            CachedCommand cached = COMMAND_CACHE.get(cacheKey);
            if (cached != null) {
                if (cached.fingerprint.equals(fingerprint)) {
                    return cached.response;
                }
                return response(command, false, "requestIdConflict",
                        "requestId \u5df2\u7528\u4e8e\u4e0d\u540c\u8bf7\u6c42", null).toString();
            }
            // Caching happens before execution is posted, so a duplicate arriving while the
            // deferred command is still queued is answered from the cache and never executes a
            // second time.
            COMMAND_CACHE.put(cacheKey, new CachedCommand(fingerprint, serialized));
        }
        // Deferred commands are posted only after the lock is released and only when this call
        // created the cache entry; the immediate reply only reports acceptance, and real outcomes
        // arrive as events.
        if (deferredExecution) {
            postBle(() -> execute(command));
        }
        return serialized;
    }
}
