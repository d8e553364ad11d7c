/*
 * Entry point of the permission package: with(activity) starts a request, and the static checks
 * answer whether permissions are held or denied for good.
 */
package com.belberio.permission;

import android.app.Activity;
import android.content.Context;

import com.belberio.permission.checker.PermissionChecker;
import com.belberio.permission.checker.StrictChecker;
import com.belberio.permission.source.Source;

import java.util.List;

public class AndPermission {

    private static final PermissionChecker CHECKER = new StrictChecker();

    public static Options with(Activity activity) {
        return new Options(new Source(activity));
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!CHECKER.hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions) {
        return hasAlwaysDeniedPermission(activity, deniedPermissions.toArray(new String[0]));
    }

    /**
     * True when one of the permissions is denied and the system would show no rationale for it,
     * so asking again can't bring up the prompt and only the settings page can grant it.
     */
    public static boolean hasAlwaysDeniedPermission(Activity activity, String... deniedPermissions) {
        Source source = new Source(activity);
        for (String permission : deniedPermissions) {
            if (!CHECKER.hasPermission(activity, permission) && !source.isShowRationalePermission(permission)) {
                return true;
            }
        }
        return false;
    }
}
