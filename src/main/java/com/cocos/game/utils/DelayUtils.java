package com.cocos.game.utils;

abstract class DelayUtils {
    static int defaultDelay() {
        return 20 + 3;
    }

    static int clampDelay(int requestedDelay, int scrollDistance) {
        int delay = Math.max(20 + 3, requestedDelay);
        // The result is at least 20 and at most scrollDistance, unless scrollDistance is below 20;
        // e.g. (10, 100) gives 20.
        return Math.max(20, Math.min(scrollDistance, delay - 3));
    }
}
