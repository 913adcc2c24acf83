package com.cocos.game.utils;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Base64;

import androidx.annotation.Keep;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses BLE ATT commands, checks grant claims and keeps per-operation state. Every parse failure
 * raises a BleException with retryable false, so malformed input is never retried.
 */
@Keep
public final class GenericBleKernel {

    // One ATT-level operation parsed from a command.
    // kind: 1 discoverGatt, 2 subscribe, 3 unsubscribe, 4 readCharacteristic,
    // 5 readDescriptor, 6 writeDescriptor, 7 writeBatch.
    static final class AttOperation {
        int writeIndex;
        boolean inFlight;
        boolean finished;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        final JSONArray results = new JSONArray();
        final Command command;
        final String connectionId;
        final int kind;
        final CharacteristicKey endpoint;
        String endpointId;
        final byte[] data;
        final List<PendingWrite> writes;
        final int totalBytes;
        String mode;

        AttOperation(Command command, String connectionId, int kind, CharacteristicKey endpoint, String endpointId,
                     byte[] data, List<PendingWrite> writes, int totalBytes, String mode) {
            this.command = command;
            this.connectionId = connectionId;
            this.kind = kind;
            this.endpoint = endpoint;
            this.endpointId = endpointId;
            this.data = data;
            this.writes = writes;
            this.totalBytes = totalBytes;
            this.mode = mode;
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
         * Maps a v2 action name to an operation kind. Descriptor actions pass true to parseHandle
         * and characteristic actions pass false, although parseHandle currently resolves handles
         * the same way for both.
         */
        static AttOperation parse(Command command, String connectionId) throws BleException {
            String action = command.action;
            switch (action) {
                case "device.ble.readCharacteristic.v2":
                    {
                        CharacteristicKey key = CharacteristicKey.parseHandle(command.payload, false);
                        return new AttOperation(command, connectionId, 4, key, resolveEndpointId(command.payload, key),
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
                        // Subscribe and unsubscribe share parsing and the mode check, and differ
                        // only in kind, 2 or 3.
                        return new AttOperation(command, connectionId,
                                "device.ble.subscribe.v2".equals(command.action) ? 2 : 3, key, endpointId, null,
                                Collections.emptyList(), 0, mode);
                    }
                case "device.ble.readDescriptor.v2":
                    {
                        CharacteristicKey key = CharacteristicKey.parseHandle(command.payload, true);
                        return new AttOperation(command, connectionId, 5, key, resolveEndpointId(command.payload, key),
                                null, Collections.emptyList(), 0, "");
                    }
                case "device.ble.writeBatch.v2":
                    return parseWriteBatch(command, connectionId);
                case "device.ble.discoverGatt.v2":
                    // discoverGatt has no endpoint, so endpoint is null and endpointId is empty.
                    return new AttOperation(command, connectionId, 1, null, "", null, Collections.emptyList(), 0, "");
                case "device.ble.writeDescriptor.v2":
                    {
                        CharacteristicKey key = CharacteristicKey.parseHandle(command.payload, true);
                        byte[] data;
                        try {
                            // Any RuntimeException from decoding becomes invalidBase64, so callers
                            // see one error code for bad or oversized data.
                            data = GenericBleKernel.decodeBase64(command.payload, "dataBase64", 512, true);
                        } catch (RuntimeException decodeFailure) {
                            throw new BleException("invalidBase64", "\u63cf\u8ff0\u7b26 dataBase64 \u65e0\u6548", false);
                        }
                        // totalBytes is the descriptor payload length, so a 20-byte value gives
                        // totalBytes 20.
                        return new AttOperation(command, connectionId, 6, key, resolveEndpointId(command.payload, key),
                                data, Collections.emptyList(), data.length, "");
                    }
                default:
                    throw new BleException("unsupportedAction", "\u4e0d\u662f ATT action", false);
            }
        }

        /**
         * Builds a kind-7 operation from the "writes" array. The batch must hold 1 to 512 items,
         * each item must be non-empty, and the summed bytes may not exceed 1048576.
         */
        private static AttOperation parseWriteBatch(Command command, String connectionId) throws BleException {
            JSONArray array = command.payload.optJSONArray("writes");
            // A missing array, an empty array and one longer than 512 entries all fail with the
            // same code.
            if (array == null || array.length() == 0 || array.length() > 512) {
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
                // writeMode has no default. An absent or empty value fails the check below, so
                // every item must name a mode.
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
                    data = GenericBleKernel.decodeBase64(object, "dataBase64", 512, true);
                } catch (RuntimeException decodeFailure) {
                    throw new BleException("invalidBase64", "write dataBase64 \u65e0\u6548", false);
                }
                // The zero-length check sits apart from the decode step, so an empty item gets
                // emptyWrite rather than invalidBase64.
                if (data.length == 0) {
                    throw new BleException("emptyWrite", "write \u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a", false);
                }
                // The running total is checked after each item, so the batch fails on the first
                // item that crosses the limit. For example, three 512-byte items give 1536, far
                // below 1048576.
                totalBytes += data.length;
                if (totalBytes > 1048576) {
                    throw new BleException("writeBatchTooLarge",
                            "writeBatch \u6570\u636e\u91cf\u8d85\u8fc7\u9650\u5236", false);
                }
                // An absent value gives 0. Negative values clamp to 0, and anything above 10000
                // clamps to 10000.
                int minIntervalMs = GenericBleKernel.clampInteger(object.optInt("minIntervalMs", 0), 0, 10000);
                list.add(new PendingWrite(key, endpointId, writeMode, data, minIntervalMs));
            }
            // The operation's endpointId comes from the first write. Writes are kept in array
            // order and read through writeIndex.
            return new AttOperation(command, connectionId, 7, null, list.get(0).endpointId, null, list, totalBytes, "");
        }
    }

