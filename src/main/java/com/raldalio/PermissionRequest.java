package com.raldalio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.ResultReceiver;

import java.util.Arrays;

/**
 * Asks for the permissions not yet held: from an Activity it opens PermissionActivity at once,
 * from any other context it posts a notification that opens it. The callback runs on the main
 * thread with the user's answer, or at once when all are held.
 */
public class PermissionRequest {
    private final Context context;
    private final String[] permissions;
    private final int requestCode;
    private final String notificationTitle;
    private final String notificationMessage;
    private final int notificationIcon;

    PermissionRequest(Context context, String[] permissions, int requestCode, String notificationTitle, String notificationMessage, int notificationIcon) {
        this.context = context;
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.notificationTitle = notificationTitle;
        this.notificationMessage = notificationMessage;
        this.notificationIcon = notificationIcon;
    }

    public void enqueue(final PermissionResultCallback callback) {
        if (Util.hasPermission(context, permissions)) {
            int[] grantResults = new int[permissions.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            callback.onComplete(new PermissionResponse(grantResults));
            return;
        }

        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                callback.onComplete(new PermissionResponse(resultData.getIntArray("grant_results")));
            }
        };

        if (context instanceof Activity) {
            // Same extras as NotificationHelper puts.
            Intent intent = new Intent(context, PermissionActivity.class);
            intent.putExtra("request_code", requestCode);
            intent.putExtra("permissions_array", permissions);
            intent.putExtra("result_receiver", receiver);
            context.startActivity(intent);
        } else {
            NotificationHelper.sendNotification(context, permissions, requestCode, notificationTitle, notificationMessage, notificationIcon, receiver);
        }
    }
}
