package com.lidroid.xutils.util;

import android.util.Log;

/**
 * Stand-in for the xUtils library's log helper.
 */
public class LogUtils {

	public static void e(String message, Throwable tr) {
		Log.e("xUtils", message, tr);
	}
}
