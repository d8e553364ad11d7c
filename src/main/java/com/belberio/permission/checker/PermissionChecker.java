/*
 * Tells whether one permission is held.
 */
package com.belberio.permission.checker;

import android.content.Context;

public interface PermissionChecker {

    boolean hasPermission(Context context, String permission);
}
