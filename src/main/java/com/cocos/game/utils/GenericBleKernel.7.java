package com.cocos.game.utils;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Keep;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@Keep
public final class GenericBleKernel {
  private static BroadcastReceiver adapterStateReceiver;
  private static volatile GrantVerifier configuredGrantVerifier;
  private static volatile GrantVerifier manifestGrantVerifier;
  static ScanSession scanSession;
  private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  // Access-ordered so that iteration starts with the least recently used entries.
  private static final LinkedHashMap<String, OperationLedgerEntry> OPERATION_LEDGER =
      new LinkedHashMap<>(4097, 0.75F, true);
  private static String activeSessionId = "";

  public interface GrantVerifier {
    JSONObject verify(JSONObject grant) throws Exception;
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

  private static final class EndpointException extends BleException {
    EndpointException(String code, String message) {
      super(code, message, false);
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
    /**
     * Stored result text that is not a JSON object yields an empty object rather than an error.
     */
    JSONObject resultJson() {
      try {
        return new JSONObject(resultJson);
      } catch (JSONException ignored) {
        return new JSONObject();
      }
    }
    /**
     * A timestamp of zero or less keeps the previous timestamp, which lets status-only updates
     * pass 0L.
     */
    void update(String status, String errorCode, boolean outcomeUncertain, boolean finished, long timestamp) {
      this.status = status;
      this.errorCode = errorCode;
      this.outcomeUncertain = outcomeUncertain;
      this.finished = finished;
      if (timestamp > 0) this.timestamp = timestamp;
    }
  }

