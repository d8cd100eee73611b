package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

/**
 * Stand-in for the feedback service's client: the user's contact and the default conversation are
 * kept across agents for the life of the process.
 */
public class FeedbackAgent {

	private static UserInfo userInfo;
	private static final Conversation defaultConversation = new Conversation();

	public FeedbackAgent(Context context) {
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo info) {
		userInfo = info;
	}

	public Conversation getDefaultConversation() {
		return defaultConversation;
	}
}
