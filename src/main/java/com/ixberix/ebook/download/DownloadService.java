/*
 * Hands out one lazily created DownloadManager shared by all callers; onBind returns null, so the
 * service cannot be bound.
 */
package com.ixberix.ebook.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 下载服务：持有应用唯一的下载管理器
 */
public class DownloadService extends Service {

	private static DownloadManager downloadManager;

	public static synchronized DownloadManager getDownloadManager(Context context) {
		if (downloadManager == null) {
			// Keeps the application context, so the shared manager does not hold on to the calling
			// activity.
			downloadManager = new DownloadManager(context.getApplicationContext());
		}
		return downloadManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
