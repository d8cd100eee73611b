package com.sina.weibo.sdk.exception;

/**
 * Stand-in for the Weibo sign-in SDK's exception.
 */
public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}
}
