/*
 * Declares an empty abstract base class with no members.
 */
package com.cocos.game.utils;

public abstract class BridgeCallBase {}