  private static final class PendingWrite {
    final CharacteristicKey endpoint;
    final String chunkId;
    final String handle;
    final byte[] value;
    final int delayMs;
    String writeMode;
    long lastWriteTime;
    PendingWrite(CharacteristicKey endpoint, String chunkId, String handle, byte[] value, int delayMs) {
      this.endpoint = endpoint;
      this.chunkId = chunkId;
      this.handle = handle;
      this.value = value;
      this.delayMs = delayMs;
    }
  }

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
    // The field is cleared before stopScan so that a timeout task or a stopScan failure cannot run
    // this teardown twice for the same session.
    scanSession = null;
    removeBleCallback(session.timeoutTask);
    try {
      // stopScan can throw when the adapter is off or a permission is gone; the session is already
      // detached, so the failure is ignored.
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

  private static boolean submitCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
      byte[] value, int writeType) {
    // From API 33 the write call takes the value directly and returns a status code where 0 means
    // success; older levels mutate the characteristic and return a boolean.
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

  private static void submitFollowingWrite(GattConnection connection, Operation operation) {
    // A delayed chunk can fire after the connection was replaced, poisoned, or moved on to another
    // operation; in that case it is dropped silently.
    if (!isCurrent(connection) || connection.activeOperation != operation || connection.poisoned) return;
    // Later chunks are checked against the deadline again, because the inter-chunk delay may push
    // a batch past deadlineAt after its first write.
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

  private static void submitNextOperation(GattConnection connection) {
    // Only one ATT operation runs at a time; the next one waits until activeOperation is cleared
    // and the connection is back in "ready".
    if (!isCurrent(connection) || !connection.connected || connection.poisoned
        || connection.activeOperation != null || !"ready".equals(connection.state)) {
      return;
    }
    Operation operation = connection.pendingOperations.poll();
    if (operation == null) return;
    // The operation becomes active before the deadline check, so finishOperationFailure always
    // sees it as the active one and the ledger records "active" first.
    connection.activeOperation = operation;
    updateOperationLedger(operation, "active", null, false, false, 0L);
    if (System.currentTimeMillis() > operation.request.deadlineAt) {
      finishOperationFailure(connection, operation, "deadlineExceeded",
          "ATT \u64cd\u4f5c\u5728\u961f\u5217\u4e2d\u5df2\u8fc7\u671f", null, true, false);
      return;
    }
    try {
      if (!submitOperationStep(connection, operation)) {
        // A rejected submit leaves the GATT queue in an unknown state, so the whole connection is
        // poisoned instead of just this operation failing.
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

  private static boolean submitOperationStep(GattConnection connection, Operation operation)
      throws EndpointException {
    BluetoothGatt gatt = connection.gatt;
    if (gatt == null) return false;
    // Targets from an earlier step are cleared so that callbacks never match a characteristic or
    // descriptor left over from a previous submit.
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
        connection.grant.checkPayload(operation.request.action, characteristic, 0);
        boolean subscribe = operation.kind == 2;
        String mode = operation.subscriptionMode;
        // With no explicit mode, notify is preferred over indicate; the chosen mode is stored so
        // later steps and callbacks use the same one.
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
        // Local notification routing is switched before the CCCD write; if the stack refuses it,
        // false is returned and the caller poisons the connection.
        if (!gatt.setCharacteristicNotification(characteristic, subscribe)) return false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
          throw new EndpointException("cccdMissing", "\u7279\u5f81\u7f3a\u5c11 CCCD");
        }
        operation.characteristic = characteristic;
        operation.descriptor = descriptor;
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
        connection.grant.checkPayload(operation.request.action, characteristic, 0);
        operation.characteristic = characteristic;
        return gatt.readCharacteristic(characteristic);
      }
      case 5: {
        // Descriptor read.
        BluetoothGattDescriptor descriptor = resolveDescriptor(connection, operation.endpoint);
        connection.grant.checkPayload(operation.request.action, descriptor.getCharacteristic(), 0);
        operation.descriptor = descriptor;
        return gatt.readDescriptor(descriptor);
      }
      case 6: {
        // Descriptor write.
        BluetoothGattDescriptor descriptor = resolveDescriptor(connection, operation.endpoint);
        connection.grant.checkPayload(operation.request.action, descriptor.getCharacteristic(),
            operation.value.length);
        operation.descriptor = descriptor;
        return submitDescriptorWrite(gatt, descriptor, operation.value);
      }
      case 7: {
        // Next chunk of a write batch.
        prepareWriteBatch(connection, operation);
        PendingWrite write = (PendingWrite) operation.writes.get(operation.writeIndex);
        BluetoothGattCharacteristic characteristic = resolveCharacteristic(connection, write.endpoint);
        connection.grant.checkPayload("device.ble.writeBatch.v2", characteristic, write.value.length);
        String mode = write.writeMode;
        requireProperty(characteristic,
            "withResponse".equals(mode) ? BluetoothGattCharacteristic.PROPERTY_WRITE
                : BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            "writeModeUnsupported",
            "\u7279\u5f81\u4e0d\u652f\u6301\u8bf7\u6c42\u7684\u5199\u5165\u6a21\u5f0f");
        // The payload limit depends on the negotiated MTU, so oversized chunks fail this operation
        // rather than being split here.
        if (write.value.length > maxWriteBytes(connection)) {
          throw new EndpointException("valueTooLarge",
              "\u5199\u5165\u6570\u636e\u8d85\u8fc7\u5f53\u524d MTU \u7684\u5e94\u7528\u8f7d\u8377\u4e0a\u9650 "
                  + maxWriteBytes(connection));
        }
        operation.characteristic = characteristic;
        operation.chunkId = write.chunkId;
        int writeType = "withResponse".equals(mode) ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        // The time is recorded before submitting, so it reflects the attempt even when the submit
        // is rejected.
        write.lastWriteTime = SystemClock.elapsedRealtime();
        boolean submitted = submitCharacteristicWrite(gatt, characteristic, write.value, writeType);
        // writeSubmitted is set only on accepted submits, which tells later failure handling
        // whether a chunk may already have reached the device.
        if (submitted) operation.writeSubmitted = true;
        return submitted;
      }
      default:
        return false;
    }
  }

  /**
   * Tiers are ordered legacy < rgb104-safe < rgb104-fast; an unknown tier ranks -1, below all of
   * them.
   */
  private static int transportTierRank(String tier) {
    if ("legacy".equals(tier)) return 0;
    if ("rgb104-safe".equals(tier)) return 1;
    if ("rgb104-fast".equals(tier)) return 2;
    return -1;
  }

  // Drops finished entries of other sessions, least recently used first, until the ledger is below its limit.
  private static void trimOperationLedger() {
    LinkedHashMap<String, OperationLedgerEntry> ledger = OPERATION_LEDGER;
    // The limit is checked before removal, so trimming starts at 4096 entries and stops as soon as
    // one removal brings the size to 4095.
    if (ledger.size() < 4096) return;
    Iterator<Map.Entry<String, OperationLedgerEntry>> iterator = ledger.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, OperationLedgerEntry> entry = iterator.next();
      // Entries keyed under the active session are never dropped here, nor are unfinished ones, so
      // the ledger can stay at or above 4096 when every old entry belongs to the live session or
      // is still running.
      if (entry.getValue().finished && !entry.getKey().startsWith(activeSessionId + "|")) {
        iterator.remove();
        if (OPERATION_LEDGER.size() < 4096) return;
      }
    }
  }

  private static String trimmed(JSONObject object, String key) {
    if (object == null) return "";
    return object.optString(key, "").trim();
  }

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
    // Reads exactly 32 bytes starting at offset; the caller must supply at least offset + 32
    // bytes. At most 31 leading zeros are skipped, so an all-zero value still yields one zero
    // byte. Example: 0x00 0x00 0x9A followed by 29 bytes gives start = offset + 2, length 30,
    // padding 1, result length 31.
    int end = offset + 32;
    int start;
    for (start = offset; start < offset + 31 && source[start] == 0; start++) {
    }
    int length = end - start;
    // A set top bit would make the DER integer read as negative, so one zero byte is prepended to
    // keep it unsigned.
    int padding = (source[start] & 0x80) != 0 ? 1 : 0;
    byte[] result = new byte[length + padding];
    System.arraycopy(source, start, result, padding, length);
    return result;
  }

