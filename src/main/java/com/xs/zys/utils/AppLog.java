package com.xs.zys.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class AppLog {

	final static String TAG = "ejoysdk_zys";

	private static String _logPath;

	public static void init(Activity activity) {
		// Must run before p(); until then _logPath is null and p() writes to a file named "null"
		// or fails. getExternalFilesDir may return null, giving the same path.
		_logPath = activity.getExternalFilesDir(null) + "/caysh_javalog.txt";
		AppLog.print("AppLog." + "init", AppLog._logPath);
	}

	// Appends a timestamped line to the log file; returns false for empty input or on failure
	public static boolean p(String log) {
		boolean bResult = false;
		if (0 == log.length())
			return bResult;
		try {
			// "HH" is the 24-hour clock, so morning and evening entries get different stamps.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
			Date curDate = new Date(System.currentTimeMillis());
			String strDate = formatter.format(curDate);
			log = strDate + log + "\n";

			File f = new File(_logPath);
			// Append mode keeps earlier entries; the file is opened and closed for every line.
			FileOutputStream fou = new FileOutputStream(f, true);
			byte[] bytes = log.getBytes();
			fou.write(bytes);
			fou.close();
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}

	public static void print(String tag, String msg) {
		String resultLog = String.format("%s %s", tag, msg);
		System.out.println(resultLog);
	}

	public static void logInfo(String msg){
		Log.i(TAG, msg);
	}

}
