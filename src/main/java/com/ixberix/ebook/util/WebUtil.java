/*
 * HTTP helpers: a form-encoded POST that returns the reply body as a UTF-8 string, and a reader
 * that drains a stream into a byte array.
 */
package com.ixberix.ebook.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络请求
 */
public class WebUtil {

	/**
	 * 以表单方式提交POST请求，返回内容；失败返回null
	 */
	public static String doPost(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// Keys and values are URL-encoded and joined with "&" in the map's order: {"a":"x
			// y","b":"1"} gives "a=x+y&b=1". A null value is sent as "null".
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			byte[] data = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			// A non-200 reply and an exception both return null, so callers cannot tell them
			// apart. The finally block disconnects on every path.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			Log.e("WebUtil", "doPost: " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static byte[] readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		// The stream is closed here, so callers hand it over and must not read it again.
		is.close();
		return bos.toByteArray();
	}
}
