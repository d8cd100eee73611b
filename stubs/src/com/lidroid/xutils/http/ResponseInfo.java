package com.lidroid.xutils.http;

/**
 * Stand-in for the xUtils library's response: it holds the result of a request.
 */
public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
