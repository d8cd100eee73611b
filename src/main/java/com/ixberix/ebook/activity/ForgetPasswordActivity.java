/*
 * Takes a phone number, checks it locally, then asks the server to send a verification code and
 * moves on to the verification screen. The next button trims the input and rejects an empty or
 * malformed number with a toast before any request is made. sendAuthCode shows the waiting dialog,
 * calls Webservice.SendMsg in the task's background step, and reads the reply's "ret" field in
 * onPostExecute. On success the verification screen receives "reset", the server's "key" value and
 * the number, and this screen finishes.
 */
package com.ixberix.ebook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import com.artifex.mupdfdemo.AsyncTask;
import com.ixberix.ebook.R;
import com.ixberix.ebook.application.EbookApplication;
import com.ixberix.ebook.util.TextUtil;
import com.ixberix.ebook.view.MyToast;
import com.ixberix.ebook.view.MyWatingDialog;
import com.ixberix.ebook.ws.Webservice;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码：输入手机号，发送验证码后进入验证界面
 */
public class ForgetPasswordActivity extends Activity {

	private EditText et_phone;
	private MyToast toast;
	private MyWatingDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_password);
		EbookApplication.getInstance().addActivity(this);
		toast = new MyToast(this);
		pd = new MyWatingDialog(this);
		et_phone = (EditText) findViewById(R.id.forgerPhoneNumberEidtText);
		// Shows the clear icon only while the field has text; clicking the icon empties the field,
		// which runs this watcher again and hides the icon.
		et_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				findViewById(R.id.image_clear).setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		findViewById(R.id.image_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				et_phone.setText("");
			}
		});
		findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.nextBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because the input is trimmed first, a field holding only spaces is reported as
				// unfilled rather than as a bad number.
				String tel = et_phone.getText().toString().trim();
				if (tel.length() == 0) {
					toast.show(getString(R.string.prompt_info_unfilled));
				} else if (!TextUtil.isCellphone(tel)) {
					toast.show(getString(R.string.prompt_phone_error));
				} else {
					sendAuthCode(tel);
				}
			}
		});
	}

	/**
	 * Reports pause and resume to the analytics agent, so each visible period is counted.
	 */
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The dialog may still be showing if the screen closes while the request runs; dismissing
		// it here keeps it from outliving its window.
		if (pd.isShowing())
			pd.dismiss();
		super.onDestroy();
	}

	private void sendAuthCode(final String tel) {
		pd.show();
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				return Webservice.SendMsg(tel);
			}

			protected void onPostExecute(final String result) {
				// A null result from SendMsg gets the same network-error toast as an unknown code.
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						// "100" opens MsgVerificationActivity; "1011" and "101" each have their
						// own message; any other code falls back to the network-error text.
						if (ret.equals("100")) {
							Intent intent = new Intent(ForgetPasswordActivity.this, MsgVerificationActivity.class);
							intent.putExtra("function", "reset");
							intent.putExtra("authkey", jsonObject.getString("key"));
							intent.putExtra("tel", tel);
							startActivity(intent);
							finish();
						} else if (ret.equals("1011")) {
							toast.show(getString(R.string.tel_uncorrect));
						} else if (ret.equals("101")) {
							toast.show(getString(R.string.error_msg_tomuch));
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (JSONException e) {
						// A reply that is not JSON, or that lacks "ret" or "key", is only logged
						// and no toast appears; execution continues below, so the dialog still
						// closes.
						Log.d("sendAuthCode", e.toString());
					}
				} else {
					toast.show(getString(R.string.no_net_exception));
				}
				// Runs after whichever branch handled the reply, so the waiting dialog closes once
				// the reply is processed.
				pd.dismiss();
			}
		}.execute((Void) null);
	}
}
