package com.raldalio;

/**
 * Receives the outcome of a PermissionRequest.
 */
public interface PermissionResultCallback {
    void onComplete(PermissionResponse permissionResponse);
}