    public interface GrantVerifier {
        JSONObject verify(JSONObject p0) throws Exception;
    }

    private static final class KernelFailure extends Exception {
        final String code;
        final String requestId;
        final String sessionId;
        final String action;

        KernelFailure(String code, String message, String requestId, String sessionId, String action) {
            super(message);
            this.code = code;
            // Null identifiers become empty strings, so code reading these fields need not check
            // for null.
            this.requestId = requestId == null ? "" : requestId;
            this.sessionId = sessionId == null ? "" : sessionId;
            this.action = action == null ? "" : action;
        }
    }

    private static final class StringPair {
        final String first;
        final String second;

        StringPair(String first, String second) {
            this.first = first;
            this.second = second;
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

    // Verifies ES256 (P-256) signed grants against a set of public keys keyed by key id.
    private static final class Es256GrantVerifier implements GrantVerifier {
        private final Map<String, PublicKey> publicKeys = new HashMap<>();

        /**
         * Loads keys from a JSON object keyed by key id. An entry may be an object with
         * publicKeyBase64 or a bare Base64 string. Entries with invalid ids or blank keys are
         * skipped silently.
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
                // A malformed key throws InvalidKeySpecException and aborts the whole constructor,
                // rather than skipping that one entry.
                PublicKey key = factory.generatePublic(new X509EncodedKeySpec(keyBytes));
                // Only EC keys whose group order is 256 bits are accepted, which matches P-256 for
                // ES256.
                if (!(key instanceof ECPublicKey) || ((ECPublicKey) key).getParams().getOrder().bitLength() != 256) {
                    throw new IllegalArgumentException("notP256");
                }
                publicKeys.put(keyId, key);
            }
            // A verifier with no usable keys is rejected, so verify always has at least one key to
            // look up.
            if (publicKeys.isEmpty()) {
                throw new IllegalArgumentException("noPublicKeys");
            }
        }

        @Override
        public JSONObject verify(JSONObject object) throws InvalidKeyException, NoSuchAlgorithmException,
                SignatureException, JSONException {
            String keyId = object.optString("keyId", "").trim();
            // An algorithm other than ES256 and an invalid keyId both raise the same
            // unsupportedAlgorithm error.
            if (!"ES256".equals(object.optString("algorithm", "").trim()) || !GenericBleKernel.validId(keyId)) {
                throw new IllegalArgumentException("unsupportedAlgorithm");
            }
            PublicKey key = publicKeys.get(keyId);
            if (key == null) {
                throw new IllegalArgumentException("unknownKey");
            }
            // Input is capped before verification, at 65536 bytes for the payload and 512 bytes
            // for the signature.
            byte[] signedPayload = GenericBleKernel.decodeStrictBase64(
                    object.optString("signedPayloadBase64", ""), 65536);
            byte[] signature = GenericBleKernel.decodeStrictBase64(object.optString("signatureBase64", ""), 512);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(signedPayload);
            // The raw signature goes through es256DerSignature before verify, because
            // SHA256withECDSA in Java expects DER encoding.
            if (!verifier.verify(GenericBleKernel.es256DerSignature(signature))) {
                throw new IllegalArgumentException("badSignature");
            }
            // Claims are parsed only after the signature verifies. A JSON array or other
            // non-object value is rejected.
            Object claims = new JSONTokener(new String(signedPayload, StandardCharsets.UTF_8)).nextValue();
            if (!(claims instanceof JSONObject)) {
                throw new IllegalArgumentException("claimsNotObject");
            }
            return (JSONObject) claims;
        }
    }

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
            if (!GenericBleKernel.validId(profileId)) {
                profileId = "bundle-profile";
            }
            long revision;
            if (object == null) {
                revision = 1L;
            } else {
                revision = object.optLong("profileRevision", 1L);
            }
            // The revision must lie in 1 to 2^53-1, the largest integer JSON numbers carry
            // exactly. Values outside that range fall back to 1.
            if (revision <= 0L || revision > 9007199254740991L) {
                revision = 1L;
            }
            // The id joins profile and revision, so profile "p" at revision 3 gives
            // "bundle-profile:p:3".
            return new BleGrant("bundle-profile:" + profileId + ":" + revision, profileId, revision, "legacy", 0L,
                    9007199254740991L, new HashSet<>(GenericBleKernel.ACTIONS), new ArrayList<>(), true);
        }

        /**
         * Builds a signed grant from verified claims. It checks the validity window with skew, the
         * kernel version, the transport tier, the action list and the endpoint list, in that
         * order.
         */
        static BleGrant fromClaims(JSONObject object, String grantId) throws BleException {
            String profileId = GenericBleKernel.requiredString(object, "profileId");
            if (!GenericBleKernel.validId(profileId)) {
                throw new BleException("invalidGrantClaims", "grant profileId \u65e0\u6548", false);
            }
            long revision = GenericBleKernel.requiredWholeNumber(object, "profileRevision", 1L, 9007199254740991L);
            // nbf is optional and defaults to 0. When present it must be a whole number in range.
            long notBefore = object.has("nbf")
                    ? GenericBleKernel.requiredWholeNumber(object, "nbf", 0L, 9007199254740991L)
                    : 0L;
            long expiresAt = GenericBleKernel.requiredWholeNumber(object, "expiresAt", 1L, 9007199254740991L);
            // An empty or inverted window is rejected before comparing against the clock.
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
            // This kernel reports version 2.1.0. The grant fails when minimumKernelVersion is
            // newer, for example "2.2.0".
            if (GenericBleKernel.compareSemver("2.1.0", GenericBleKernel.requiredString(object, "minimumKernelVersion"))
                    < 0) {
                throw new BleException("kernelUpgradeRequired",
                        "BLE Profile \u9700\u8981\u66f4\u9ad8\u7248\u672c\u7684 Generic BLE Kernel", false);
            }
            String transportTier = GenericBleKernel.trimmed(object, "minimumTransportTier");
            int requiredRank = GenericBleKernel.transportTierRank(transportTier);
            int supportedRank = GenericBleKernel.transportTierRank("rgb104-fast");
            // An unknown or missing tier ranks below 0 and is rejected. Tiers ranked above
            // "rgb104-fast" are rejected too.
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
                // Each action must be in the kernel's ACTIONS set. Duplicates collapse into the
                // set.
                if (!GenericBleKernel.ACTIONS.contains(action)) {
                    throw new BleException("invalidGrantClaims", "grant \u542b\u672a\u77e5 action", false);
                }
                actions.add(action);
            }
            // Every signed grant must authorize connect, otherwise no connection could ever use
            // it.
            if (!actions.contains("device.ble.connect.v2")) {
                throw new BleException("invalidGrantClaims", "grant \u672a\u6388\u6743 connect", false);
            }
            JSONArray endpointArray = object.optJSONArray("endpoints");
            // The endpoint count must be 1 to 512, the same limit as writeBatch.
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
                // The bound of 1048576 keeps the int cast below lossless.
                long maxPayloadBytes = GenericBleKernel.requiredWholeNumber(endpointObject, "maxPayloadBytes", 1L,
                        1048576L);
                endpoints.add(new EndpointGrant(serviceUuid, characteristicUuid, endpointActions,
                        (int) maxPayloadBytes));
            }
            return new BleGrant(grantId, profileId, revision, transportTier, notBefore, expiresAt, actions, endpoints,
                    false);
        }

