package com.raldalio;

import android.content.pm.PackageManager;

/**
 * What the user granted, one result per permission asked for, as onRequestPermissionsResult gives
 * them.
 */
public class PermissionResponse {
    private final int[] grantResults;

    PermissionResponse(int[] grantResults) {
        this.grantResults = grantResults;
    }

    /**
     * Returns true if every permission asked for was granted. A cancelled request has no results
     * and returns false.
     */
    public boolean isAllGranted() {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return grantResults.length > 0;
    }
}
