/*
 * Decides how a caller should react to a possible stall, using an absolute deadline, the time the
 * watched key last changed, and one outstanding request awaiting acknowledgment. Callers feed
 * updateKey and the request calls, then poll getState on the constructor's clock.
 */
package com.cocos.game.utils;

final class StallWatchdog {
    final long deadline;
    int recoverCount;
    int sendCount;
    int ackCount;
    private long sentAt;
    private long lastChangeTime;
    private int sequence;
    private int pendingSequence;
    private String key = "";

    enum WatchdogState {
        WAIT,
        RECOVER,
        EVALUATION_TIMEOUT,
        STALLED,
        TIMEOUT
    }

    StallWatchdog(long startTime, long deadline) {
        this.deadline = deadline;
        lastChangeTime = startTime;
    }

    boolean acknowledge(int id) {
        if (id == 0 || id != pendingSequence) return false;
        pendingSequence = 0;
        ackCount++;
        return true;
    }

    /**
     * The checks run in order. For example, with start 0, deadline 20000 and no key change, now
     * 8000 gives RECOVER. After recover(8000), now 16000 gives STALLED, because only one recovery
     * is offered.
     */
    WatchdogState getState(long now) {
        if (now >= deadline) return WatchdogState.TIMEOUT;
        boolean isAckOverdue = isAckOverdue(now);
        if (!isAckOverdue && now - lastChangeTime < 8000) return WatchdogState.WAIT;
        if (recoverCount == 0 && deadline - now >= 4000) return WatchdogState.RECOVER;
        return isAckOverdue ? WatchdogState.EVALUATION_TIMEOUT : WatchdogState.STALLED;
    }

    int beginRequest(long now) {
        // Returns 0 while a request is pending; ids start at 1, so 0 never names a request.
        if (pendingSequence != 0) return 0;
        int id = ++sequence;
        pendingSequence = id;
        sentAt = now;
        sendCount++;
        return id;
    }

    boolean isAckOverdue(long now) {
        return pendingSequence != 0 && now - sentAt >= 3000;
    }

    void clearPending() {
        pendingSequence = 0;
        sequence++;
    }

    void updateKey(String value, long now) {
        // value must be non-null. Only a change restarts the 8000 window, and recover empties key
        // so that the next non-empty value counts as a change.
        if (value.equals(this.key)) return;
        this.key = value;
        lastChangeTime = now;
    }

    void recover(long now) {
        recoverCount++;
        clearPending();
        key = "";
        lastChangeTime = now;
    }
}
