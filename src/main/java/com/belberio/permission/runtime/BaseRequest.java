/*
 * What every request shares: its outcome actions, the filter that drops permissions the running
 * Android version doesn't have, and the check that lists the denied ones.
 */
package com.belberio.permission.runtime;

import android.Manifest;
import android.os.Build;

import com.belberio.permission.Action;
import com.belberio.permission.checker.PermissionChecker;
import com.belberio.permission.source.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class BaseRequest implements PermissionRequest {

    /**
     * Runtime permissions added after this app's minimum API level, with the level that added
     * them. Older systems never grant them, so asking would always fail.
     */
    private static final Map<String, Integer> SINCE = new HashMap<>();

    static {
        SINCE.put(Manifest.permission.READ_PHONE_NUMBERS, 26);
        SINCE.put(Manifest.permission.ANSWER_PHONE_CALLS, 26);
        SINCE.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 29);
        SINCE.put(Manifest.permission.ACTIVITY_RECOGNITION, 29);
        SINCE.put(Manifest.permission.POST_NOTIFICATIONS, 33);
        SINCE.put(Manifest.permission.READ_MEDIA_IMAGES, 33);
    }

    private Action<List<String>> mGranted;
    private Action<List<String>> mDenied;

    BaseRequest(Source source) {
    }

    @Override
    public PermissionRequest onGranted(Action<List<String>> granted) {
        this.mGranted = granted;
        return this;
    }

    @Override
    public PermissionRequest onDenied(Action<List<String>> denied) {
        this.mDenied = denied;
        return this;
    }

    List<String> filterPermissions(List<String> permissions) {
        List<String> filtered = new ArrayList<>();
        for (String permission : permissions) {
            Integer since = SINCE.get(permission);
            if (since == null || Build.VERSION.SDK_INT >= since) {
                filtered.add(permission);
            }
        }
        return filtered;
    }

    static List<String> getDeniedPermissions(PermissionChecker checker, Source source, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!checker.hasPermission(source.getContext(), permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    void callbackSucceed(List<String> permissions) {
        if (mGranted != null) {
            mGranted.onAction(permissions);
        }
    }

    void callbackFailed(List<String> deniedPermissions) {
        if (mDenied != null) {
            mDenied.onAction(deniedPermissions);
        }
    }
}
