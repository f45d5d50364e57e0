package com.raldalio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Permission checks that treat runtime permissions as absent before Android M.
 */
public class Util {

    /**
     * Returns true if the Activity or Fragment has access to all given permissions.
     *
     * @param context     context
     * @param permissions permission list
     * @return returns true if the Activity or Fragment has access to all given permissions.
     */
    public static boolean hasPermission(Context context, String[] permissions) {
        // Below M, permissions are granted at install time, so this returns true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An empty array yields true, since no permission is missing.
            for (String permission : permissions) {
                if (!(context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true if the Activity or Fragment has access to any given permissions.
     *
     * @param context     context
     * @param permissions permission list
     * @return Returns true if the Activity or Fragment has access to any given permissions.
     */
    public static boolean hasAnyPermission(Context context, String... permissions) {
        // Below M this always returns false, unlike hasPermission, which returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        // Also reached for an empty array.
        return false;
    }

}
