/*
 * Runs the app's main screen: it starts and stops HTTPService, shows whether the service is
 * stopped (0), running (1) or starting (2), and lists the addresses a client can open. Status
 * reaches the screen three ways: a check of running services in onCreate, the Start/Stop click,
 * and local broadcasts that RunStatusReceiver passes through mHandler. All three end in
 * setButtonText and setInfoText. The screen and the service share state through the default
 * SharedPreferences, mainly "prefStart" and "prefServerHost". The receiver is registered in
 * onCreate and unregistered in onDestroy, and a delayed rating prompt is scheduled from launch
 * timestamps.
 */
package com.zq.webdav.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldalio.RaldaLio;
import com.raldalio.PermissionResponse;
import com.raldalio.PermissionResultCallback;
import com.raldalio.Util;
import com.zq.webdav.app.MyConstants;
import com.zq.webdav.app.MySettings;
import com.zq.webdav.app_free.R;
import com.zq.webdav.service.HTTPService;
import com.zq.webdav.utility.WifiUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_Main extends AppCompatActivity {

	/**
	 * One-shot timer for the delayed rating dialog; it stays null unless onCreate schedules it,
	 * which is why onDestroy checks before cancelling.
	 */
	private Timer timer;
	public Context m_context;

	/**
	 * Same object as this, passed to SetWindowBkgroundImage when the background is set on create
	 * and on rotation.
	 */
	final AppCompatActivity This = this;
	/**
	 * While this is false, onCreate marks the license as accepted and skips the device-id branch.
	 */
	private boolean m_bCheckLicense = false;
	private Handler mLicHandler = null;

	// updates the UI with the status of the service
	final Handler mHandler = new Handler()
	{
		// what carries the run status (0, 1 or 2) and obj an optional stop message, which
		// setInfoText only shows for status 0. The handler is built on the main thread, so a
		// background thread can post here to touch views.
		public void handleMessage(Message m) {
			setButtonText(m.what);
			setInfoText(m.what,(String)m.obj);
		}
	};
	/**
	 * Listens for the status action; the boolean extra can only give 0 or 1, never the starting
	 * state.
	 */
	private BroadcastReceiver RunStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.zq.webdav.ui.receive_status")) {
				// A missing "RunStatus" extra reads as false, so the screen shows the service as
				// stopped.
				int nRunStatus = intent.getBooleanExtra("RunStatus", false) ? 1 : 0;
				Message m = new Message();
				m.what = nRunStatus;
				if (nRunStatus == 0)
				{
					m.obj = intent.getStringExtra("StopMsg");
				}else 
					m.obj = null;
				mHandler.sendMessage(m);	
			}
		}	
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.m_context=this;

		// The layout must be set before any findViewById below, or those calls return null.
		setContentView(R.layout.main);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.icon);

		// Orientation 0 makes the background code rely on the measured frame alone, as no
		// configuration change has been reported yet.
		SetWindowBkgroundImage(This,0);
        
		Button btnStart = (Button) findViewById(R.id.btnStartStop);
		btnStart.setBackgroundResource(R.drawable.rightpart);
		btnStart.setOnClickListener(OnButtonClicked);

		SetOnButtonClicked(R.id.barToolSetup);
		SetOnButtonClicked(R.id.barToolUsers);
		SetOnButtonClicked(R.id.barToolResources);
		SetOnButtonClicked(R.id.barToolIPs);
		SetOnButtonClicked(R.id.barToolLog);

		// Only permissions that are not yet granted are gathered, so on a device that holds all of
		// them no request is made.
		List<String> deniedPermissions = new ArrayList<String>();
		if(!Util.hasAnyPermission(m_context,android.Manifest.permission.INTERNET))
		{
			deniedPermissions.add(android.Manifest.permission.INTERNET);
		}
		if(!Util.hasAnyPermission(m_context,android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			deniedPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if(!Util.hasAnyPermission(m_context,android.Manifest.permission.WAKE_LOCK))
		{
			deniedPermissions.add(android.Manifest.permission.WAKE_LOCK);
		}
		if(!Util.hasAnyPermission(m_context,android.Manifest.permission.ACCESS_WIFI_STATE))
		{
			deniedPermissions.add(android.Manifest.permission.ACCESS_WIFI_STATE);
		}
		if(!Util.hasAnyPermission(m_context,android.Manifest.permission.ACCESS_NETWORK_STATE))
		{
			deniedPermissions.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if(!Util.hasAnyPermission(m_context,android.Manifest.permission.VIBRATE))
		{
			deniedPermissions.add(android.Manifest.permission.VIBRATE);
		}
        if(!Util.hasAnyPermission(m_context,android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE))
		{
			deniedPermissions.add(android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
		}
		if(!Util.hasAnyPermission(m_context,android.Manifest.permission.READ_PHONE_STATE))
		{
			deniedPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
		}

		if (deniedPermissions.size() > 0){
			// Asks only for permissions not yet held. The 123 is the request code passed to
			// RaldaLio.
			RaldaLio
					.getPermission(m_context,
							deniedPermissions.toArray(new String[deniedPermissions.size()]),
							123,
							getResources().getString(R.string.app_title),
							getResources().getString(R.string.request_permission),
							R.drawable.icon)
					.enqueue(new PermissionResultCallback() {
						@Override
						public void onComplete(PermissionResponse permissionResponse) {
							Util.hasAnyPermission(m_context,android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
					});
		}

		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(OnButtonClicked);

		// Status broadcasts are handled from here on; the running-services check just below
		// supplies the first state.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.zq.webdav.ui.receive_status");
        lbm.registerReceiver(RunStatusReceiver,  filter);
        // check current service
		int nRunStatus = IsServiceRunning() ? 1 : 0;
		// The first state is only 0 or 1, because a service found in the running list is treated
		// as running.
		setButtonText(nRunStatus);
		setInfoText(nRunStatus,null);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// auto start server when app shows up, if Start was the last tap on the button
		if (nRunStatus == 0 && prefs.getBoolean("prefKeyAutoStart", true) && prefs.getBoolean(MyConstants.PREF_START, false))
			btnStart.performClick();
		// prefRateA holds the last rating answer (1 rate, 0 remind later, -1 never ask), prefRateT
		// when it was given, and prefFirstRun the first launch time, all in milliseconds.
		int nRateAnswer = prefs.getInt("prefRateA", 0);
		long nRatePostpone = prefs.getLong("prefRateT", 0);
		long nFirstRun = prefs.getLong("prefFirstRun", 0);
		Date cur = new Date();
		long curTime = cur.getTime();
		// The first launch only records its time, so the dialog can appear no earlier than the
		// first launch more than 604800000 ms after it. Example: first run at T, a launch at T+3
		// days shows nothing, and one at T+8 days qualifies.
		if (nFirstRun == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("prefFirstRun", curTime);
			editor.commit();
		} else if (nRateAnswer != -1) {
			long schedulTime = 604800000L; // one week
            if (curTime - nFirstRun > schedulTime ) {
                // show the rate dialog box
				// Never answered yet, or a week after the last answer ("remind later" postpones it).
				if (nRatePostpone == 0 || (new Date().getTime() - nRatePostpone) > schedulTime) {
					// The TimerTask, and so its Handler, is created here on the main thread, so
					// the dialog is posted back to the UI thread 15000 ms (15 s) after launch
					// rather than shown from the timer thread.
					timer = new Timer();
					timer.schedule(new TimerTask() {
						private Handler handler = new Handler();

						@Override
						public void run() {
							handler.post(new Runnable() {
								public void run() {
									displayRatingDialog(false);
								}
							});
						}
					}, 15000);
				}
            }
		}

		if(!m_bCheckLicense) {
			MySettings.m_bLicenseOK=true;
		}
		else {
			mLicHandler = new Handler();
			String android_id= Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
			String license= "zjp"+android_id+"zq"+android_id.substring(android_id.length()/2);
		}
	}

	@Override
	public void onDestroy() {
		// a rating dialog still due would be shown on the closed screen
		if (timer != null)
			timer.cancel();
		// Matches the registration in onCreate, so the destroyed activity stops getting status
		// updates.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(RunStatusReceiver);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Codes passed to SetWindowBkgroundImage: 1 portrait, 2 landscape, 0 any other value.
		int nOrientation = 0;
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			nOrientation = 1;
		}else if(newConfig.orientation	== Configuration.ORIENTATION_LANDSCAPE){
			nOrientation = 2;
		}
		SetWindowBkgroundImage(This,nOrientation);

	}
	/**
	 * Crops the top-left of the background bitmap to the screen's proportions and sets it as the
	 * window background. Any exception, such as a null bitmap from a failed decode, is swallowed
	 * and leaves the background unchanged.
	 */
	static void SetWindowBkgroundImage(Activity a, int nOrientation) {
		try {
			Window w = a.getWindow();
			Rect rect = new Rect();
			w.getDecorView().getWindowVisibleDisplayFrame(rect);
			int width = rect.width();
			int height = rect.height();
			
			// Width and height are swapped for portrait when the frame is not wider than tall, for
			// landscape when it is not taller than wide, and always for code 0. Example: a
			// 1080x1920 frame with code 1 gives width 1920 and height 1080.
			if (nOrientation == 1 ? height >= width : (nOrientation != 2 || height <= width))
			{
				int nTmp = width;
				width = height;
				height = nTmp;
			}
			InputStream is = a.getResources().openRawResource(R.drawable.blackleather);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			// The stream is needed only for decoding, so it is closed before the bitmap is used.
			is.close();

			int bmpWidth = bmp.getWidth();
			int bmpHeight = bmp.getHeight();
			// The crop always fits inside the bitmap: the first branch shrinks only the width and
			// the second only the height. Example: fratio 1920/1080 = 1.78 on a 1000x1000 bitmap
			// exceeds 1.0, so the width becomes 1000/1.78 = 562 and the crop is 562x1000. With
			// fratio 0.5625, the height becomes 562 and the crop is 1000x562.
			float fratio = (float) width / (float) height;
			float fratioImage = (float) bmpHeight / (float) bmpWidth;
			if (fratio > fratioImage) {
				bmpWidth = (int) (bmpHeight / fratio);
			} else {
				bmpHeight = (int) (bmpWidth * fratio);
			}

			Matrix matrix = new Matrix();
			// The identity scale means createBitmap only crops from (0,0); it does not resize.
			matrix.postScale(1, 1);

			bmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix,
					true);

			BitmapDrawable bmpDrawable = new BitmapDrawable(bmp);
			w.setBackgroundDrawable(bmpDrawable);
		} catch (Exception e) {
		}
	}
	/**
	 * Finds the service by comparing each running service's class name with HTTPService, and
	 * returns false when none matches.
	 */
	public boolean IsServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
           
        	if (HTTPService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
	
	// Menu handling
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contextmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true, and unknown ids defer to the superclass result.
		boolean bRet = true;
		switch(item.getItemId()){
		case R.id.menuLog:
			startActivity(new Intent(Activity_Main.this, Activity_Log.class));
			break;
		case R.id.menuPreference:
			startActivity(new Intent(Activity_Main.this, Activity_Preference.class));
			break;
		case R.id.menuBackupRestore:
			startActivity(new Intent(Activity_Main.this, Activity_BackupRestore.class));
			break;
		case R.id.menuPrivacy:
			// Opens the privacy policy page in whatever app handles a web VIEW intent.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://webdav-site.example/privacy_policy.htm"));
			startActivity(i);
			break;
		case R.id.menuRate:
			// Passing true leaves out the "never ask" button.
			displayRatingDialog(true);
			break;
		default:
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}

	// Event handling for all	
	private View.OnClickListener OnButtonClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// One listener serves the toolbar buttons, Start/Stop and Share, so each case is
			// chosen by view id.
			switch(v.getId())		{
			case R.id.barToolUsers:
				Intent i = new Intent(Activity_Main.this, Setup_Users.class);
				startActivity(i);
				break;
			case R.id.barToolResources:
				i = new Intent(Activity_Main.this, Setup_Resources.class);
				startActivity(i);
				break;
			case R.id.barToolIPs:
				i = new Intent(Activity_Main.this, Setup_IPs.class);		
				startActivity(i);
				break;		
			case R.id.barToolSetup:
				startActivity(new Intent(Activity_Main.this, Activity_Preference.class));
				break;
			case R.id.barToolLog:
				i = new Intent(Activity_Main.this, Activity_Log.class);		
				startActivity(i);
				break;
			case R.id.btnStartStop:
				// bRun is the target state: start when the service is not running, and stop when
				// it is.
				int nRunStatus = IsServiceRunning() ? 1 : 0;
				i = new Intent(Activity_Main.this, HTTPService.class);
				boolean bRun = nRunStatus != 1;
				// Reset so a stop shows status 0 at once; a start switches it to 2 just below.
				nRunStatus = 0;
				Context context = getBaseContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				boolean bPreRun = settings.getBoolean("prefStart", false);
				// Writes when starting, or when stopping while "prefStart" is still true. Example:
				// stopped service with prefStart false gives bRun true, so prefStart becomes true
				// and prefServerHost is cleared. That keeps an old host out of the links and makes
				// setInfoText fall back to local addresses.
				if ((bPreRun != bRun) || bRun) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("prefStart", bRun);
					if (bRun) {	
						editor.putString("prefServerHost", "");
					}
					editor.commit();
				}
				if (!bRun) {
					stopService(i);
				} else {
					nRunStatus = 2; // starting
					// From Android 8.0 on, a service started in the background must be started as
					// a foreground service.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
						startForegroundService(i);
					}else {
						startService(i);
					}
					// backup the settings
					context = getBaseContext();
					// Runs after commit, so the backup request sees the saved preferences.
					BackupManager bm = new BackupManager(context);
					bm.dataChanged();
				}

				// The button keeps the starting state until a status broadcast reports the real
				// one.
				setButtonText(nRunStatus);
				setInfoText(nRunStatus,null);
				
				break;			
			case R.id.btnShare:
				// Shares the access links as shown, taking the text from txtLink, which
				// setInfoText filled.
				TextView txtLink = (TextView) findViewById(R.id.txtLink);
				CharSequence shareBody = txtLink.getText();
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/html");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(shareIntent, getString(R.string.strShare)));
				break;
			default:
				break;
			}
		}
	}; 

    /**
     * The null check skips ids the current layout does not contain.
     */
    void SetOnButtonClicked(int nResID) {
        Button btn = (Button) findViewById(nResID);
        if (btn != null) 
           btn.setOnClickListener(OnButtonClicked);
    }
    private void setButtonText(int nRunStatus)
    {
    	// 0 maps to the start caption, 1 to the stop caption, and any other value to the starting
    	// caption; only status 1 gets the light blue text and the power_on icon.
    	String szStartStop = (nRunStatus == 0) ? 
   			 getString(R.string.start_caption): (nRunStatus == 1 ? 
   					 getString(R.string.stop_caption): getString(R.string.starting_caption));
            Button btnStart = ((Button) findViewById(R.id.btnStartStop));
            btnStart.setText(szStartStop);
            btnStart.
            	setTextColor(getResources().getColor(nRunStatus == 1 ? R.color.light_blue:R.color.white));
           	Drawable icon = getResources().getDrawable(nRunStatus == 1 ? R.drawable.power_on : R.drawable.power_off);
           	if (icon != null) {
           		btnStart.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
           	}

    }
    
    /**
     * Builds the HTML status line and the link block for a status code. Status 0 gives the stopped
     * text with an optional red error, 1 gives access links, and any other value gives the
     * starting text with no links.
     */
    private void setInfoText(int nRunStatus, String szErrMsg)
	{
    	String szLink = "";
    	String szLog;
    	ImageButton btnShare = ((ImageButton) findViewById(R.id.btnShare));
		LinearLayout layOutLink = ((LinearLayout) findViewById(R.id.layOutLink));
		
    	if (nRunStatus == 0)
		{
			szLog = getString(R.string.service_stopped);
			if (szErrMsg != null) {
				// Example: an error "Port in use" gives the stopped text followed by ". (Port in
				// use)" wrapped in a red font tag.
				szLog += ". <font color=\"#ff5555\">(";
				szLog += szErrMsg;
				szLog += ")</font>";
			}
			szLink= "";
			layOutLink.setVisibility(View.INVISIBLE);
			btnShare.setVisibility(View.INVISIBLE);
		}
		else if (nRunStatus == 1)
		{
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String szHost =	settings.getString("prefServerHost","");
            String szHttpPrefix="http://";
            // With "prefSSLEnable" set, every link uses https instead of http.
            if (settings.getBoolean("prefSSLEnable",false) == true)
            	szHttpPrefix="https://";
            // if settings have server host and port
            if (!szHost.isEmpty() &&
            		!szHost.startsWith(":")  &&
            		!szHost.startsWith("null:") &&
            		!szHost.startsWith("0.0.0.0:") &&
            		!szHost.startsWith("0.0.0.0/") &&
            		!szHost.startsWith("127.0.0.1")) {
           		szLog = 	getString(R.string.service_running_access);

           		szHost = szHttpPrefix + szHost;
				szLink = "<a href=\"" +szHost + "\">" 	+ szHost + "</a>";
				
			} else {	        // display access urls for the local addresses
				// Get the IP address if no host specified
				String szPort;
				int nIndex = szHost.lastIndexOf(':');
				if (nIndex != -1) {
					szPort = szHost.substring(nIndex + 1);
				} else {
					szPort = settings.getString("prefServerPort", "8080");
				}
				String szIPByName = settings.getString("prefServerIP", "");
				{
					WifiUtility.IPVER bv6 = WifiUtility.IPVER.IP_BOTH;
					List<String> addrList;
					// "any", "any(ipv4)" or an empty setting lists the IPv4 addresses; other
					// values are looked up as a named address first.
					if (szIPByName.equals("any") || szIPByName.equals("any(ipv4)") || szIPByName.isEmpty()) {
						bv6 = (szIPByName.indexOf("(ipv4)") == -1) ? WifiUtility.IPVER.IP_BOTH : WifiUtility.IPVER.IP_V4;
						addrList = WifiUtility.getLocalIpAddress(WifiUtility.IPVER.IP_V4);
					} else {
						String szIP = WifiUtility.getLocalIpAddressByName(szIPByName,this);
						// When the name does not resolve, the list falls back to IPv4 only if the
						// name contains "(ipv4)", and to both versions otherwise.
						if (szIP == null) {
							bv6 = (szIPByName.indexOf("(ipv4)") == -1) ? WifiUtility.IPVER.IP_BOTH : WifiUtility.IPVER.IP_V4;
							addrList = WifiUtility.getLocalIpAddress(bv6);
						} else
						{
							addrList = new ArrayList<String>();
							addrList.add(szIP);
						}
					}
					String szHttp=szHttpPrefix;
					// Two passes put IPv4 links (no colon) before IPv6 links, and j counts the
					// links written so far so "<br/>" goes only between entries.
					if (addrList.size() != 0) {
						int j = 0;
						int nSize = addrList.size();
						for (int i = 0; i < nSize; i++) {
							String addres = addrList.get(i);
							if (addres.indexOf(':') == -1) {
								szHost = szHttp + addres + ":" + szPort;
								if(j > 0)
                                    szLink += "<br/>";
								szLink = szLink + "<a href=\"" +szHost + "\">" + szHost
										+ "</a>";
								j++;
							}
						}
						for (int i = 0; i < nSize; i++) {
                            String addres = addrList.get(i);
							if (addres.indexOf(':') != -1) {
								int nI=addres.indexOf('%');
								if (nI != -1)
									addres = "[" + addres.substring(0, nI) + "]";
								else
									addres = "[" + addres + "]";
	 							szHost = szHttp + addres + ":" + szPort;
								if(j > 0)
                                     szLink += "<br/>";

                                    szLink = szLink + "<a href=\"" + szHost + "\">" +
											szHost + "</a>";
									j++;
							}
						}
					} else
						szLink = getString(R.string.service_no_network);
					szLog = getString(R.string.service_running_access);
				}
			}
		}
		else
		{ 
			szLog = getString(R.string.service_starting);
			szLink = "";
		}
		((TextView) findViewById(R.id.txtLog)).setText(Html.fromHtml(szLog));

    	TextView txtLink = (TextView) findViewById(R.id.txtLink);
    	// An empty link hides the link text, the share button and its layout, so status 0 and the
    	// starting state show only the status line.
    	if (szLink.length() == 0) {   			
    		txtLink.setVisibility(View.INVISIBLE);
			btnShare.setVisibility(View.INVISIBLE);
			layOutLink.setVisibility(View.INVISIBLE);
    	} else {	
    		Spanned s	= Html.fromHtml(szLink);
    		txtLink.setVisibility(View.VISIBLE);
			btnShare.setVisibility(View.VISIBLE);
			layOutLink.setVisibility(View.VISIBLE);
			
    		txtLink.setText(s);

    		// Without LinkMovementMethod the anchors render but do not respond to taps.
    		txtLink.setMovementMethod(LinkMovementMethod.getInstance());	        		
    	}
	}
    /**
     * Polls "prefServerHost" on a worker thread up to 15 times at 250 ms (about 3.75 s). A host
     * that appears means running; otherwise the running-services check decides. The result goes
     * through mHandler because views may only be changed on the main thread.
     */
    private void StartRefreshRunStatus() {
    	Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
				Context context = getBaseContext();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            	String szServerHost = settings.getString("prefServerHost", "");
				int nRunStatus = 0;
        		int nLoops = 0;
            	// Wait for the service to publish its server host.
            	// If none appears, fall back to checking whether the service runs.
            	while (szServerHost.isEmpty() && nLoops < 15)  {
            		try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}
            		szServerHost = 
        					settings.getString("prefServerHost", "");
                	nLoops++;
            	}
            	if (szServerHost.isEmpty())
            		nRunStatus = IsServiceRunning() ? 1 : 0;
            	else 
            		nRunStatus = 1;
            	// An empty message has a null obj, so no error text is shown.
            	mHandler.sendEmptyMessage(nRunStatus);
            }
          });
        thr.start();
    }
    
	// Rating dialog
    DialogInterface.OnClickListener OnRatingDialogButtonClicked = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // The stored answer is read by onCreate: -1 stops the prompt for good, while 0 and 1
            // let it return a week after prefRateT.
            int answer = 0; // remind later

        	if (which == DialogInterface.BUTTON_POSITIVE) {
                answer = 1;
                
                // user wants to rate the app so bring him to Play Store
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=com.zq.webdav.app_free"));

                // If no app handles the market URI, a toast is shown instead of crashing.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(),
                            "Unable to start the intent.", Toast.LENGTH_SHORT)
                            .show();
                }

            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            	answer = -1; // Never ask
            }

            SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // save user's answer
            SharedPreferences.Editor editor = setting.edit();
            editor.putInt("prefRateA", answer);
            // The time is saved for every button, so the one-week wait in onCreate counts from the
            // latest answer.
            editor.putLong("prefRateT", new Date().getTime());
            editor.commit();

        }
    };
    
    /**
     * All buttons share OnRatingDialogButtonClicked, which tells them apart by the which value;
     * the automatic prompt adds the never-ask button, and the menu does not.
     */
    private void displayRatingDialog(boolean isFromMenu) {
    	AlertDialog.Builder  ab = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		ab.setIcon(R.drawable.bestdav);
		ab.setTitle(R.string.app_title);
		ab.setMessage(R.string.dlg_rate_message);	
		ab.setPositiveButton(R.string.dlg_rate_btn_rate, OnRatingDialogButtonClicked);
		ab.setNeutralButton(R.string.dlg_rate_btn_remind, OnRatingDialogButtonClicked);
		if (!isFromMenu)
			ab.setNegativeButton(R.string.dlg_rate_btn_no, OnRatingDialogButtonClicked);
		ab.show();
    }
    
    // Buy dialog
    DialogInterface.OnClickListener OnBuyDialogButtonClicked = new DialogInterface.OnClickListener() {
        // The positive button opens the pro app's store page; the negative one only records the
        // postponement time in "prefBuyT".
        public void onClick(DialogInterface dialog, int which) {
        	if (which == DialogInterface.BUTTON_POSITIVE) {
                
                // user wants to buy the pro version so bring him to Play Store
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=com.zq.webdav.app_pro"));

                startActivity(intent);

            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // save the time of the postponement
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("prefBuyT", new Date().getTime());
                editor.commit();
            }

        }
    };
    
    private void displayBuyDialog() {
    	AlertDialog.Builder  ab = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		ab.setIcon(R.drawable.bestdav);
		ab.setTitle(R.string.app_title);
		// MAX_REQUEST_FREE is put into the format placeholder of the buy message resource.
		String s = String.format(getString(R.string.dlg_buy_message),
				 MyConstants.MAX_REQUEST_FREE);
		ab.setMessage(s);	
		ab.setPositiveButton(R.string.dlg_buy_btn_buy, OnBuyDialogButtonClicked);
		ab.setNegativeButton(R.string.dlg_buy_btn_remind, OnBuyDialogButtonClicked);
		ab.show();
    }
    /**
     * Shows the text as a short toast over the current screen.
     */
    private void ShowStatus(String s){
        Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
        toast.show();
    }

}
