/*
 * Verifies an SMS code for the phone number passed in the launching intent, then either registers
 * the account and logs in, or checks the code and moves on to the new-password screen. The
 * "function" extra chooses the branch: "register" sends tel, nickname, password, code and authkey
 * to Webservice.Register and, on ret "100", chains into login, which stores the returned profile
 * in the "ebook" preferences. "reset" calls Webservice.CheckMsg and hands the phone to
 * SubmitNewPwdActivity. authkey is shared state: it starts from the intent, is cleared on resend
 * and replaced when a new code is sent. Every network call runs in doInBackground and parses the
 * JSON reply on the UI thread in onPostExecute.
 */
package com.ixberix.ebook.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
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

public class MsgVerificationActivity extends Activity {
	private Button btn_back;
	private Button mRegCommitButton;
	private Button mResendMsgBtn;
	private TextView mTimeView;
	private EditText mAuthCodeEditText;
	private TextView mCallPhone;
	private TextView mPhoneNumberView;
	private SharedPreferences sp;
	private MyToast toast;
	private MyWatingDialog pd;
	/**
	 * Sent along with the code to Register and CheckMsg; a successful resend replaces it, and a
	 * failed resend leaves it empty.
	 */
	private String authkey;// 获取验证码时产生的授权码
	private String nickname, password;
	private String tel;// 手机号码
	private String function;// 执行功能：register：注册，reset：重置密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_msg_verification);
		EbookApplication.getInstance().addActivity(this);
		// Same "ebook" preferences file RegisterActivity opens; read here for the hotline and
		// written by saveUser.
		sp = getSharedPreferences("ebook", MODE_PRIVATE);
		tel = getIntent().getStringExtra("tel");
		function = getIntent().getStringExtra("function");
		authkey = getIntent().getStringExtra("authkey");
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
		// pd is created in initViews during onCreate, so it exists by the time the activity is
		// destroyed.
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
		toast = new MyToast(MsgVerificationActivity.this);
		pd = new MyWatingDialog(MsgVerificationActivity.this);
		btn_back = (Button) findViewById(R.id.btn_close);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRegCommitButton = (Button) findViewById(R.id.confimBtn1);
		mRegCommitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code must be exactly 6 characters after trimming; " 12345 " trims to 5
				// characters and is rejected with a toast.
				String authcode = mAuthCodeEditText.getEditableText().toString().trim();
				if (authcode.length() != 6) {
					toast.show(getString(R.string.authcodelength));
				} else {
					// Only "register" and "reset" are handled; any other function value makes the
					// confirm button do nothing after the length check.
					if (function.equals("register")) {
						// Nickname and password are read from the intent only on confirm, and kept
						// in fields so login can reuse the password after Register succeeds.
						nickname = getIntent().getStringExtra("nickname");
						password = getIntent().getStringExtra("password");
						register(authcode);
					} else if (function.equals("reset")) {
						resetPwd(authcode);
					}
				}
			}
		});
		mTimeView = (TextView) findViewById(R.id.timeView);
		mResendMsgBtn = (Button) findViewById(R.id.resendMsgBtn);
		mResendMsgBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The countdown starts before the request, so the resend button is locked while
				// the reply is pending; every call starts a new timer on the same views.
				countDown();
				// Cleared first, so if the resend fails the old key is no longer sent with a code.
				authkey = "";
				sendAuthCode(tel);
			}
		});
		mAuthCodeEditText = (EditText) findViewById(R.id.authCodeEditText);
		mCallPhone = (TextView) findViewById(R.id.calPphone);
		mCallPhone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCallDialog();
			}
		});
		mPhoneNumberView = (TextView) findViewById(R.id.phoneNumberView);
		mPhoneNumberView.setText(getString(R.string.your_tel) + tel);
		// A code was already sent before this screen opened, so the resend button is locked for
		// the first 60 seconds.
		countDown();
	}

	private void countDown() {
		// 60000 ms in total with a tick every 1000 ms; onTick shows whole seconds left, e.g. 59999
		// ms is shown as "59s", and onFinish clears the text and makes the button clickable again.
		new CountDownTimer(60000, 1000) {
			public void onTick(long millisUntilFinished) {
				mTimeView.setTextColor(Color.RED);
				mTimeView.setText(millisUntilFinished / 1000 + "s");
				mResendMsgBtn.setTextColor(Color.GRAY);
				mResendMsgBtn.setClickable(false);
			}

			public void onFinish() {
				mTimeView.setTextColor(getResources().getColor(R.color.green));
				mTimeView.setText("");
				mResendMsgBtn.setTextColor(Color.WHITE);
				mResendMsgBtn.setClickable(true);
			}
		}.start();
	}

	/**
	 * 显示拨号提示对话框
	 */
	private void showCallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MsgVerificationActivity.this);
		builder.setMessage(getString(R.string.hint_contact)).setCancelable(false)
				.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// ACTION_DIAL only opens the dialer with the number filled in; the number
						// comes from the "hotline" preference, with a built-in default.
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

	private void sendAuthCode(final String phone) {
		pd.show();
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				// A null result is treated as a network failure below.
				String result = Webservice.SendMsg(phone);
				return result;
			}

			protected void onPostExecute(final String result) {
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						// "100" stores the new key; "1011" and "101" get their own toasts; any
						// other ret shows the generic network message.
						if (ret.equals("100")) {
							// 获取授权码
							authkey = jsonObject.getString("key");
							toast.show(getString(R.string.send_msg_success));
						} else if (ret.equals("1011")) {
							toast.show(getString(R.string.tel_uncorrect));
						} else if (ret.equals("101")) {
							toast.show(getString(R.string.error_msg_tomuch));
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (JSONException e) {
						// Malformed JSON is only logged, with no toast, but pd is still dismissed
						// because the dismiss comes after the try block.
						Log.d("sendAuthCode", e.toString());
					}
				} else {
					toast.show(getString(R.string.no_net_exception));
				}
				pd.dismiss();
			}
		}.execute((Void) null);
	}

	private void register(final String authcode) {
		pd.show();
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				// Uses the current authkey, which a resend may have replaced since the screen
				// opened.
				String result = Webservice.Register(tel, nickname, password, authcode, authkey);
				return result;
			}

			protected void onPostExecute(final String result) {
				// Dismissed first, so the dialog that login() shows stays up until its own reply.
				pd.dismiss();
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						if (ret.equals("100")) {
							// Logs in with the phone number as the username and the password just
							// registered, so the user does not type them again.
							login(tel, password);
						} else if (ret.equals("1003")) {
							toast.show(getString(R.string.user_exist));
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (Exception e) {
						// Any parse error or missing key is only logged; the user sees no message.
						Log.d("sendMsg", e.toString());
					}
				} else {
					toast.show(getString(R.string.no_net_exception));
				}
			}
		}.execute((Void) null);
	}

	/**
	 * 重置密码
	 */
	private void resetPwd(final String authcode) {
		pd.show();
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				// CheckMsg only verifies the code; the password itself is changed on
				// SubmitNewPwdActivity using the phone extra.
				String result = Webservice.CheckMsg(authkey, tel, authcode);
				return result;
			}

			protected void onPostExecute(final String result) {
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						if (ret.equals("100")) {
							Intent intent = new Intent(MsgVerificationActivity.this, SubmitNewPwdActivity.class);
							intent.putExtra("phone", tel);
							startActivity(intent);
							// Finishing removes this screen, so going back from the new-password
							// screen skips it.
							finish();
						} else if (ret.equals("105")) {
							toast.show(getString(R.string.error_authcode));
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (Exception e) {
						Log.d("sendMsg", e.toString());
					}
				} else {
					toast.show(getString(R.string.no_net_exception));
				}
				pd.dismiss();
			}
		}.execute((Void) null);
	}

	private void login(final String username, final String password) {
		pd.show();
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				String result = Webservice.Login(username, password);
				return result;
			}

			protected void onPostExecute(final String result) {
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");

						if (ret.equals("100")) {
							// "user" holds a JSON string that is parsed a second time; if any
							// field below is missing, getString throws before saveUser, so nothing
							// is stored.
							String user = jsonObject.getString("user");
							JSONObject userObject = new JSONObject(user);
							String membersId = userObject.getString("members_id");
							String userId = userObject.getString("studentId");
							String nickName = userObject.getString("nickname");
							String sessionId = userObject.getString("sessionId");
							String uid = userObject.getString("uid");
							String phone = userObject.getString("userphone");
							String mail = userObject.getString("useremail");
							String photo = userObject.getString("userImg");
							saveUser(membersId, userId, username, nickName, sessionId, uid, phone, mail, password, photo);
							// Returns to the previous screen only after the profile has been
							// written.
							finish();
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (Exception e) {
						Log.d("otherLogin", e.toString());
					}
				} else {
					toast.show(getString(R.string.no_net_exception));
				}
				pd.dismiss();
			}
		}.execute((Void) null);
	}

	private void saveUser(String membersId, String userId, String username, String nickName, String sessionId,
			String uid, String phone, String mail, String password, String photo) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("user_members_id", membersId);
		editor.putString("user_id", userId);
		editor.putString("user_name", username);
		editor.putString("user_nickname", nickName);
		editor.putString("user_session_id", sessionId);
		editor.putString("user_uid", uid);
		editor.putString("user_mobile", phone);
		editor.putString("user_mail", mail);
		editor.putString("user_pic_path", photo);
		// An empty password stores an empty strength value; otherwise the value from
		// TextUtil.checkPassword is stored.
		if (password.length() == 0) {
			editor.putString("user_pwd_strength", "");
		} else {
			editor.putString("user_pwd_strength", TextUtil.checkPassword(password));
		}
		// Milliseconds since the epoch at the moment of saving.
		long date = System.currentTimeMillis();
		editor.putLong("user_lastlogin", date);
		// commit writes synchronously, so the values are stored before the activity finishes.
		editor.commit();
	}
}
