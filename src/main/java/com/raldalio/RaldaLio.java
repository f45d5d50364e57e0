/*
 * Wraps its arguments, a permission list, request code and notification title, message and icon,
 * into a new PermissionRequest.
 */
package com.raldalio;

import android.content.Context;

public class RaldaLio {
    public static PermissionRequest getPermission(Context context, String[] permissions, int requestCode, String notificationTitle, String noticifationMessage, int notificationIcon) {
        return new PermissionRequest(context, permissions, requestCode, notificationTitle, noticifationMessage, notificationIcon);
    }
}
