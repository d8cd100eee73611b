/*
 * Lets a user set a new password for the phone number passed in the launching intent's "phone"
 * extra. A submit click trims and checks both fields, then forgetPwd shows the waiting dialog and
 * sends the phone and new password through Webservice.ResetPassword. The reply's "ret" field
 * decides the outcome: success stores a strength value in the "ebook" preferences and closes the
 * screen, and anything else shows a toast. Text and focus listeners keep each field's clear icon
 * visible only while that field has focus and holds text.
 */
package com.ixberix.ebook.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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
 * 提交新密码
 */
public class SubmitNewPwdActivity extends Activity {

	private EditText newPwd;
	private EditText confirmPassword;
	private Button submitBtn;
	private SharedPreferences sp;
	/**
	 * Created in initViews, shown by forgetPwd and dismissed in onPostExecute or onDestroy, so
	 * onDestroy relies on initViews having run.
	 */
	private MyWatingDialog pd;
	private MyToast toast;
	/**
	 * Set on each valid-looking submit click; forgetPwd's background step and onPostExecute read
	 * this field rather than the text box, so later edits do not change what is sent or saved.
	 */
	private String pwd;
	private String confirmPwd;
	/**
	 * Null when the launching intent has no "phone" extra.
	 */
	private String phone;
	private Button btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_submit_newpwd);

		EbookApplication.getInstance().addActivity(this);
		// Same "ebook" preferences file that WelcomeActivity writes to; savePwd adds its entry
		// here.
		sp = getSharedPreferences("ebook", MODE_PRIVATE);
		
		phone = getIntent().getStringExtra("phone");
		initViews();
	}
	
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
		if (pd.isShowing()) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back does the same as btn_close: closes only this screen.
		finish();
	}

	private void initViews() {
		toast = new MyToast(this);
		pd = new MyWatingDialog(this);

		btn_back = (Button) findViewById(R.id.btn_close);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		newPwd = (EditText) findViewById(R.id.newPwd);
		confirmPassword = (EditText) findViewById(R.id.confirmPassword);
		submitBtn = (Button) findViewById(R.id.submitBtn);

		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are dropped before any check, so "  abc123  " is validated
				// and sent as "abc123".
				pwd = newPwd.getEditableText().toString().trim();
				confirmPwd = confirmPassword.getEditableText().toString().trim();
				// Checks run in order: empty fields, then length, then match, and only the first
				// failure is shown.
				if (pwd.length() == 0 || confirmPwd.length() == 0) {
					toast.show(getString(R.string.prompt_password_unfilled));
				} else if (pwd.length() > 20 || pwd.length() < 6) {
					toast.show(getString(R.string.prompt_user_passwordlong));
				} else {
					if (!pwd.equals(confirmPwd)) {
						toast.show(getString(R.string.prompt_pwd_inconsistent));
					} else {
						forgetPwd();
					}
				}
			}
		});

		// 监听输入密码的事件
		newPwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the clear icon only while the field holds text.
				if (TextUtils.isEmpty(s)) {
					findViewById(R.id.image_clear).setVisibility(View.INVISIBLE);

				} else {
					findViewById(R.id.image_clear).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// On focus the icon reflects current text, and the confirm field's icon is hidden so that
		// only the focused field shows one.
		newPwd.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {// 失去焦点
					findViewById(R.id.image_clear).setVisibility(View.INVISIBLE);
				} else {
					if (((EditText) v).getText().length() > 0) {
						findViewById(R.id.image_clear).setVisibility(
								View.VISIBLE);
					}
					if (confirmPassword != null) {
						findViewById(R.id.pwd_clear).setVisibility(
								View.INVISIBLE);
					} else {
						findViewById(R.id.image_clear).setVisibility(
								View.INVISIBLE);
					}
				}
			}
		});
		((ImageView) findViewById(R.id.image_clear))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing fires the TextWatcher above, which hides the icon again.
						newPwd.setText("");
					}
				});
		// 监听确认密码框
		confirmPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (TextUtils.isEmpty(s)) {
					findViewById(R.id.pwd_clear).setVisibility(View.INVISIBLE);
				} else {
					findViewById(R.id.pwd_clear).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		confirmPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {// 失去焦点
					findViewById(R.id.pwd_clear).setVisibility(View.INVISIBLE);
				} else {
					if (((EditText) v).getText().length() > 0) {
						findViewById(R.id.pwd_clear).setVisibility(
								View.VISIBLE);
					}
					findViewById(R.id.image_clear).setVisibility(
							View.INVISIBLE);
				}
			}
		});
		
		((ImageView)findViewById(R.id.pwd_clear)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmPassword.setText("");
			}
		});
	}

	/**
	 * 修改密码
	 */
	private void forgetPwd() {
		// The dialog stays up until onPostExecute, whose branches all fall through to the dismiss
		// at its end, including the JSON error path.
		pd.show();
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String result = Webservice.ResetPassword(phone,
						pwd);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// A null reply gets the generic network message.
				if (result!=null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A reply without "ret" throws JSONException and gets the generic message.
						String ret = jsonObject.getString("ret");
						// Only "100" counts as success: the strength value is saved, a toast is
						// shown and the screen closes.
						if (ret.equals("100")) {
							savePwd(pwd);
							toast.show(getString(R.string.change_pwd_success));
							finish();
						} else if (ret.equals("102")) {
							// For "102" the server's "desc" text is shown and the screen stays
							// open; if "desc" is missing the catch shows the generic message.
							toast.show(jsonObject.getString("desc"));
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (JSONException e) {
						// A malformed response shows the generic network message.
						toast.show(getString(R.string.no_net_exception));
						Log.d("forgetPwd", e.toString());
					}
				} else {
					toast.show(getString(R.string.no_net_exception));
				}
				pd.dismiss();
			}

		}.execute((Void) null);
	}

	// 保存密码强度级别
	private void savePwd(String password) {
		// Stores the result of TextUtil.checkPassword, not the password itself; commit writes
		// synchronously before the success toast.
		Editor edit = sp.edit();
		edit.putString("user_pwd_strength",
				TextUtil.checkPassword(password));
		edit.commit();
	}
}
