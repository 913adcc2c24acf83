/*
 * Turns push-notification open intents into events that the Cocos JavaScript side can pick up, and
 * stores them in SpUtil so an open that arrives before the game scripts are ready is not lost.
 * handleIntent takes a payload from intent extras or from a matching deep-link query and
 * normalizes it. For deep links on matching device brands whose payload lacks the business
 * envelope, it swaps in a payload stored earlier by cacheXiaomiArrivedPayload. enqueue then
 * deduplicates the event by fingerprint, reportOpenPushLog reports it when it is new, and it is
 * sent to JavaScript straight away only after setCocosReady; otherwise it waits for
 * getPendingEvents. Stored events stay until acknowledge removes them by eventId, and every method
 * except handleIntent that reads and rewrites storage is synchronized on the class.
 */
package com.cocos.game.utils;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.cocos.game.utils.logDeal.AliLog;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Android push-open intents to Cocos while JavaScript may not be ready yet.
 */
public final class AndroidPushOpenManager {

    private static final String TAG = "【推送相关】";
    /**
     * SpUtil key for the pending-event queue, a JSON array that is read and rewritten whole on
     * every change.
     */
    private static final String STORAGE_KEY = "android_push_open_pending_events_v1";
    /**
     * SpUtil key for the arrival cache, a JSON array of entries holding messageId, pushId,
     * pushString, fingerprint and arrivedAt.
     */
    private static final String XIAOMI_ARRIVED_CACHE_KEY = "xiaomi_push_arrived_payloads_v1";
    private static final String EXTRA_PUSH_STRING = "pushString";
    private static final String EXTRA_LEGACY_PUSH_STRING = "pushBeanString";
    /**
     * isSupportedDeepLink compares the scheme and host without regard to case, but the path must
     * match exactly.
     */
    private static final String DEEP_LINK_SCHEME = "islandpush";
    private static final String DEEP_LINK_HOST = "pushapp.example";
    private static final String DEEP_LINK_PATH = "/notifydetail";
    /**
     * When the queue grows past this cap, entries are dropped from the front, which removes the
     * oldest first.
     */
    private static final int MAX_PENDING_EVENTS = 10;
    private static final int MAX_XIAOMI_ARRIVED_CACHE = 10;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; older cache entries are dropped whenever the cache is
     * read for caching or consuming.
     */
    private static final long XIAOMI_ARRIVED_CACHE_TTL_MS = 24L * 60L * 60L * 1000L;
    /**
     * Set once by setCocosReady and never cleared here; it decides whether handleIntent dispatches
     * at once or only queues.
     */
    private static boolean cocosReady = false;

    private AndroidPushOpenManager() {
    }

    /**
     * Only flips the flag and logs the queue size; events queued earlier are not dispatched here
     * and must be fetched through getPendingEvents.
     */
    public static synchronized void setCocosReady() {
        cocosReady = true;
        Log.i(TAG, "stage=cocos_bridge result=ready pendingCount=" + readPendingEvents().length());
    }

