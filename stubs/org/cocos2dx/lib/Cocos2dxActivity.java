/*
 * Stand-in for the Cocos2d-x engine's activity (the engine itself is not rebuilt here). It keeps
 * the running instance for the static getActivity(), tells Cocos2dxHelper whether it is resumed,
 * and, having no GL thread, runs runOnGLThread work on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    private static Cocos2dxActivity sActivity;

    public static Cocos2dxActivity getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cocos2dxHelper.sActivityVisible = true;
    }

    @Override
    protected void onPause() {
        Cocos2dxHelper.sActivityVisible = false;
        super.onPause();
    }

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
