package com.raldalio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.os.ResultReceiver;

/**
 * Shows the system permission dialog for the extras NotificationHelper or PermissionRequest put,
 * sends the grant results back through the result receiver and finishes.
 */
public class PermissionActivity extends Activity {
    private ResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        resultReceiver = intent.getParcelableExtra("result_receiver");
        // After a recreation the system dialog is still up; asking again would show it twice.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, intent.getStringArrayExtra("permissions_array"), intent.getIntExtra("request_code", 0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Bundle resultData = new Bundle();
        resultData.putIntArray("grant_results", grantResults);
        resultReceiver.send(requestCode, resultData);
        finish();
    }
}
