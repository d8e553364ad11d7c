/*
 * Stand-in for the Eyou SDK's splash video: there is no video, so it completes at once.
 */
package com.eyougame.splash;

import android.app.Activity;

import com.eyougame.gp.listener.OnSplashVideoListener;

public class SplashView {

    public static void show(Activity activity, OnSplashVideoListener listener) {
        listener.onCompletion();
    }
}