        /**
         * Rechecks the grant window at use time with the same five-minute skew, so a grant pinned
         * to a connection can expire mid-session.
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
         * Legacy grants check only the 1048576-byte total cap. Signed grants need an endpoint
         * entry that matches the service UUID, the characteristic UUID and the mapped endpoint
         * action.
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
                // Actions with no endpoint mapping, such as discoverGatt, are denied here for
                // signed grants.
                String endpointAction = EndpointGrant.toEndpointAction(action);
                if (endpointAction == null) {
                    throw new EndpointException("grantActionDenied",
                            "\u8be5 action \u4e0d\u80fd\u8bbf\u95ee endpoint");
                }
                UUID serviceUuid = characteristic.getService().getUuid();
                UUID characteristicUuid = characteristic.getUuid();
                Iterator<EndpointGrant> iterator = endpoints.iterator();
                EndpointGrant endpoint;
                // The first matching entry wins. When several entries match, only that entry's
                // maxPayloadBytes applies.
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

    private static final class QueuedCommand {
        final Command command;

        QueuedCommand(Command command) {
            this.command = command;
        }
    }

    private static final class ConnectionCommand {
        final Command command;
        final String connectionId;

        ConnectionCommand(Command command, String connectionId) {
            this.command = command;
            this.connectionId = connectionId;
        }
    }

    private static final class TimedValue {
        final long timestamp;
        final String value;

        TimedValue(long timestamp, String value) {
            this.timestamp = timestamp;
            this.value = value;
        }
    }

    private static final class OperationLedgerEntry {
        final String sessionId;
        final String operationId;
        final String action;
        /**
         * A new entry starts as accepted with an empty result object.
         */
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
         * Stored JSON that fails to parse yields an empty object instead of an exception.
         */
        JSONObject resultJson() {
            try {
                return new JSONObject(resultJson);
            } catch (JSONException ignored) {
                return new JSONObject();
            }
        }

