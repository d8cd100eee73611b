/*
 * Fetches an image over HTTP and decodes it downsampled, close to a requested size. A non-200
 * reply or any exception returns null.
 */
package com.ixberix.ebook.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片
 */
public class BitMapUtil {

	/**
	 * 按大约width*height的大小取得网络图片，失败返回null
	 */
	public static Bitmap getBitmap(String url, int width, int height) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			// The whole body is kept in memory because it is decoded twice, the first time for
			// bounds only.
			byte[] data = WebUtil.readAll(conn.getInputStream());
			conn.disconnect();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// Keeps doubling the sample while halving once more still meets both targets: a
			// 1600x1200 image requested at 300x300 stops at 4 and decodes to 400x300.
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			Log.e("BitMapUtil", "getBitmap: " + e);
			return null;
		}
	}
}
