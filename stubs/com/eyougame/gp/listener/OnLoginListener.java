/*
 * Stand-in for the Eyou SDK's login listener.
 */
package com.eyougame.gp.listener;

public interface OnLoginListener {
    void onLoginSuccessful(String userName);

    void onLoginFailed(String error);
}
