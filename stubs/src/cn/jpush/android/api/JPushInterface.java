package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the push service's client: it keeps no connection.
 */
public class JPushInterface {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
