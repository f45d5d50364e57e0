/*
 * Screen that shows one day's log file as scrollable text. The day starts as today and can be
 * changed through a date picker limited to the last "prefLogDays" days. The chosen day is kept in
 * strDate as yyyyMMdd digits, so the refresh button reloads the same file.
 */
package com.zq.webdav.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zq.webdav.app_free.MyApp;
import com.zq.webdav.app_free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Activity_Log extends Activity {
	final Activity_Log m_This = this;
	/**
	 * Shared by onCreate, the date listener and the refresh button so all three refer to the same
	 * log day.
	 */
	String strDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_log);
		
		Button btn = (Button) findViewById(R.id.btnSelectDate);
		
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		btn.setText(formatter.format(cal.getTime()));
		
		btn.setOnClickListener(btnClick);
		
		ImageButton btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(btnClick);
		
		// Calendar months start at 0, so month+1 gives the calendar month, and %02d turns index 0
		// into "01".
		strDate = String.format("%04d%02d%02d", year, month+1, day);
		setLog(strDate);		
	}
	
	private void setLog(String strDate) {
		TextView txtlog = (TextView) findViewById(R.id.txtLog);
		if(null == txtlog)
			return;
		
		// The path is the logger's GetLogFileName() value followed by the date digits and ".log",
		// and the parameter is reused to hold the path and then the file text.
		strDate = ((MyApp)getApplication()).GetMsgLogger().GetLogFileName()+strDate+".log";
		File file = new File(strDate);
		if(!file.exists())
		{
			txtlog.setText(R.string.strNoLogData);
			return;
		}
		
		try{
			strDate = getStringFromFile(file);
			txtlog.setMovementMethod(new ScrollingMovementMethod());
			txtlog.setText(strDate);
		}catch(Exception e){
			// Read errors are shown in the log view as their message instead of being thrown.
			txtlog.setText(e.getLocalizedMessage());
		}
	}
	
	private DatePickerDialog.OnDateSetListener datePickerListener = 
			new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year,
						int month, int day){
					// The picker's month is 0-based like Calendar, so it is raised by one before
					// the label and the file name use it.
					month++;
					String strSelect = ""+year+"/"+month+"/"+day;
					Button btn = (Button) m_This.findViewById(R.id.btnSelectDate);
					btn.setText(strSelect);
					strDate = String.format("%04d%02d%02d", year, month, day);
					setLog(strDate);
				}
	 };
	 
	private View.OnClickListener btnClick = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()){
					case R.id.btnSelectDate: {
						Calendar cal = Calendar.getInstance();
						int year = cal.get(Calendar.YEAR);
						int month = cal.get(Calendar.MONTH);
						int day = cal.get(Calendar.DAY_OF_MONTH);
				
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						String strLogKeepDays = prefs.getString("prefLogDays", "7");
						// The preference is stored as a string and must hold a decimal integer,
						// otherwise parseInt throws NumberFormatException.
						int nKeepDays = Integer.parseInt(strLogKeepDays);
						
						DatePickerDialog dlg = new DatePickerDialog(m_This, 
									datePickerListener, year, month, day);
						
						android.widget.DatePicker dp = dlg.getDatePicker();
						if( null != dp ) {
							dp.setCalendarViewShown(false);
							Date dtMin = cal.getTime();
							// The 24L and 3600L literals make the product a long, because in int
							// arithmetic it would overflow beyond about 24 days; with the default
							// of 7 the minimum lies 604,800,000 ms before now.
							dp.setMinDate( dtMin.getTime()-nKeepDays*24L*3600L*1000L);
							Date dtMax = cal.getTime();
							dp.setMaxDate( dtMax.getTime() );
							
							dp.updateDate(year, month, day);
						}
						
						dlg.show();
					}
					break;
					case R.id.btnRefresh:
						setLog(strDate);
					break;
				}
			}
     };
     
     public static String convertStreamToString(InputStream is) throws Exception {
    		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    		StringBuilder sb = new StringBuilder();
    		String line = null;
    		// readLine drops line terminators and each line is written back with "\n", so CRLF
    		// text comes out with LF and a last line without a newline gains one; the bytes are
    		// decoded with the platform default charset.
    		while ((line = reader.readLine()) != null) {
    			sb.append(line).append("\n");
    		}
    		reader.close();
    		return sb.toString();
    	}
     
    public static String getStringFromFile (File pathname) throws Exception {
		FileInputStream fin = new FileInputStream(pathname);
	    String ret = convertStreamToString(fin);
	    fin.close();        
	    return ret;
    }
}
