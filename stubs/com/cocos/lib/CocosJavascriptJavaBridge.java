// Stand-in for the Cocos engine's script bridge: prints each script the app sends to the game.
package com.cocos.lib;

public class CocosJavascriptJavaBridge {
    public static void evalString(String script) {
        System.out.println("[evalString] " + script);
    }
}
