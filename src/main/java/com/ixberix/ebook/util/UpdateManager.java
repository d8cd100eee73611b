/*
 * Reads a remote XML file describing an app version, then offers to download the apk and opens the
 * package installer on it. checkUpdateVersion compares the file's version with the installed one;
 * DownloadApkDialog offers any app the file names. Both fetch and parse the file in a task's
 * background step through getVersionInfo and act on the result in onPostExecute. Confirming the
 * dialog calls downloadApk, which queues the file with the shared DownloadManager and drives a
 * progress dialog from its callbacks.
 */
package com.ixberix.ebook.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.artifex.mupdfdemo.AsyncTask;
import com.ixberix.ebook.R;
import com.ixberix.ebook.constant.SettingConstant;
import com.ixberix.ebook.download.DownloadService;
import com.ixberix.ebook.view.MyDialog;
import com.ixberix.ebook.view.MyDialog.OnConfirmClickListener;
import com.ixberix.ebook.view.MyToast;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 版本更新：读取更新文件(&lt;update&gt;&lt;version/&gt;&lt;name/&gt;&lt;url/&gt;&lt;/update&gt;)，下载并安装apk
 */
public class UpdateManager {

	private Context mContext;
	private MyToast toast;

	public UpdateManager(Context context) {
		mContext = context;
		toast = new MyToast(context);
	}

	/**
	 * 检测版本更新
	 * @param byHand 手动检测时，没有新版本也提示
	 */
	public void checkUpdateVersion(final boolean byHand) {
		new AsyncTask<Void, Void, HashMap<String, String>>() {
			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				return getVersionInfo(SettingConstant.UPDATE_URL);
			}

			@Override
			protected void onPostExecute(HashMap<String, String> info) {
				// A failed fetch stays silent for automatic checks and is reported only when the
				// user started the check.
				if (info == null) {
					if (byHand)
						toast.show(mContext.getString(R.string.no_net_exception));
				} else if (Integer.parseInt(info.get("version")) > getVersionCode()) {
					showDownloadDialog(R.string.check_update, info.get("url"));
				} else if (byHand) {
					toast.show(mContext.getString(R.string.latest_version));
				}
			}
		}.execute((Void) null);
	}

	/**
	 * 推荐应用：读取其版本文件，提示下载
	 */
	public void DownloadApkDialog(final String url) {
		new AsyncTask<Void, Void, HashMap<String, String>>() {
			@Override
			protected HashMap<String, String> doInBackground(Void... params) {
				return getVersionInfo(url);
			}

			@Override
			protected void onPostExecute(HashMap<String, String> info) {
				// No version comparison here: any readable file leads to the dialog.
				if (info == null) {
					toast.show(mContext.getString(R.string.no_net_exception));
				} else {
					showDownloadDialog(R.string.download_apk, info.get("url"));
				}
			}
		}.execute((Void) null);
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Falls back to 0, so any positive remote version then counts as newer.
			return 0;
		}
	}

	private HashMap<String, String> getVersionInfo(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			HashMap<String, String> info = new HashMap<String, String>();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Every start tag except the root is stored under its name with its trimmed text,
				// so a repeated tag keeps its last value. A tag with nested elements makes
				// nextText throw, which ends in null through the catch.
				if (event == XmlPullParser.START_TAG && !parser.getName().equals("update")) {
					info.put(parser.getName(), parser.nextText().trim());
				}
			}
			is.close();
			// A file is accepted only if it has both version and url; otherwise callers get the
			// same null as for a network failure.
			return info.containsKey("version") && info.containsKey("url") ? info : null;
		} catch (Exception e) {
			return null;
		}
	}

	private void showDownloadDialog(int title, final String apkUrl) {
		new MyDialog(mContext, R.style.dialog, new OnConfirmClickListener() {
			@Override
			public void confirm() {
				downloadApk(apkUrl);
			}
		}, mContext.getString(R.string.update), mContext.getString(R.string.later), mContext.getString(title), true).show();
	}

	private void downloadApk(final String apkUrl) {
		// The apk is saved to external storage, so that storage must be mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			toast.show(mContext.getString(R.string.error_no_sd));
			return;
		}
		View view = LayoutInflater.from(mContext).inflate(R.layout.update_prgress, null);
		final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb_update_progress);
		final AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(R.string.downloading).setView(view)
				.setCancelable(false).show();
		// The file name is the URL's last path segment: a URL ending in "/books-2.apk" is saved as
		// DOWNLOAD_PATH plus "books-2.apk" under the external storage directory.
		String apk = Environment.getExternalStorageDirectory() + SettingConstant.DOWNLOAD_PATH
				+ apkUrl.substring(apkUrl.lastIndexOf('/') + 1);
		try {
			// With autoResume false, each attempt writes the file from zero instead of appending
			// to an earlier partial apk.
			DownloadService.getDownloadManager(mContext).addNewDownload(apkUrl, apk, apk, false, false,
					new RequestCallBack<File>() {
						@Override
						public void onLoading(long total, long current, boolean isUploading) {
							// Percent of bytes read: 512 of 2048 gives 25. A non-positive total
							// leaves the bar at 0 rather than dividing by zero.
							pb.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
						}

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							dialog.dismiss();
							// 安装
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(responseInfo.result), "application/vnd.android.package-archive");
							// Required when the activity is started from a context that may not be
							// an activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							dialog.dismiss();
							toast.show(mContext.getString(R.string.no_net_exception));
						}
					});
		} catch (DbException e) {
			// The progress dialog was shown before queuing, so it is closed on this path too.
			dialog.dismiss();
			toast.show(mContext.getString(R.string.no_net_exception));
		}
	}
}
