package com.umeng.fb.model;

/**
 * Stand-in for the feedback service's reply: its text.
 */
public class Reply {

	public final String content;

	public Reply(String content) {
		this.content = content;
	}
}
