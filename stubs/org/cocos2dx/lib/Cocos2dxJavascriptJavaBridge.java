/*
 * Stand-in for the Cocos2d-x JavaScript bridge. There is no JS engine here: each script the
 * Java side hands the game is written to the log under this class's name, and 0 is returned.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static int evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", value);
        return 0;
    }
}
