/*
 * Shows the agreement text bundled as a raw resource, with a close button that finishes the
 * screen. onCreate reads the whole resource into memory and decodes it as UTF-8.
 */
package com.ixberix.ebook.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.ixberix.ebook.R;
import com.ixberix.ebook.application.EbookApplication;
import com.ixberix.ebook.util.WebUtil;

import java.io.IOException;

/**
 * 用户协议
 */
public class UserAgreementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_useragreement);
		EbookApplication.getInstance().addActivity(this);
		findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		try {
			// readAll closes the resource stream. If reading or decoding fails, the stack trace is
			// printed and the text view keeps its layout content.
			byte[] agreement = WebUtil.readAll(getResources().openRawResource(R.raw.agreement));
			((TextView) findViewById(R.id.text)).setText(new String(agreement, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
