package com.cocos.game.utils;

abstract class DelayUtils {
    static int defaultMtu() {
        return 20 + 3;
    }

    static int maxWriteBytes(int mtu, int maxBytes) {
        int effectiveMtu = Math.max(20 + 3, mtu);
        // The result is at least 20 and at most maxBytes, unless maxBytes is below 20;
        // e.g. (10, 100) gives 20.
        return Math.max(20, Math.min(maxBytes, effectiveMtu - 3));
    }
}
