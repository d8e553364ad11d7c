/*
 * Stand-in for the Eyou SDK's splash-video listener.
 */
package com.eyougame.gp.listener;

public interface OnSplashVideoListener {
    void onCompletion();
}
