package com.raldalio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Permission checks that treat permissions as granted before Android M, where they are granted at
 * install time.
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
        // Below M this returns true without checking, as hasPermission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        } else {
            return true;
        }
        // Also reached for an empty array.
        return false;
    }

}
