/*
 * A runtime permission request: the permissions to check, the two outcome actions, and start.
 */
package com.belberio.permission.runtime;

import androidx.annotation.NonNull;

import com.belberio.permission.Action;

import java.util.List;

public interface PermissionRequest {

    PermissionRequest permission(@NonNull String... permissions);

    PermissionRequest permission(@NonNull String[]... groups);

    PermissionRequest onGranted(Action<List<String>> granted);

    PermissionRequest onDenied(Action<List<String>> denied);

    void start();
}
