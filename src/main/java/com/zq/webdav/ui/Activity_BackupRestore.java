/*
 * Screen with four buttons that back up or restore the app's settings, either to the cloud or to
 * the SD card, through the MySettings object held by the application. All four buttons share one
 * click listener that switches on the view id and reports the outcome with a short toast.
 */
package com.zq.webdav.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zq.webdav.app.MySettings;
import com.zq.webdav.app_free.MyApp;
import com.zq.webdav.app_free.R;

public class Activity_BackupRestore extends Activity {

	private MySettings m_settings = null;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_restore);
		
		// The settings object comes from the MyApp instance, so this screen acts on the same
		// settings as the rest of the app, and it is set before any listener is attached.
		m_settings = ((MyApp)getApplication()).GetSettings();
		
		Button btn = (Button)findViewById(R.id.btnBackupCloud);
		btn.setOnClickListener(btnClicked);

		btn = (Button)findViewById(R.id.btnRestoreCloud);
		btn.setOnClickListener(btnClicked);

		btn = (Button)findViewById(R.id.btnBackupSDCard);
		btn.setOnClickListener(btnClicked);

		btn = (Button)findViewById(R.id.btnRestoreSDCard);
		// When MySettings.canRestoreFromSDCARD() is false the button is disabled, so its listener
		// is attached but cannot fire.
		if( !MySettings.canRestoreFromSDCARD() )
			btn.setEnabled(false);
		btn.setOnClickListener(btnClicked);
	}

	private View.OnClickListener btnClicked = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.btnBackupCloud: 			
					// The cloud calls return nothing here, so the toast only says the backup or
					// restore was scheduled, not that it finished.
					m_settings.backupToCloud();
					Toast.makeText(getBaseContext(), 
						R.string.toast_br_scheduled_backup, 
						Toast.LENGTH_SHORT)
						.show();					
					break;
				case R.id.btnRestoreCloud: 
					m_settings.restoreFromCloud();
					Toast.makeText(getBaseContext(), 
						R.string.toast_br_scheduled_restore, 
						Toast.LENGTH_SHORT)
						.show();					
					break;					
				case R.id.btnBackupSDCard: 
					// The SD-card backup returns a boolean that selects the ok or failed toast.
					if(m_settings.backupToSDCARD(true))						
						Toast.makeText(getBaseContext(), 
							R.string.toast_br_backup_ok, 
							Toast.LENGTH_SHORT)
							.show();
					else
						Toast.makeText(getBaseContext(), 
							R.string.toast_br_backup_failed, 
							Toast.LENGTH_SHORT)
							.show();						
					break;
				case R.id.btnRestoreSDCard: 
					// A successful restore shows the ok toast, and a false result shows no toast.
					if(m_settings.restoreFromSDCARD())				
						Toast.makeText(getBaseContext(), 
							R.string.toast_br_restore_ok, 
							Toast.LENGTH_SHORT)
							.show();					
					break;					
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}
}
