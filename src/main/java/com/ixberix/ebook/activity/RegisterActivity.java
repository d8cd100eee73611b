/*
 * Collects a nickname, phone number, password and its confirmation, checks them locally, then runs
 * two server steps before opening MsgVerificationActivity. On the register button the chain is:
 * local checks, then checkTel (Webservice.CheckPhone), then on ret "100" sendAuthCode
 * (Webservice.SendMsg), then on ret "100" start MsgVerificationActivity with function "register",
 * the returned key and the entered values, and finish. Each failing step ends the chain with a
 * toast. Other controls open the user agreement and a dialer prompt.
 */
package com.ixberix.ebook.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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

public class RegisterActivity extends Activity {

	private Button btn_back;
	private EditText et_nickname;
	private EditText et_tel;
	private EditText et_password;
	private EditText et_repassword;
	private Button btn_register;
	private TextView tv_contact;
	private TextView tv_agreement;
	private CheckBox cb_agreement;
	private SharedPreferences sp;
	private MyToast toast;
	private MyWatingDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		EbookApplication.getInstance().addActivity(this);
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
		if (pd.isShowing())
			pd.dismiss();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void initViews() {
		// Only the "hotline" value is read from these preferences here.
		sp = getSharedPreferences("ebook", MODE_PRIVATE);
		toast = new MyToast(RegisterActivity.this);
		pd = new MyWatingDialog(RegisterActivity.this);
		btn_back = (Button) findViewById(R.id.btn_close);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_tel = (EditText) findViewById(R.id.et_tel);
		et_password = (EditText) findViewById(R.id.et_password);
		et_repassword = (EditText) findViewById(R.id.et_repassword);
		btn_register = (Button) findViewById(R.id.btn_register);
		tv_contact = (TextView) findViewById(R.id.tv_contact);
		tv_agreement = (TextView) findViewById(R.id.tv_agreement);
		cb_agreement = (CheckBox) findViewById(R.id.cb_agreement);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// All four inputs are trimmed, so whitespace-only input counts as empty, and the
				// password is checked and sent without leading or trailing spaces.
				String tel = et_tel.getText().toString().trim();
				String nickname = et_nickname.getText().toString().trim();
				String password = et_password.getText().toString().trim();
				String repassword = et_repassword.getText().toString().trim();
				if (tel.length() == 0 || nickname.length() == 0 || password.length() == 0 || repassword.length() == 0) {
					toast.show(getString(R.string.prompt_info_unfilled));
				} else {
					if (!TextUtil.isCellphone(tel)) {
						toast.show(getString(R.string.prompt_phone_error));
					} else {
						// Nickname limits depend on TextUtil.isTextChinese: 2 to 6 characters when
						// it returns true, otherwise 4 to 12; e.g. "abc" (3) is rejected and
						// "abcd" is accepted.
						if (TextUtil.isTextChinese(nickname)) {
							if (nickname.length() > 6 || nickname.length() < 2) {
								toast.show(getString(R.string.prompt_user_nicknamelong));
								return;
							}
						} else if (nickname.length() > 12 || nickname.length() < 4) {
							toast.show(getString(R.string.prompt_user_nicknamelong));
							return;
						}
						// Password must be 6 to 20 characters after trimming.
						if (password.length() > 20 || password.length() < 6) {
							toast.show(getString(R.string.prompt_user_passwordlong));
						} else {
							// Any entry of TextUtil.ILLEGALCHAR found in the nickname rejects it;
							// the password is not checked against this list.
							for (String s : TextUtil.ILLEGALCHAR) {
								if (nickname.contains(s)) {
									toast.show(getString(R.string.prompt_illegal_char));
									return;
								}
							}
							// The mismatch is reported only after the length and character checks
							// pass; the agreement checkbox is checked last.
							if (password.equals(repassword)) {// 判断两次密码是否一致
								if (cb_agreement.isChecked()) {
									checkTel(tel, nickname, password);
								} else {
									toast.show(getString(R.string.prompt_check_agreement));
								}
							} else {
								toast.show(getString(R.string.prompt_pwd_inconsistent));
							}
						}
					}
				}
			}
		});
		tv_contact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialDialog();
			}
		});
		tv_agreement.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this, UserAgreementActivity.class);
				startActivity(intent);
			}
		});
	}

	// 验证手机号码是否存在，是否可用
	private void checkTel(final String tel, final String nickname, final String password) {
		pd.show();
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				String result = Webservice.CheckPhone(tel);
				return result;
			}

			protected void onPostExecute(final String result) {
				// Dismissed before branching; sendAuthCode does not show the dialog again.
				pd.dismiss();
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						// "100" moves on to sending the SMS; "101" shows the already-registered
						// message; anything else shows the generic network message.
						if (ret.equals("100")) {
							sendAuthCode(tel, nickname, password);
						} else if (ret.equals("101")) {
							toast.show(getString(R.string.register_already));
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (JSONException e) {
						Log.d("sendAuthCode", e.toString());
					}
				} else {
					toast.show(getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}

	private void sendAuthCode(final String tel, final String nickname, final String password) {
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				String result = Webservice.SendMsg(tel);
				return result;
			}

			protected void onPostExecute(final String result) {
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						if (ret.equals("100")) {
							// This key goes to MsgVerificationActivity as authkey and is sent to
							// the server together with the typed code.
							String authkey = jsonObject.getString("key");
							Intent intent = new Intent(RegisterActivity.this, MsgVerificationActivity.class);
							intent.putExtra("function", "register");
							intent.putExtra("authkey", authkey);
							intent.putExtra("tel", tel);
							intent.putExtra("nickname", nickname);
							// Nickname and password travel as intent extras and are read back
							// there only when the code is confirmed.
							intent.putExtra("password", password);
							startActivity(intent);
							// Finishing the form means going back from the verification screen
							// does not return here.
							finish();
						} else if (ret.equals("1011")) {
							toast.show(getString(R.string.tel_uncorrect));
						} else if (ret.equals("101")) {
							toast.show(getString(R.string.error_msg_tomuch));
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (JSONException e) {
						// Malformed JSON is only logged, with no message to the user.
						Log.d("sendAuthCode", e.toString());
					}
				} else {
					toast.show(getString(R.string.no_net_exception));
				}
				pd.dismiss();
			}
		}.execute((Void) null);
	}

	/**
	 * 显示拨号提示对话框
	 */
	private void showDialDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
		builder.setMessage(getString(R.string.alert_call)).setCancelable(false)
				.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// ACTION_DIAL only fills in the dialer; the number comes from the
						// "hotline" preference, with a built-in default.
						Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel: " + sp.getString("hotline", "4001234567")));
						startActivity(phoneIntent);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}
}
