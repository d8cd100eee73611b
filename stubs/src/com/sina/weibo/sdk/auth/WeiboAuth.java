package com.sina.weibo.sdk.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import java.util.UUID;

/**
 * Stand-in for the Weibo sign-in service: a plain dialog asks for the account id in place of the
 * sign-in page; OK completes with a fresh token; Cancel, the back key or a touch outside cancels.
 */
public class WeiboAuth {

	private final Context context;

	/**
	 * Ignores app key, redirect URL and scope, which the SDK sends with its sign-in request.
	 */
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		this.context = context;
	}

	public void anthorize(final WeiboAuthListener listener) {
		final EditText account = new EditText(context);
		new AlertDialog.Builder(context).setTitle("Weibo").setView(account)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Bundle values = new Bundle();
						values.putString("uid", account.getText().toString().trim());
						values.putString("access_token", UUID.randomUUID().toString());
						values.putString("expires_in", "86400");
						listener.onComplete(values);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				}).show();
	}
}