  private static void updateOperationLedger(Operation operation, String status, String errorCode,
      boolean outcomeUncertain, boolean finished, long timestamp) {
    OperationLedgerEntry entry =
        OPERATION_LEDGER.get(operationLedgerKey(operation.request.sessionId, operation.operationId));
    // Operations with no ledger entry are not tracked; the update is a no-op for them.
    if (entry != null) {
      entry.update(status, errorCode, outcomeUncertain, finished, timestamp);
    }
  }

  private static boolean validId(String id) {
    // Ids are 1 to 128 characters drawn from letters, digits, '.', '_', ':' and '-', so they can
    // sit inside ledger keys and handle strings that use '|' and ':' as separators.
    return id != null && id.length() >= 1 && id.length() <= 128 && id.matches("[A-Za-z0-9._:-]+");
  }

  private static long valueOrZero(Long value) {
    if (value == null) return 0L;
    return value;
  }

  private static BleGrant verifyGrant(JSONObject request) throws BleException {
    JSONObject grant = request == null ? null : request.optJSONObject("grant");
    // A request without a grant falls back to the default profile and skips verification entirely.
    if (grant == null) {
      return BleGrant.defaultProfile(request);
    }
    // A verifier set in configuration takes precedence over one declared in the manifest.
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
      return BleGrant.parseGrant(claims, grantFingerprint(grant));
    } catch (BleException error) {
      throw error;
    } catch (Exception error) {
      Log.w("GenericBleKernel", "event=grant.rejected reason=" + error.getClass().getSimpleName());
      throw new BleException("invalidGrant", "BLE grant \u7b7e\u540d\u6216 claims \u65e0\u6548", false);
    }
  }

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

    static Command parse(String json, long receivedAt, String defaultAction) throws KernelFailureException {
      JSONObject root;
      try {
        // Null input is parsed as an empty string, which fails and is reported as invalidJson;
        // arrays and scalars are rejected as well.
        Object parsed = new JSONTokener(json == null ? "" : json).nextValue();
        if (!(parsed instanceof JSONObject)) throw new JSONException("notObject");
        root = (JSONObject) parsed;
      } catch (Exception error) {
        throw new KernelFailureException("invalidJson", "请求必须是 JSON object", "", "", defaultAction == null ? "" : defaultAction);
      }
      String requestId = root.optString("requestId", "").trim();
      String sessionId = root.optString("sessionId", "").trim();
      // The action defaults to defaultAction only when the key is absent, and the result is
      // trimmed before it is checked against ACTIONS.
      String action = root.optString("action", defaultAction == null ? "" : defaultAction).trim();
      int apiVersion = root.optInt("apiVersion", -1);
      if (apiVersion != 2) {
        throw new KernelFailureException("unsupportedApiVersion", "apiVersion 必须是 2", requestId, sessionId, action);
      }
      if (!validId(requestId)) throw new KernelFailureException("invalidRequestId", "requestId 格式无效", requestId, sessionId, action);
      if (!validId(sessionId)) throw new KernelFailureException("invalidSessionId", "sessionId 格式无效", requestId, sessionId, action);
      if (!ACTIONS.contains(action)) throw new KernelFailureException("unsupportedAction", "未知 BLE v2 action", requestId, sessionId, action);
      Object rawDeadline = root.opt("deadlineAt");
      // deadlineAt must be a JSON number; a numeric string is rejected. Fractional values are
      // truncated by longValue.
      if (!(rawDeadline instanceof Number)) {
        throw new KernelFailureException("invalidDeadline", "缺少数字 deadlineAt", requestId, sessionId, action);
      }
      long deadlineAt = ((Number) rawDeadline).longValue();
      if (deadlineAt <= 0L) throw new KernelFailureException("invalidDeadline", "deadlineAt 必须大于 0", requestId, sessionId, action);
      JSONObject payload = root.optJSONObject("payload");
      return new Command(apiVersion, requestId, sessionId, action, deadlineAt, payload == null ? new JSONObject() : payload, receivedAt);
    }

