/*
 * Shows a waiting dialog that uses the dialog_waiting layout instead of the ProgressDialog
 * default, with a message, and that the user cannot cancel.
 */
package com.ixberix.ebook.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.ixberix.ebook.R;

public class MyWatingDialog extends ProgressDialog {
	private Context context;
	private String text = "";

	public MyWatingDialog(Context context) {
		super(context);
		this.context = context;
	}

	public MyWatingDialog(Context context, String text) {
		super(context);
		this.context = context;
		this.text = text;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_waiting);
		super.setCancelable(false);
		super.setIndeterminate(false);
		TextView tv = (TextView) findViewById(R.id.mTvTitleDia);
		// The default empty text selects the loading string resource; any other text is shown as
		// given.
		if (text.equals("")) {
			tv.setText(context.getString(R.string.loading));
		} else {
			tv.setText(text);
		}
	}

}
