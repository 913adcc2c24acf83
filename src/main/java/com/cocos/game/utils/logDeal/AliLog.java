package com.cocos.game.utils.logDeal;

import android.util.Log;

import com.aliyun.sls.android.producer.LogProducerClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's log entries to the log service, one producer per log store.
 */
public final class AliLog {
    private static final String TAG = "AliLog";
    private static final AliLog INSTANCE = new AliLog();
    private final Map<String, LogProducerClient> clients = new HashMap<>();

    private AliLog() {
    }

    public static AliLog getInstance() {
        return INSTANCE;
    }

    /**
     * Returns 1 when the entry was accepted, anything else when it was refused.
     */
    public synchronized int add_normal_log(String logStore, String content) {
        // Refused input returns 0 without creating a client. 0 also means addLog said no, and -1
        // means something threw.
        if (logStore == null || logStore.isEmpty() || content == null) {
            return 0;
        }
        try {
            LogProducerClient client = clients.get(logStore);
            // One client per store, created on first use and kept. A constructor that throws
            // leaves nothing cached, so the next call retries. The method is synchronized because
            // the map is a plain HashMap.
            if (client == null) {
                client = new LogProducerClient(logStore);
                clients.put(logStore, client);
            }
            return client.addLog(content) ? 1 : 0;
        } catch (Throwable e) {
            Log.e(TAG, "add_normal_log failed, logStore=" + logStore, e);
            return -1;
        }
    }
}