    static Command createLocal(String sessionId, String requestId, String action) {
      long now = System.currentTimeMillis();
      // Locally created commands expire 60 s after creation and carry an empty payload.
      return new Command(2, requestId, sessionId, action, now + 60_000L, new JSONObject(), now);
    }

    /**
     * The fingerprint omits requestId and receivedAt, so two requests that differ only in those
     * fields compare as the same command.
     */
    String fingerprint() {
      return apiVersion + "|" + sessionId + "|" + action + "|" + deadlineAt + "|" + canonicalJson(payload);
    }
  }

  static final class ScanSession {
    final Command request;
    final long generation;
    final BluetoothLeScanner scanner;
    final long dedupeWindowMs;
    final ScanCallback scanCallback;
    final Runnable timeoutTask;
    final LinkedHashMap devices = new LinkedHashMap<>();
    ScanSession(Command request, long gen, BluetoothLeScanner scanner, long timeoutMs, long dedupeWindowMs) {
      this.request = request;
      this.generation = gen;
      this.scanner = scanner;
      this.dedupeWindowMs = dedupeWindowMs;
      this.scanCallback = new ScanCallbackRelay(this, request);
      this.timeoutTask = () -> {
        // Only the session that armed this timeout may stop the scan; a newer session that
        // replaced it is left running.
        if (scanSession == this) stopScanLocked("timeout", true, null);
      };
    }
  }

  static final class GattConnection {
    final Command request;
    final String connectionId;
    final String address;
    final BluetoothDevice device;
    final long connectionId2;
    final BleGrant grant;
    final BluetoothGattCallback gattCallback;
    BluetoothGatt gatt;
    boolean connected;
    boolean poisoned;
    boolean disconnecting;

    Operation activeOperation;
    final ArrayDeque<Operation> pendingOperations = new ArrayDeque<>();
    final Map<String, BluetoothGattService> services = new HashMap<>();
    final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    final Map<String, BluetoothGattDescriptor> descriptors = new HashMap<>();
    final IdentityHashMap<BluetoothGattService, String> serviceHandles = new IdentityHashMap<>();
    final IdentityHashMap<BluetoothGattCharacteristic, String> characteristicHandles = new IdentityHashMap<>();
    final IdentityHashMap<BluetoothGattDescriptor, String> descriptorHandles = new IdentityHashMap<>();
    int epoch;
    int handleCounter;
    String state = "idle";
    long startedAt;
    int attempts;
    int mtu = 23;
    long generation;

    final Map pendingReads = new HashMap<>();

    GattConnection(Command request, String connectionId, String address, BluetoothDevice device, long connectionId2, BleGrant grant) {
      this.request = request;
      this.connectionId = connectionId;
      this.address = address;
      this.device = device;
      this.connectionId2 = connectionId2;
      this.grant = grant;
      this.gattCallback = new GattCallbackRelay(this);
    }

    String newHandle(String kind) {
      // Handles embed the connection number and the cache epoch, so a handle issued before
      // refreshGattCache no longer resolves. Example: "android:7:2:service:1".
      return "android:" + connectionId2 + ":" + epoch + ":" + kind + ":" + (++handleCounter);
    }

    String characteristicHandle(BluetoothGattCharacteristic characteristic) {
      String existing = characteristicHandles.get(characteristic);
      if (existing != null) return existing;
      // The parent's handle is registered first, so the parent gets the lower counter value and
      // lookups by handle can always reach the parent.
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

}