        void update(String status, String errorCode, boolean outcomeUncertain, boolean finished, long timestamp) {
            this.status = status;
            this.errorCode = errorCode;
            this.outcomeUncertain = outcomeUncertain;
            this.finished = finished;
            // A timestamp of 0 or less leaves the previous timestamp unchanged.
            if (timestamp > 0L) {
                this.timestamp = timestamp;
            }
        }
    }

    private static final class EndpointException extends BleException {
        EndpointException(String code, String message) {
            super(code, message, false);
        }
    }

    private static final class CharacteristicKey {
        final String handle;

        CharacteristicKey(String handle) {
            this.handle = handle;
        }

        /**
         * The handle is looked up in this order: payload.endpointHandle, then
         * endpoint.endpointHandle, then endpoint.handle. When there is no "endpoint" object, the
         * payload itself serves as the endpoint.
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
            // byteCount is the UTF-8 size of the event, so a CJK character counts as 3 bytes.
            this.byteCount = eventJson.getBytes(StandardCharsets.UTF_8).length;
            this.critical = critical;
            this.eventType = eventType;
        }
    }

    private static final class EndpointGrant {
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
         * Unsubscribe maps to "subscribe", so a grant allowing subscribe also allows unsubscribe.
         * Unmapped actions return null.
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
