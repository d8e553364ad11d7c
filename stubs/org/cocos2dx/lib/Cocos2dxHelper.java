/*
 * Stand-in for the Cocos2d-x engine's helper: only whether the game activity is resumed.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    static boolean sActivityVisible = false;

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }
}
