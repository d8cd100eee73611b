/*
 * Downloads files with HttpURLConnection on one worker thread and reports progress, success or
 * failure to a RequestCallBack through a main-looper Handler. addNewDownload records the {url,
 * target} pair, then queues a task that runs download and removes the pair when it returns.
 * backupDownloadInfoList saves whatever pairs remain as JSON. DownloadService creates the shared
 * instance through the package-private constructor.
 */
package com.ixberix.ebook.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载管理：按加入顺序逐个下载，回调在主线程执行
 */
public class DownloadManager {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so queued downloads run one after another.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	// 未完成的下载 {url, target}
	private final List<String[]> downloadInfoList = new ArrayList<String[]>();

	DownloadManager(Context context) {
		this.context = context;
	}

	public void addNewDownload(final String url, String fileName, final String target, final boolean autoResume,
			boolean autoRename, final RequestCallBack<File> callback) throws DbException {
		final String[] info = { url, target };
		// Locked because the worker thread removes entries while other threads add entries or back
		// them up.
		synchronized (downloadInfoList) {
			downloadInfoList.add(info);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				download(url, new File(target), autoResume, callback);
				synchronized (downloadInfoList) {
					// download reports errors through the callback instead of throwing, so this
					// removal runs after both success and failure; it matches this exact array.
					downloadInfoList.remove(info);
				}
			}
		});
	}

	private void download(String url, final File target, boolean autoResume, final RequestCallBack<File> callback) {
		HttpURLConnection conn = null;
		try {
			target.getParentFile().mkdirs();
			// Resuming starts from the current file length: with autoResume set and 1000 bytes on
			// disk, the request asks for "bytes=1000-".
			long done = autoResume && target.exists() ? target.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (done > 0) {
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			if (code >= 400) {
				throw new HttpException(code + " " + conn.getResponseMessage());
			}
			// If the server ignores the range and replies with anything other than 206, counting
			// restarts and the file is overwritten instead of appended.
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				done = 0;
			}
			// Bytes already on disk plus this reply's length: 1000 kept plus a 500-byte partial
			// body gives 1500.
			final long total = done + conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream os = new FileOutputStream(target, done > 0);
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
				done += len;
				// A per-chunk copy, because done keeps changing while the posted runnable waits
				// for the main thread.
				final long current = done;
				handler.post(new Runnable() {
					public void run() {
						callback.onLoading(total, current, false);
					}
				});
			}
			os.close();
			is.close();
			handler.post(new Runnable() {
				public void run() {
					callback.onSuccess(new ResponseInfo<File>(target));
				}
			});
		} catch (final Exception e) {
			// Any failure, including a status of 400 or more, reaches the callback as an
			// HttpException with its message.
			final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e.toString());
			handler.post(new Runnable() {
				public void run() {
					callback.onFailure(error, error.getMessage());
				}
			});
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * 将未完成的下载记录到应用的首选项中
	 */
	public void backupDownloadInfoList() throws DbException {
		JSONArray array = new JSONArray();
		try {
			synchronized (downloadInfoList) {
				for (String[] info : downloadInfoList) {
					array.put(new JSONObject().put("url", info[0]).put("target", info[1]));
				}
			}
		} catch (Exception e) {
			throw new DbException(e.toString());
		}
		// An empty list is stored as "[]"; commit writes synchronously.
		context.getSharedPreferences("ebook", Context.MODE_PRIVATE).edit()
				.putString("download_info", array.toString()).commit();
	}
}
