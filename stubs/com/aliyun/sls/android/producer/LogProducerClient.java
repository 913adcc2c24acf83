// Stand-in for the Aliyun log service's producer client (the service can't be had here): it
// takes the entries for one log store, keeps them in memory and prints each on stdout.
package com.aliyun.sls.android.producer;

import java.util.ArrayList;
import java.util.List;

public class LogProducerClient {
    private final String logStore;
    private final List<String> entries = new ArrayList<>();

    public LogProducerClient(String logStore) {
        this.logStore = logStore;
    }

    public synchronized boolean addLog(String content) {
        entries.add(content);
        System.out.println("[log-service] " + logStore + " " + content);
        return true;
    }
}
