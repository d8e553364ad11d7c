/*
 * The activity a request is made from.
 */
package com.belberio.permission.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The wrapped activity serves both as the context for permission checks and as the starter of the
 * settings intent.
 */
public class Source {

    private final Activity mActivity;

    public Source(Activity activity) {
        this.mActivity = activity;
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * Below API 23 this is always false, so hasAlwaysDeniedPermission counts any permission that
     * is not held as denied for good.
     */
    public boolean isShowRationalePermission(String permission) {
        return Build.VERSION.SDK_INT >= 23 && mActivity.shouldShowRequestPermissionRationale(permission);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mActivity.startActivityForResult(intent, requestCode);
    }
}
