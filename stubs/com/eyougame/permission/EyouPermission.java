/*
 * Stand-in for the Eyou SDK's permission dialog: it has nothing to ask here and reports success.
 */
package com.eyougame.permission;

import android.app.Activity;

import com.eyougame.gp.listener.OnPermissionListener;

public class EyouPermission {

    public static EyouPermission init() {
        return new EyouPermission();
    }

    public void showPermissionDialog(Activity activity, OnPermissionListener listener) {
        listener.onSuccess();
    }
}
