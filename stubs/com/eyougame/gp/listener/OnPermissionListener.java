/*
 * Stand-in for the Eyou SDK's permission-dialog listener.
 */
package com.eyougame.gp.listener;

public interface OnPermissionListener {
    void onSuccess();

    void onFail();
}
