package com.cocos.game.utils;

abstract class ScaleUtil {

    /**
     * Math.round of designWidth times fitScale. When fitting inside and width is greater than
     * height, this works out to the width itself.
     */
    static int scaledSize(int width, int height, boolean fitInside) {
        return Math.round(
                designWidth(width, height, fitInside) * fitScale(width, height, fitInside));
    }

    static float designWidth(int width, int height, boolean fitInside) {
        if (fitInside && width > height) {
            return width / fitScale(width, height, true);
        }
        return 720.0f;
    }

    static float fitScale(int width, int height, boolean fitInside) {
        // Dimensions below 1 are clamped to 1, so zero or negative sizes give a small positive
        // scale and never divide by zero.
        float widthScale = Math.max(1, width) / 720.0f;
        // Example: 1440x900 fitting inside gives min(2.0, 1.0) = 1.0.
        return fitInside ? Math.min(widthScale, Math.max(1, height) / 900.0f) : widthScale;
    }

}
