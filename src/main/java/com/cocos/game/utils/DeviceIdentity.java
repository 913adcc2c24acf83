/*
 * Resolves one persistent device id using a fixed fallback order: a valid id already in the Store,
 * then a valid legacy id, then a UUID derived from the Android ID, then a random UUID. getOrCreate
 * writes any newly chosen Identity, reads it back to confirm it, caches it for the object's
 * lifetime and only then clears the legacy id. Both validators reject a shared list of placeholder
 * values, including the name-based UUIDs those placeholders would produce.
 */
package com.cocos.game.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class DeviceIdentity {
    public static final int VERSION = 2;
    private static final Set<String> INVALID_VALUES = new HashSet<>();

    static {
        // Each entry is stored lowercased and also as its name-based UUID, so a stored id that was
        // derived from one of these Android IDs is rejected too.
        String[] values = {"", " ", "\t", "\n", "\r\n", "null", "undefined", "unknown", "9774d56d682e549c", "ffffffffffffffff", "FFFFFFFFFFFFFFFF", "no_agree_privacy_divice_id", "error_device_id"};
        for (String value : values) { INVALID_VALUES.add(value.toLowerCase(Locale.ROOT)); INVALID_VALUES.add(fromAndroidId(value)); }
        String zeros = "";
        // Adds every run of zeros from "0" up to 32 zeros, plus the derived UUID of each run.
        for (int i = 1; i <= 32; ++i) { zeros += "0"; INVALID_VALUES.add(zeros); INVALID_VALUES.add(fromAndroidId(zeros)); }
    }

    private static String fromAndroidId(String value) {
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public interface Store {
        Identity read() throws IOException;
        void write(Identity value) throws IOException;
        String readLegacyDeviceId();
        void clearLegacyDeviceId();
    }

    public interface AndroidIdReader {
        String read();
    }

    public static final class Identity {
        public final String id;
        public final String source;
        public final String repairReason;

        public Identity(String id, String source, String repairReason) {
            this.id = id;
            this.source = source;
            this.repairReason = repairReason;
        }
    }

    private final Store store;
    private final AndroidIdReader androidIdReader;
    private Identity cached;

    public DeviceIdentity(Store store, AndroidIdReader androidIdReader) {
        this.store = store;
        this.androidIdReader = androidIdReader;
    }

    public static boolean isValidAndroidId(String raw) {
        if (raw == null) return false;
        String value = raw.trim().toLowerCase(Locale.ROOT);
        // The input is trimmed and lowercased first, so " ABC123 " passes as "abc123". It must be
        // 1 to 16 hex digits and must not be all zeros or all f.
        return value.matches("[0-9a-f]{1,16}")
                && !value.matches("0+")
                && !value.matches("f+")
                && !INVALID_VALUES.contains(value);
    }

    public static boolean isValidDeviceId(String value) {
        if (value == null || value.isEmpty() || value.length() > 256) return false;
        for (int i = 0; i < value.length(); ++i) {
            char character = value.charAt(i);
            if (Character.isWhitespace(character) || Character.isSpaceChar(character) || Character.isISOControl(character)) return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        // Rejects ids made only of zeros and hyphens, such as an all-zero UUID string, and any
        // listed placeholder regardless of case.
        return !lower.matches("[0-]+") && !INVALID_VALUES.contains(lower);
    }

    /**
     * Synchronized so that concurrent first calls cannot each create and write a different random
     * id.
     */
    public synchronized Identity getOrCreate() throws IOException {
        if (cached != null) return cached;
        Identity ledger = store.read();
        if (ledger != null && isValidDeviceId(ledger.id)) {
            cached = ledger;
            store.clearLegacyDeviceId();
            return cached;
        }

        // The legacy id is read only when no record exists at all. An invalid stored record yields
        // "" here, which skips straight to the Android ID.
        String legacy = ledger == null ? store.readLegacyDeviceId() : "";
        Identity selected;
        if (isValidDeviceId(legacy)) {
            selected = new Identity(legacy, "legacy", "");
        } else {
            String androidId = null;
            try {
                androidId = androidIdReader.read();
            } catch (RuntimeException ignored) {
                androidId = null;
            }
            // The reason is "stored_invalid" when a bad record existed, "legacy_invalid" when a
            // non-empty legacy id failed validation, and "" otherwise.
            String reason = ledger != null ? "stored_invalid" : (legacy == null || legacy.isEmpty() ? "" : "legacy_invalid");
            selected = isValidAndroidId(androidId)
                ? new Identity(fromAndroidId(androidId.trim()), "android_id", reason)
                : new Identity(UUID.randomUUID().toString(), "random_uuid", reason);
        }

        store.write(selected);
        // Reading back catches a store that silently failed to persist. On a mismatch nothing is
        // cached, so the next call tries again.
        Identity verified = store.read();
        if (verified == null || !selected.id.equals(verified.id)
                || !selected.source.equals(verified.source)
                || !selected.repairReason.equals(verified.repairReason)) {
            throw new IOException("Device identity persistence verification failed");
        }
        cached = verified;
        // The legacy id is removed only after the new record is verified, so a failed write never
        // loses it.
        store.clearLegacyDeviceId();
        return cached;
    }
}
