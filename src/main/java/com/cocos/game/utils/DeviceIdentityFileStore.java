/*
 * Keeps a device identity record as version-2 JSON in the app's no-backup directory through
 * AtomicFile, and reads or deletes an older id held in a private preferences file. read returns
 * null only when neither the file nor its .bak companion exists, and otherwise fills missing
 * fields with defaults. write replaces the whole file atomically. The legacy methods touch only
 * the preference key.
 */
package com.cocos.game.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class DeviceIdentityFileStore implements DeviceIdentity.Store {
    private final AtomicFile file;
    private final SharedPreferences prefs;

    DeviceIdentityFileStore(Context context) {
        File root = context.getNoBackupFilesDir();
        if (root == null) throw new IllegalStateException("No-backup storage unavailable");
        file = new AtomicFile(new File(root, "device_identity_v2.json"));
        prefs = context.getSharedPreferences("app_storage", Context.MODE_PRIVATE);
    }

    @Override public void clearLegacyDeviceId() {
        // commit is synchronous and returns false on failure; the key then stays, so a later call
        // tries again.
        if (prefs.contains("device_id") && !prefs.edit().remove("device_id").commit()) {
            Log.w("DeviceIdentity", "Legacy identity cleanup will retry on next process start");
        }
    }

    @Override public DeviceIdentity.Identity read() throws IOException {
        // AtomicFile keeps a .bak copy during a write and reads restore from it, so either file
        // counts as a stored record.
        if (!file.getBaseFile().exists()
                && !new File(file.getBaseFile().getPath() + ".bak").exists()) return null;
        byte[] bytes = file.readFully();
        try {
            JSONObject payload = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            return new DeviceIdentity.Identity(
                    payload.optString("deviceId", ""), payload.optString("source", "legacy"),
                    payload.optString("repairReason", ""));
        } catch (JSONException ignored) {
            // Unparsable content yields an empty id and source with reason stored_invalid, which
            // keeps corruption apart from the null of a missing file.
            return new DeviceIdentity.Identity("", "", "stored_invalid");
        }
    }

    @Override public String readLegacyDeviceId() {
        try {
            return prefs.getString("device_id", "");
        } catch (ClassCastException ignored) {
            // Thrown when the key holds a non-string value; a fixed marker string is returned
            // instead.
            return "error_device_id";
        }
    }

    @Override public void write(DeviceIdentity.Identity value) throws IOException {
        JSONObject payload = new JSONObject();
        try {
            payload.put("version", 2).put("deviceId", value.id).put("source", value.source)
                    .put("repairReason", value.repairReason);
        } catch (JSONException error) { throw new IOException("Cannot encode device identity", error); }
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException | RuntimeException error) {
            // A null stream means startWrite itself failed; otherwise failWrite discards the
            // partial write and the previous file remains.
            if (out != null) file.failWrite(out);
            throw new IOException("Cannot persist device identity", error);
        }
    }
}
