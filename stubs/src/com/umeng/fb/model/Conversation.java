package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the feedback service's conversation: sync hands the unsent user replies to the
 * service's stand-in, the list delivered, where they can be read back.
 */
public class Conversation {

	public static final List<Reply> delivered = new ArrayList<Reply>();

	private final List<Reply> unsent = new ArrayList<Reply>();

	public interface SyncListener {
		void onSendUserReply(List<Reply> replyList);

		void onReceiveDevReply(List<DevReply> replyList);
	}

	public void addUserReply(String content) {
		unsent.add(new Reply(content));
	}

	public void sync(SyncListener listener) {
		List<Reply> sent = new ArrayList<Reply>(unsent);
		unsent.clear();
		delivered.addAll(sent);
		if (listener != null) {
			listener.onSendUserReply(sent);
		}
	}
}
