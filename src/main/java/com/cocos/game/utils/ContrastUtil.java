/*
 * Picks black or white text for an ARGB background, whichever has the higher WCAG contrast ratio
 * against the color's relative luminance; alpha is ignored and ties pick black.
 */
package com.cocos.game.utils;

abstract class ContrastUtil {

    private static double toLinear(int component) {
        double value = component / 255.0;
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    static int contrastTextColor(int backgroundColor) {
        double redLinear = toLinear((backgroundColor >> 16) & 0xff);
        double greenLinear = toLinear((backgroundColor >> 8) & 0xff);
        double blueLinear = toLinear(backgroundColor & 0xff);
        double luminance = 0.2126 * redLinear + 0.7152 * greenLinear + 0.0722 * blueLinear;
        // White has luminance 1, giving 1.05; black has 0, giving 0.05.
        double whiteContrast = 1.05 / (luminance + 0.05);
        double blackContrast = (luminance + 0.05) / 0.05;
        return blackContrast >= whiteContrast ? 0xff000000 : 0xffffffff;
    }

}
