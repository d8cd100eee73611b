package com.lidroid.xutils.exception;

/**
 * Stand-in for the xUtils library's database exception.
 */
public class DbException extends Exception {

	public DbException(String message) {
		super(message);
	}
}
