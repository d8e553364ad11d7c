/*
 * The running game. It is the context and activity every plugin class reaches through the static
 * getters.
 */
package com.belberio.sgyxg;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MainActivity extends Cocos2dxActivity {

    /**
     * The running game activity; getActivity() itself comes from Cocos2dxActivity.
     */
    public static Context getContext() {
        return getActivity();
    }
}