    /**
     * Removes every stored event whose eventId equals the trimmed id, and drops null entries as a
     * side effect; storage is rewritten even when nothing matched.
     */
    public static synchronized void acknowledge(String eventId) {
        String safeEventId = safe(eventId).trim();
        if (safeEventId.isEmpty()) {
            Log.w(TAG, "stage=ack result=ignored reason=empty_event_id");
            return;
        }

        JSONArray pendingEvents = readPendingEvents();
        JSONArray remaining = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < pendingEvents.length(); i++) {
            JSONObject event = pendingEvents.optJSONObject(i);
            if (event == null) {
                continue;
            }
            if (safeEventId.equals(event.optString("eventId"))) {
                removed = true;
            } else {
                remaining.put(event);
            }
        }
        writePendingEvents(remaining);
        Log.i(TAG, "stage=ack eventId=" + safeEventId + " result=" + (removed ? "removed" : "not_found") + " pendingCount=" + remaining.length());
    }

    /**
     * Returns the queue as JSON text without removing anything, so the same events come back on
     * each call until acknowledged.
     */
    public static synchronized String getPendingEvents() {
        JSONArray pendingEvents = readPendingEvents();
        Log.i(TAG, "stage=pending_read result=success count=" + pendingEvents.length());
        return pendingEvents.toString();
    }

    /**
     * Stores a payload when it arrives so that a later click deep link without the envelope can be
     * matched to it; payloads without the envelope are rejected up front.
     */
    public static synchronized void cacheXiaomiArrivedPayload(String messageId, String rawPayload) {
        String normalized = normalizePushString(rawPayload);
        if (normalized.isEmpty() || resolveBusinessPayloadSafely(normalized) == null) {
            Log.w(TAG, "stage=xiaomi_arrived_cache result=ignored reason=invalid_business_payload messageId=" + safe(messageId) + " length=" + normalized.length());
            return;
        }

        JSONArray oldCache = readJsonArray(XIAOMI_ARRIVED_CACHE_KEY);
        JSONArray filtered = new JSONArray();
        String safeMessageId = safe(messageId).trim();
        // Hex of String.hashCode over the normalized text, so identical text always gets the same
        // fingerprint.
        String fingerprint = Integer.toHexString(normalized.hashCode());
        JSONObject payloadEnvelope = resolveBusinessPayloadSafely(normalized);
        String pushId = payloadEnvelope == null ? "" : payloadEnvelope.optString("pushId", "").trim();
        long now = System.currentTimeMillis();
        // Rebuilds the cache without expired entries and without any entry sharing the non-empty
        // messageId, the fingerprint or the non-empty pushId, so the new copy replaces older ones;
        // an entry with no arrivedAt reads as 0 and counts as expired.
        for (int i = 0; i < oldCache.length(); i++) {
            JSONObject cached = oldCache.optJSONObject(i);
            if (cached == null || now - cached.optLong("arrivedAt", 0L) > XIAOMI_ARRIVED_CACHE_TTL_MS) {
                continue;
            }
            boolean sameMessageId = !safeMessageId.isEmpty() && safeMessageId.equals(cached.optString("messageId"));
            boolean sameFingerprint = fingerprint.equals(cached.optString("fingerprint"));
            boolean samePushId = !pushId.isEmpty() && pushId.equals(cached.optString("pushId"));
            if (!sameMessageId && !sameFingerprint && !samePushId) {
                filtered.put(cached);
            }
        }

        JSONObject cacheEntry = new JSONObject();
        try {
            cacheEntry.put("messageId", safeMessageId);
            cacheEntry.put("pushId", pushId);
            cacheEntry.put("pushString", normalized);
            cacheEntry.put("fingerprint", fingerprint);
            cacheEntry.put("arrivedAt", now);
            filtered.put(cacheEntry);
        } catch (JSONException exception) {
            Log.e(TAG, "stage=xiaomi_arrived_cache result=failed messageId=" + safeMessageId, exception);
            return;
        }

        // The new entry is always last, so trimming the front keeps the newest; for example, 11
        // entries lose the first and keep 10, including the one just added.
        while (filtered.length() > MAX_XIAOMI_ARRIVED_CACHE) {
            filtered = removeFirst(filtered);
        }
        SpUtil.getInstance().putString(XIAOMI_ARRIVED_CACHE_KEY, filtered.toString());
        Log.i(TAG, "stage=xiaomi_arrived_cache result=success messageId=" + safeMessageId + " contentLength=" + normalized.length() + " cacheCount=" + filtered.length());
    }

    /**
     * Picks one fresh cache entry, removes it from storage and returns its payload, or "" when
     * nothing usable is found.
     */
    private static synchronized String consumeCachedXiaomiPayload(String rawPayload) {
        JSONArray oldCache = readJsonArray(XIAOMI_ARRIVED_CACHE_KEY);
        JSONArray freshCache = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < oldCache.length(); i++) {
            JSONObject cached = oldCache.optJSONObject(i);
            if (cached != null && now - cached.optLong("arrivedAt", 0L) <= XIAOMI_ARRIVED_CACHE_TTL_MS) {
                freshCache.put(cached);
            }
        }
        // Every entry is expired or the cache is empty, so storage is cleared to an empty array.
        if (freshCache.length() == 0) {
            SpUtil.getInstance().putString(XIAOMI_ARRIVED_CACHE_KEY, "[]");
            return "";
        }

        // Matching order: a messageId read from the top level of the deep-link text, then the
        // envelope pushId; both scans run from the end, so the most recent match wins.
        String deeplinkId = extractMessageId(rawPayload);
        String deeplinkPushId = extractPushId(rawPayload);
        int matchedIndex = -1;
        if (!deeplinkId.isEmpty()) {
            for (int i = freshCache.length() - 1; i >= 0; i--) {
                JSONObject cached = freshCache.optJSONObject(i);
                if (cached != null && deeplinkId.equals(cached.optString("messageId"))) {
                    matchedIndex = i;
                    break;
                }
            }
        }
        if (matchedIndex < 0 && !deeplinkPushId.isEmpty()) {
            for (int i = freshCache.length() - 1; i >= 0; i--) {
                JSONObject cached = freshCache.optJSONObject(i);
                if (cached != null && deeplinkPushId.equals(cached.optString("pushId"))) {
                    matchedIndex = i;
                    break;
                }
            }
        }
        // With no id match, the last entry is used, which is the most recently arrived because new
        // entries are appended.
        if (matchedIndex < 0) {
            matchedIndex = freshCache.length() - 1;
        }

        JSONObject matched = freshCache.optJSONObject(matchedIndex);
        // The chosen entry is removed even if its payload then fails validation, and expired
        // entries are also gone from the rewritten cache.
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < freshCache.length(); i++) {
            if (i != matchedIndex) {
                remaining.put(freshCache.opt(i));
            }
        }
        SpUtil.getInstance().putString(XIAOMI_ARRIVED_CACHE_KEY, remaining.toString());
        String cachedPayload = matched == null ? "" : matched.optString("pushString", "");
        // Re-checks the stored payload so that only text carrying the envelope is returned.
        return resolveBusinessPayloadSafely(cachedPayload) == null ? "" : cachedPayload;
    }

    /**
     * Not synchronized itself; every step that touches storage goes through synchronized helpers.
     */
    public static void handleIntent(Intent intent, String source) {
        if (intent == null) {
            Log.i(TAG, "stage=intent_received lifecycle=" + safe(source) + " result=ignored reason=null_intent");
            return;
        }

        Uri data = intent.getData();
        // Used only for the log line below; payload extraction repeats the reads.
        boolean hasPushString = hasExtraSafely(intent, EXTRA_PUSH_STRING) || hasExtraSafely(intent, EXTRA_LEGACY_PUSH_STRING);
        Log.i(
                TAG,
                "stage=intent_received lifecycle=" + safe(source)
                        + " process=" + processName()
                        + " pid=" + android.os.Process.myPid()
                        + " action=" + safe(intent.getAction())
                        + " hasPushExtra=" + hasPushString
                        + " uri=" + describeUri(data)
        );

        // Prefers the pushString extra, then the legacy extra, then the deep-link query; a deep
        // link may yield an empty string, treated here as no payload.
        PushPayload pushPayload = extractPushString(intent, data);
        if (pushPayload == null || pushPayload.pushString.isEmpty()) {
            Log.i(TAG, "stage=intent_extract lifecycle=" + safe(source) + " result=ignored reason=no_push_payload");
            return;
        }

        // Strips one leading "pushBeanString=" or "pushString=" prefix, which may leave nothing.
        String pushString = normalizePushString(pushPayload.pushString);
        String payloadSource = pushPayload.source;
        if (pushString.isEmpty()) {
            Log.w(TAG, "stage=intent_extract lifecycle=" + safe(source) + " source=" + pushPayload.source + " result=ignored reason=empty_after_normalize");
            return;
        }

        // The fallback applies only when the source is exactly "deeplink" (PushPayload lowercases
        // it), the brand check matches and no envelope is found; on a miss the original deep-link
        // text is still queued.
        if ("deeplink".equals(pushPayload.source) && isXiaomiDevice() && resolveBusinessPayloadSafely(pushString) == null) {
            String fallbackPayload = consumeCachedXiaomiPayload(pushString);
            if (!fallbackPayload.isEmpty()) {
                Log.i(
                        TAG,
                        "stage=xiaomi_click_payload_fallback result=success deeplinkLength=" + pushString.length()
                                + " cachedLength=" + fallbackPayload.length()
                );
                pushString = fallbackPayload;
                payloadSource = "xiaomi_arrival_cache_fallback";
            } else {
                Log.w(TAG, "stage=xiaomi_click_payload_fallback result=miss deeplinkPushString=" + pushString);
            }
        }

        // The summary gives pushId and jumpType, both empty when the text cannot be parsed; the
        // envelope is resolved separately for the protocol log.
        JSONObject payloadSummary = parsePayloadSummary(pushString);
        String pushId = payloadSummary.optString("pushId", "").trim();
        String jumpType = payloadSummary.optString("jumpType", "").trim();
        JSONObject payloadEnvelope = resolveBusinessPayloadSafely(pushString);
        Object protocolAlert = payloadEnvelope == null ? null : payloadEnvelope.opt("alert");
        String protocolFuncInfo = payloadEnvelope == null ? "" : normalizeJsonField(payloadEnvelope.opt("funcInfo"));
        Log.i(
                TAG,
                "stage=push_protocol_detect protocol=" + (payloadEnvelope == null ? "invalid" : "v2")
                        + " pushId=" + pushId
                        + " alertType=" + jsonValueType(protocolAlert)
                        + " funcInfoLength=" + protocolFuncInfo.length()
        );
        // Computed after any fallback swap, so deduplication in enqueue works on the payload that
        // is actually queued.
        String fingerprint = Integer.toHexString(pushString.hashCode());
        Log.i(TAG, "stage=intent_extract lifecycle=" + safe(source) + " result=success source=" + payloadSource + " length=" + pushString.length() + " fingerprint=" + fingerprint + " pushId=" + safe(pushId) + " jumpType=" + safe(jumpType) + " pushString=" + pushString);

        JSONObject event = new JSONObject();
        try {
            // Each call gets a fresh random id, so two opens of the same payload differ only by
            // eventId and clickedAt until enqueue merges them.
            event.put("eventId", UUID.randomUUID().toString());
            event.put("pushId", pushId);
            event.put("pushString", pushString);
            event.put("source", payloadSource);
            event.put("lifecycleSource", safe(source));
            event.put("clickedAt", System.currentTimeMillis());
            event.put("fingerprint", fingerprint);
        } catch (JSONException exception) {
            Log.e(TAG, "stage=event_create result=failed fingerprint=" + fingerprint, exception);
            return;
        }

        // enqueue returns either this event or an already-queued one with the same fingerprint;
        // reporting happens only when this event was newly queued, but dispatch happens in both
        // cases.
        JSONObject queuedEvent = enqueue(event);
        if (queuedEvent != null && event.optString("eventId").equals(queuedEvent.optString("eventId"))) {
            reportOpenPushLog(pushString, event.optString("eventId"), pushId);
        }
        // When JavaScript is not ready, the event simply stays in storage for getPendingEvents.
        if (queuedEvent != null && cocosReady) {
            dispatchToCocos(queuedEvent);
        } else if (queuedEvent != null) {
            Log.i(TAG, "stage=cocos_dispatch eventId=" + queuedEvent.optString("eventId") + " result=deferred reason=cocos_not_ready");
        }
    }

    /**
     * Returns the stored event with the same fingerprint, leaving storage untouched, or appends
     * the new one, trims to the cap and saves; the new event is last, so trimming never removes
     * it.
     */
    private static synchronized JSONObject enqueue(JSONObject event) {
        JSONArray pendingEvents = readPendingEvents();
        String fingerprint = event.optString("fingerprint");
        for (int i = 0; i < pendingEvents.length(); i++) {
            JSONObject pending = pendingEvents.optJSONObject(i);
            if (pending != null && fingerprint.equals(pending.optString("fingerprint"))) {
                Log.i(TAG, "stage=pending_enqueue result=duplicate eventId=" + pending.optString("eventId") + " fingerprint=" + fingerprint + " pendingCount=" + pendingEvents.length());
                return pending;
            }
        }

        pendingEvents.put(event);
        while (pendingEvents.length() > MAX_PENDING_EVENTS) {
            pendingEvents = removeFirst(pendingEvents);
        }
        writePendingEvents(pendingEvents);
        Log.i(TAG, "stage=pending_enqueue result=success eventId=" + event.optString("eventId") + " fingerprint=" + fingerprint + " pendingCount=" + pendingEvents.length());
        return event;
    }

    /**
     * Builds an immediately invoked script that passes the event JSON as an object literal to
     * root.__androidPushOpenEventCallback, and does nothing if no such function exists. It runs on
     * the game thread, and errors are only logged. The event stays queued, so acknowledge must
     * still be called to remove it.
     */
    private static void dispatchToCocos(JSONObject event) {
        final String script = "(function(){"
                + "var root=(typeof globalThis!=='undefined'?globalThis:window);"
                + "if(root&&typeof root.__androidPushOpenEventCallback==='function'){"
                + "root.__androidPushOpenEventCallback(" + event.toString() + ");"
                + "}"
                + "})();";
        final String eventId = event.optString("eventId");
        Log.i(TAG, "stage=cocos_dispatch eventId=" + eventId + " result=scheduled");
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CocosJavascriptJavaBridge.evalString(script);
                    Log.i(TAG, "stage=cocos_dispatch eventId=" + eventId + " result=executed");
                } catch (Throwable throwable) {
                    Log.e(TAG, "stage=cocos_dispatch eventId=" + eventId + " result=failed", throwable);
                }
            }
        });
    }

    /**
     * Unparseable stored text is replaced with an empty array, so callers always get a usable
     * array and the bad data is gone.
     */
    private static JSONArray readPendingEvents() {
        String raw = SpUtil.getInstance().getString(STORAGE_KEY, "[]");
        try {
            return new JSONArray(raw);
        } catch (Throwable throwable) {
            Log.e(TAG, "stage=pending_read result=reset reason=invalid_storage", throwable);
            writePendingEvents(new JSONArray());
            return new JSONArray();
        }
    }

    private static void writePendingEvents(JSONArray events) {
        SpUtil.getInstance().putString(STORAGE_KEY, events.toString());
    }

    /**
     * Same reset-on-corruption rule as readPendingEvents, for any key.
     */
    private static JSONArray readJsonArray(String key) {
        try {
            return new JSONArray(SpUtil.getInstance().getString(key, "[]"));
        } catch (Throwable throwable) {
            Log.e(TAG, "stage=storage_read result=reset key=" + key, throwable);
            SpUtil.getInstance().putString(key, "[]");
            return new JSONArray();
        }
    }

    /**
     * Copies from index 1 onward and skips null values, giving a new array one shorter than the
     * source.
     */
    private static JSONArray removeFirst(JSONArray source) {
        JSONArray target = new JSONArray();
        for (int i = 1; i < source.length(); i++) {
            Object value = source.opt(i);
            if (value != null) {
                target.put(value);
            }
        }
        return target;
    }

    /**
     * Any Throwable from the Intent is logged and treated as the extra being absent.
     */
    private static boolean hasExtraSafely(Intent intent, String key) {
        try {
            return intent.hasExtra(key);
        } catch (Throwable throwable) {
            Log.w(TAG, "stage=intent_extra action=has key=" + key + " result=failed", throwable);
            return false;
        }
    }

    /**
     * Returns "" on failure, but getStringExtra itself can return null, so callers still wrap the
     * result in safe().
     */
    private static String getStringExtraSafely(Intent intent, String key) {
        try {
            return intent.getStringExtra(key);
        } catch (Throwable throwable) {
            Log.w(TAG, "stage=intent_extra action=read key=" + key + " result=failed", throwable);
            return "";
        }
    }

    private static PushPayload extractPushString(Intent intent, Uri data) {
        String pushString = getStringExtraSafely(intent, EXTRA_PUSH_STRING);
        if (!safe(pushString).trim().isEmpty()) {
            String source = getStringExtraSafely(intent, "pushSource");
            // The label is the trimmed pushSource extra plus "_extra", later lowercased by
            // PushPayload; for example "Notify" becomes "notify_extra", and no pushSource gives
            // "intent_extra".
            return new PushPayload(pushString, safe(source).trim().isEmpty() ? "intent_extra" : source.trim() + "_extra");
        }

        String legacyPushString = getStringExtraSafely(intent, EXTRA_LEGACY_PUSH_STRING);
        if (!safe(legacyPushString).trim().isEmpty()) {
            return new PushPayload(legacyPushString, "legacy_intent_extra");
        }

        // Takes the pushString query value, falls back to pushBeanString when it is blank, and may
        // return an empty payload.
        if (isSupportedDeepLink(data)) {
            String deepLinkPushString = data.getQueryParameter(EXTRA_PUSH_STRING);
            if (safe(deepLinkPushString).trim().isEmpty()) {
                deepLinkPushString = data.getQueryParameter(EXTRA_LEGACY_PUSH_STRING);
            }
            return new PushPayload(deepLinkPushString, "deeplink");
        }
        return null;
    }

    /**
     * Rejections are logged only when the scheme matches but the host or path does not, which
     * keeps unrelated URIs out of the log.
     */
    private static boolean isSupportedDeepLink(Uri data) {
        if (data == null) {
            return false;
        }
        boolean matched = DEEP_LINK_SCHEME.equalsIgnoreCase(safe(data.getScheme()))
                && DEEP_LINK_HOST.equalsIgnoreCase(safe(data.getHost()))
                && DEEP_LINK_PATH.equals(data.getPath());
        if (!matched && DEEP_LINK_SCHEME.equalsIgnoreCase(safe(data.getScheme()))) {
            Log.w(TAG, "stage=deeplink_validate result=rejected uri=" + describeUri(data));
        }
        return matched;
    }

    /**
     * Reports only whether either query key is present, never its value; any parsing error counts
     * as absent.
     */
    private static boolean hasPushQuerySafely(Uri data) {
        try {
            return data.getQueryParameter(EXTRA_PUSH_STRING) != null || data.getQueryParameter(EXTRA_LEGACY_PUSH_STRING) != null;
        } catch (Throwable throwable) {
            return false;
        }
    }

    private static String describeUri(Uri data) {
        if (data == null) {
            return "none";
        }
        return safe(data.getScheme()) + "://" + safe(data.getHost()) + safe(data.getPath()) + "?hasPushString=" + hasPushQuerySafely(data);
    }

    /**
     * Only one prefix is removed, and the legacy prefix is checked first; for example "
     * pushString={…} " becomes "{…}".
     */
    private static String normalizePushString(String pushString) {
        String normalized = safe(pushString).trim();
        if (normalized.startsWith(EXTRA_LEGACY_PUSH_STRING + "=")) {
            return normalized.substring((EXTRA_LEGACY_PUSH_STRING + "=").length()).trim();
        }
        if (normalized.startsWith(EXTRA_PUSH_STRING + "=")) {
            return normalized.substring((EXTRA_PUSH_STRING + "=").length()).trim();
        }
        return normalized;
    }

    /**
     * Brand and manufacturer are lowercased with Locale.ROOT so the substring checks do not depend
     * on the device locale.
     */
    private static boolean isXiaomiDevice() {
        String brand = safe(Build.BRAND).toLowerCase(Locale.ROOT);
        String manufacturer = safe(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        return brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") || manufacturer.contains("xiaomi");
    }

    /**
     * Application.getProcessName exists only from API 28 (P), so older devices log a placeholder.
     */
    private static String processName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return safe(Application.getProcessName());
        }
        return "sdk_lt_28";
    }

    /**
     * Uses envelope values when the payload has one; otherwise it falls back to the summary pushId
     * with empty alert and funcInfo. A status of 1 is logged as accepted. Every exception is
     * caught, so a reporting failure cannot stop queueing or dispatch.
     */
    private static void reportOpenPushLog(String pushString, String eventId, String pushId) {
        try {
            JSONObject payload = resolveBusinessPayloadSafely(pushString);
            String logPushId = payload == null ? safe(pushId) : normalizeScalarString(payload.opt("pushId"));
            String alert = payload == null ? "" : normalizeJsonField(payload.opt("alert"));
            String funcInfo = payload == null ? "" : normalizeJsonField(payload.opt("funcInfo"));
            JSONObject logRaw = new JSONObject();
            logRaw.put("action", "openPush");
            logRaw.put("pushId", logPushId);
            logRaw.put("alert", alert);
            logRaw.put("funcInfo", funcInfo);
            int sendStatus = AliLog.getInstance().add_normal_log("push", logRaw.toString());
            Log.i(
                    TAG,
                    "stage=open_log logStore=push action=openPush"
                            + " eventId=" + safe(eventId)
                            + " pushId=" + logPushId
                            + " alertLength=" + alert.length()
                            + " funcInfoLength=" + funcInfo.length()
                            + " result=" + (sendStatus == 1 ? "accepted" : "rejected")
            );
        } catch (Throwable throwable) {
            Log.e(TAG, "stage=open_log logStore=push action=openPush eventId=" + safe(eventId) + " result=failed", throwable);
        }
    }

    /**
     * Takes pushId from the resolved envelope, not from the top level of the raw text.
     */
    private static String extractPushId(String rawPayload) {
        JSONObject payload = resolveBusinessPayloadSafely(rawPayload);
        if (payload == null) {
            return "";
        }
        return payload.optString("pushId", "").trim();
    }

    /**
     * Reads only top-level keys and takes the first non-null one of messageId, msgId, message_id
     * and id; non-string values are stringified, so a numeric id 42 gives "42".
     */
    private static String extractMessageId(String rawPayload) {
        try {
            JSONObject object = new JSONObject(rawPayload);
            return firstJsonString(object, "messageId", "msgId", "message_id", "id").trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Always returns an object, empty when parsing or the envelope lookup fails; funcInfo may be a
     * nested object or a string that holds one.
     */
    private static JSONObject parsePayloadSummary(String rawPayload) {
        JSONObject summary = new JSONObject();
        try {
            JSONObject object = new JSONObject(rawPayload);
            JSONObject businessPayload = resolveBusinessPayload(object, 0);
            if (businessPayload == null) {
                // Thrown so that a missing envelope goes through the same warning log as invalid
                // JSON.
                throw new JSONException("missing pushId/alert/funcInfo envelope");
            }
            summary.put("pushId", businessPayload.optString("pushId", ""));
            JSONObject funcInfo = null;
            Object funcInfoValue = businessPayload.opt("funcInfo");
            if (funcInfoValue instanceof JSONObject) {
                funcInfo = (JSONObject) funcInfoValue;
            } else if (funcInfoValue instanceof String && ((String) funcInfoValue).trim().startsWith("{")) {
                funcInfo = new JSONObject(((String) funcInfoValue).trim());
            }
            summary.put("jumpType", funcInfo == null ? "" : funcInfo.optString("jumpType", ""));
        } catch (Throwable throwable) {
            Log.w(
                    TAG,
                    "stage=payload_parse result=invalid_json"
                            + " length=" + rawPayload.length()
                            + " fingerprint=" + Integer.toHexString(rawPayload.hashCode())
                            + " error=" + throwable.getClass().getSimpleName()
            );
        }
        return summary;
    }

    /**
     * Recursively searches for an object that has pushId, alert and funcInfo. Calls past depth 6
     * return null, so levels 0 to 6 are examined.
     */
    private static JSONObject resolveBusinessPayload(Object value, int depth) {
        if (value == null || value == JSONObject.NULL || depth > 6) {
            return null;
        }

        // A string is normalized and parsed as a JSON object; only if that parse throws is the
        // text URL-decoded once and retried, and only when decoding changed it, for example
        // "%7B…%7D" becoming "{…}".
        if (value instanceof String) {
            String text = normalizePushString((String) value);
            if (text.isEmpty()) {
                return null;
            }
            try {
                return resolveBusinessPayload(new JSONObject(text), depth + 1);
            } catch (Throwable ignored) {
                String decoded = Uri.decode(text);
                if (!decoded.equals(text)) {
                    try {
                        return resolveBusinessPayload(new JSONObject(decoded), depth + 1);
                    } catch (Throwable ignoredDecoded) {
                        return null;
                    }
                }
            }
            return null;
        }

        if (!(value instanceof JSONObject)) {
            return null;
        }

        JSONObject object = (JSONObject) value;
        // Uses has(), so keys whose value is JSON null still satisfy the envelope check.
        if (object.has("pushId") && object.has("alert") && object.has("funcInfo")) {
            return object;
        }

        // Searched in this fixed order, and the first nested value that resolves wins; values may
        // be objects or strings holding JSON.
        String[] nestedKeys = {
                EXTRA_PUSH_STRING,
                EXTRA_LEGACY_PUSH_STRING,
                "data",
                "payload",
                "extra",
                "extras",
                "params",
                "customParams",
                "custom",
                "content",
                "message"
        };
        for (String key : nestedKeys) {
            if (!object.has(key) || object.isNull(key)) {
                continue;
            }
            JSONObject nested = resolveBusinessPayload(object.opt(key), depth + 1);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /**
     * Tries the raw text as a JSON object first; if that throws, the string path applies prefix
     * stripping and URL decoding, and null input ends as null.
     */
    private static JSONObject resolveBusinessPayloadSafely(String rawPayload) {
        try {
            return resolveBusinessPayload(new JSONObject(rawPayload), 0);
        } catch (Throwable ignored) {
            return resolveBusinessPayload(rawPayload, 0);
        }
    }

    /**
     * Returns "" when none of the keys has a non-null value; otherwise returns the first such
     * value as text.
     */
    private static String firstJsonString(JSONObject object, String... keys) {
        Object value = firstJsonValue(object, keys);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Keys are checked in the order given, and keys present with JSON null are skipped.
     */
    private static Object firstJsonValue(JSONObject object, String... keys) {
        if (object == null) {
            return null;
        }
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                return object.opt(key);
            }
        }
        return null;
    }

    /**
     * Maps null and JSON null to "" and trims anything else after String.valueOf.
     */
    private static String normalizeScalarString(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /**
     * Objects and arrays are serialized; strings starting with "{" or "[" are reparsed and
     * reserialized when valid, otherwise returned trimmed; for example ' {"a":1} ' becomes
     * {"a":1}.
     */
    private static String normalizeJsonField(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return "";
        }
        try {
            if (text.startsWith("{")) {
                return new JSONObject(text).toString();
            }
            if (text.startsWith("[")) {
                return new JSONArray(text).toString();
            }
        } catch (Throwable ignored) {
            return text;
        }
        return text;
    }

    /**
     * Log label only: null gives "empty", JSON types give "object" or "array", and other values
     * give their lowercased class name, such as "string" or "integer".
     */
    private static String jsonValueType(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "empty";
        }
        if (value instanceof JSONObject) {
            return "object";
        }
        if (value instanceof JSONArray) {
            return "array";
        }
        return value.getClass().getSimpleName().toLowerCase(Locale.ROOT);
    }

    /**
     * Maps null to "", so callers can trim and compare without null checks.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Holds the raw payload and a lowercased source label, with null for either stored as "".
     */
    private static final class PushPayload {
        private final String pushString;
        private final String source;

        private PushPayload(String pushString, String source) {
            this.pushString = safe(pushString);
            this.source = safe(source).toLowerCase(Locale.ROOT);
        }
    }
}
