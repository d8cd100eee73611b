package com.lidroid.xutils.exception;

/**
 * Stand-in for the xUtils library's HTTP exception.
 */
public class HttpException extends Exception {

	public HttpException(String message) {
		super(message);
	}
}
