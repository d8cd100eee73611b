package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the PDF renderer's reader screen: it opens on the document the intent's data names
 * and shows which one, without rendering it.
 */
public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView document = new TextView(this);
		document.setText(String.valueOf(getIntent().getData()));
		setContentView(document);
	}
}
