/*
 * Buffers timestamped log lines in memory and appends them to one file per calendar day under a
 * folder. The buffer is written out when it grows past a size, when a number of minutes has
 * passed, when the day changes, on Init, and on finalization. LogContent is the entry point: it
 * stamps the message, appends it through LogString and decides whether to call SaveCacheToFile.
 * SaveCacheToFile resolves the path through GetLogFileName and InitFile on first use.
 * ClearOldLogFiles runs at a day change and deletes files whose name date is older than the keep
 * period.
 */
package com.zq.webdav.app;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MsgLogger {
	/** logger on/off switch */
	boolean m_bDoLog = true;

	/**
	 * Init replaces these when given non-zero values, then raises keep days below 2 to 2 and a
	 * period below 5 to 5.
	 */
	int m_iMaxSaveDays = 7;//default 7 days
	int m_iSavePeriod = 15;//default 15 minutes
	int m_iCacheSize = 2*1024;//default 2K

	/**
	 * Prefix written at the start of every line; SimpleDateFormat keeps internal state, so it is
	 * used from the synchronized LogContent only.
	 */
	SimpleDateFormat m_dtFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US);
	String m_strFolder = null;
	String m_strFileName = null;

	StringBuilder m_strCache;//cache for log
	/**
	 * Starts at construction time, so the first period check measures from creation.
	 */
	long m_lTimeLast;//last time when logs are saved to file.
	/**
	 * Day of month of the last successful save; 0 until a save happens. LogContent compares it
	 * with today to detect a day change.
	 */
	int m_iDay;//day of month
	/**
	 * Time of the first line in the buffer; SaveCacheToFile names the file by its date.
	 */
	long m_lTimeCache;

	public MsgLogger(){
		Date date = new Date();
		m_strCache = null;
		m_lTimeLast = date.getTime();
		m_iDay = 0;
	}

	/**
	 * Writes any buffered lines when the object is collected; the finally block runs it even if
	 * super.finalize throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try{
			super.finalize();
		}finally{
			destruction();
		}
	}

	private void destruction(){
		SaveCacheToFile();
	}

	/**
	 * This function turns on/off logger.<br>
	 * @param bDo
	 */
	public void LogStart(boolean bDo){
		m_bDoLog = bDo;
	}

	/**
	 * This function initializes Logger.<br>
	 * @param strFolder:
	 * @param strFileName: name prefix of file, not full path. file will be <folder>/<fileName>yyyyMMdd.log
	 * @param iMaxSaveDays: max log save days. default is 7 days if set as 0.
	 * @param iSavePeriod: min save period. default is 15 minutes if set as 0.
	 * @param iCacheSize: cache size that triggers saving. default is 2K if set as 0.
	 */
	public synchronized void Init(String strFolder, String strFileName, int iMaxSaveDays, int iSavePeriod, int iCacheSize){
		//first write all logs
		if(m_strCache != null)SaveCacheToFile();

		// The cache was flushed just before, so lines already buffered go to the old location
		// before the folder or prefix changes.
		InitFile(strFolder, strFileName);
		// Zero means keep the current value; e.g. Init(null, null, 0, 0, 0) leaves 7 days, 15
		// minutes and 2048 characters.
		if(iMaxSaveDays != 0)m_iMaxSaveDays = iMaxSaveDays;
		if(iSavePeriod != 0)m_iSavePeriod = iSavePeriod;
		if(iCacheSize != 0)m_iCacheSize = iCacheSize;

		// Clamping comes after defaults are applied, e.g. keep days 1 becomes 2 and a period of 3
		// becomes 5.
		if(m_iMaxSaveDays <= 1)m_iMaxSaveDays = 2;
		if(m_iSavePeriod < 5)m_iSavePeriod = 5;
	}

	private void InitFile(String strFolder, String strFileName){
		// Flushes to the previous folder before switching; skipped when no folder is set yet,
		// since SaveCacheToFile would call InitFile itself.
		if(m_strCache != null && m_strFolder != null)SaveCacheToFile();

		if(strFolder == null || strFolder.isEmpty()){//by default, store log to <external storage>/weblog/
			m_strFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
			// A trailing slash is kept so the prefix and date can be appended directly to form a
			// file path.
			if(!m_strFolder.endsWith("/"))m_strFolder += '/';
			m_strFolder += "weblog/";
		}else{
			m_strFolder = strFolder;
			if(!m_strFolder.endsWith("/"))m_strFolder += '/';
		}
		File folder = new File(m_strFolder);
		// Creates the folder together with any missing parents.
		if(!folder.exists())folder.mkdirs();

		// The prefix always ends with '-', e.g. "app" becomes "app-", giving files named
		// app-yyyyMMdd.log.
		if(strFileName == null || strFileName.isEmpty()){
			m_strFileName = "web-log-";
		}else{
			m_strFileName = strFileName;
			if(!strFileName.endsWith("-"))m_strFileName += '-';
		}
	}

	/**
	 * This function adds log string to log-file. New line '\n' will be appended when lacking in strMsg<br>
	 * @param strMsg: message to log.
	 * @return true if success, false otherwise.
	 */
	public synchronized boolean LogContent(String strMsg){
		// When logging is off, nothing is buffered and false is returned.
		if(!m_bDoLog)return false;

		boolean bReturn = true;

		Calendar calendar = Calendar.getInstance();
		long time = calendar.getTime().getTime();
		// Acted on only when text is buffered. SaveCacheToFile names the file by the date of the
		// first buffered line, so lines buffered before midnight land in their own day's file.
		if(calendar.get(Calendar.DAY_OF_MONTH) != m_iDay && m_strCache != null){
			//check old log files and clear them if necessary
			ClearOldLogFiles();
			SaveCacheToFile();//save log when day changed.
			m_lTimeLast = time;
		}

		//first, write time stamp
		if(m_strCache == null)m_lTimeCache = time;
		LogString(m_dtFormat.format(calendar.getTime()));
		LogString(" ");
		LogString(strMsg);
		if(!strMsg.endsWith("\n"))LogString("\n");

		if(m_strCache != null){
			// Flushes when the buffer exceeds m_iCacheSize characters or more than m_iSavePeriod
			// whole minutes have passed. With 15, a line after 16 minutes flushes (16 > 15), but
			// one after 15m59s does not, because integer division gives 15.
			if(m_strCache.length() > m_iCacheSize || ((time - m_lTimeLast)/(60*1000L)) > m_iSavePeriod){
				SaveCacheToFile();
				m_lTimeLast = time;
			}
		}

		return bReturn;
	}
	/**
	 * Formats with String.format in the default locale; a format mismatch throws before anything
	 * is buffered.
	 */
	public boolean LogContentEx(String strMsg, Object ... args){
		return LogContent(String.format(strMsg, args));
	}
	/**
	 * Creates the buffer lazily; SaveCacheToFile sets it back to null after a successful write.
	 */
	private synchronized void LogString(String strMsg){
		if(m_strCache == null){
			m_strCache = new StringBuilder();
		}

		m_strCache.append(strMsg);
	}

	/**
	 * This function returns current log file name with full path.<br>
	 * @return
	 */
	public String GetLogFileName(){
		// Returns the folder plus prefix with no date or extension; SaveCacheToFile appends
		// yyyyMMdd.log.
		if(m_strFolder == null)InitFile(null, null);
		return m_strFolder + m_strFileName;
	}

	/**
	 * save current log cached in memory to file<br>
	 */
	public boolean SaveCacheToFile(){
		boolean bReturn = true;
		//save cache content to file
		if(m_strCache == null || m_strCache.length() == 0)return true;
		if(m_strFolder == null){
			InitFile(null, null);
			if(m_strFolder == null)return false;
		}

		try{
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			String strTime = dtFormat.format(new Date(m_lTimeCache));
			int iDay = calendar.get(Calendar.DAY_OF_MONTH);

			//each log file saves log for One Day!!!
			String strFileName = GetLogFileName() + strTime + ".log";

			// Opens in append mode so repeated flushes on the same day accumulate; getBytes uses
			// the platform default charset.
			try(FileOutputStream fos = new FileOutputStream(strFileName, true)){
				fos.write(m_strCache.toString().getBytes());
			}

			// The buffer is dropped only after a successful write. On IOException it stays and is
			// retried at a later flush, and m_iDay is unchanged.
			m_strCache = null;//clear for next cache.
			m_iDay = iDay;
		}catch(IOException e){
			bReturn = false;
		}

		return bReturn;
	}

	/**
	 * Deletes files whose name date, taken at midnight, lies more than m_iMaxSaveDays×24h before
	 * now. With 7 days at 10:00, a file dated 7 days ago is 7d10h old and is deleted, while one
	 * dated 6 days ago (6d10h) is kept.
	 */
	private void ClearOldLogFiles(){
		//find all log files and delete old ones in folder
		if(m_strFolder == null)return;

		Date dtNow = new Date();
		Calendar calendar = Calendar.getInstance();
		int iNameLen = m_strFileName.length();
		File[] logs = new File(m_strFolder).listFiles();
		String strName;
		if(logs != null){
			for(File file : logs){
				strName = file.getName();//strName should in format as: fileName(iNameLen) + yyyyMMdd(8) + ".log"
				// Accepts only names of exactly prefix + 8 date digits + ".log" (12 extra
				// characters) that start with the current prefix.
				if(strName.length() != iNameLen + 12 || !strName.startsWith(m_strFileName, 0) || !strName.endsWith(".log"))continue;

				// The month is reduced by one because Calendar months are zero-based.
				calendar.set(Integer.parseInt(strName.substring(iNameLen, iNameLen+4)),
						Integer.parseInt(strName.substring(iNameLen+4, iNameLen+6))-1,
						Integer.parseInt(strName.substring(iNameLen+6, iNameLen+8))
						);
				// The calendar still holds the current time of day, so the time fields are zeroed
				// to compare from the file date's midnight.
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);

				long diff = dtNow.getTime() - calendar.getTime().getTime();
				if(diff > ((long)m_iMaxSaveDays)*24*3600*1000)file.delete();
			}
		}
	}
}
