package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's client: it reports nothing.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
