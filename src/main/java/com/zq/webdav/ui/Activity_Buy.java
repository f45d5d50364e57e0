/*
 * Screen that asks the user to buy the paid edition. It shows an info message containing the free
 * request limit and opens the store page when Buy is pressed. When Remind is pressed it stores the
 * current time under "prefBuyT" and closes the screen. The window background image is set on
 * creation and again on every configuration change through Activity_Main.SetWindowBkgroundImage.
 */
package com.zq.webdav.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zq.webdav.app.MyConstants;
import com.zq.webdav.app_free.R;

import java.util.Date;

public class Activity_Buy extends Activity {
	
	final Activity This = this; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_buy);
		
		prepareViews();
		
		// 0 equals Configuration.ORIENTATION_UNDEFINED, so the first background is chosen without
		// a specific orientation.
		Activity_Main.SetWindowBkgroundImage(This, 0);
		
		setInfoText();
		
		Button btn = (Button)findViewById(R.id.btnBuy);
		btn.setOnClickListener(btnClick);
		btn = (Button)findViewById(R.id.btnRemind);
		btn.setOnClickListener(btnClick);
		
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(2);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    // Any orientation other than portrait or landscape is passed on as ORIENTATION_UNDEFINED.
	    int orientation = Configuration.ORIENTATION_UNDEFINED;
	    if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
	    		orientation = Configuration.ORIENTATION_PORTRAIT;
	    else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
	    		orientation = Configuration.ORIENTATION_LANDSCAPE;
	
	    Activity_Main.SetWindowBkgroundImage(This, orientation);
	}

	private void prepareViews() {	    	
		TextView txtView = (TextView) findViewById(R.id.txtInfo);
		final int flag = Linkify.EMAIL_ADDRESSES 
				| Linkify.WEB_URLS 
				| Linkify.PHONE_NUMBERS
				| Linkify.MAP_ADDRESSES;
		Linkify.addLinks(txtView, flag);		
	}
	
	private void setInfoText() {
		String text = getString(R.string.dlg_buy_message);
		// The dlg_buy_message resource is a format string, and MyConstants.MAX_REQUEST_FREE fills
		// its placeholder.
		text = String.format(text, MyConstants.MAX_REQUEST_FREE);
		TextView txtView = (TextView) findViewById(R.id.txtInfo);
		txtView.setText(text);
	}
	
	private View.OnClickListener btnClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.btnBuy:
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("market://details?id=com.zq.webdav.app_pro"));
					startActivity(intent);
					break;
				case R.id.btnRemind:
					SharedPreferences sharedPref = 
							PreferenceManager.getDefaultSharedPreferences(
									getBaseContext());
					SharedPreferences.Editor prefEdit = sharedPref.edit();
					Date d = new Date();
					// The time is stored as milliseconds since the epoch, and commit writes it
					// synchronously before finish closes the screen.
					prefEdit.putLong("prefBuyT", d.getTime());
					prefEdit.commit();
					finish();
					break;
			}
		}
	};	
}
