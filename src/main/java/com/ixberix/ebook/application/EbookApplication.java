/*
 * Keeps a static handle to the running application and a list of the activities that register
 * themselves, so exit can finish all of them at once.
 */
package com.ixberix.ebook.application;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用程序：记录打开的界面，退出时全部关闭
 */
public class EbookApplication extends Application {

	private static EbookApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static EbookApplication getInstance() {
		// Null until onCreate has run.
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭所有界面
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Cleared so a later exit does not finish the same activities again.
		activityList.clear();
	}
}
