/*
 * Signs a user in either with a phone number or email plus password, checked by a web service, or
 * through Sina Weibo OAuth, whose user id is then sent to the same service. Both paths run the
 * network call in a background AsyncTask and parse the JSON reply in onPostExecute. On a "ret" of
 * "100", they pass the user fields to saveUser, which writes them to the private "ebook"
 * SharedPreferences before the activity finishes. The waiting dialog pd is shown before each
 * request and dismissed when the reply or OAuth callback arrives. initViews must run before any
 * listener fires, because it creates sp, pd and toast.
 */
package com.ixberix.ebook.activity;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.TextView;

import com.artifex.mupdfdemo.AsyncTask;
import com.ixberix.ebook.R;
import com.ixberix.ebook.application.EbookApplication;
import com.ixberix.ebook.util.TextUtil;
import com.ixberix.ebook.view.MyToast;
import com.ixberix.ebook.view.MyWatingDialog;
import com.ixberix.ebook.ws.Webservice;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	private static final String SINA_KEY = "YOUR_SINA_APP_KEY";
	private static final String SINA_REDIRECT_URL = "http://www.ebook-vendor.example/oauth/weibo/callback.php";
	/**
	 * Comma-separated permission list handed to WeiboAuth together with the key and redirect URL
	 * when the Weibo button is pressed.
	 */
	private static final String SINA_SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog,invitation_write";

	private EditText et_username, et_password;
	private Button btn_login, btn_close, btn_sina;
	private TextView tv_register, tv_forget_password;

	private SharedPreferences sp;
	private MyWatingDialog pd;
	private MyToast toast;

	// sina
	private WeiboAuth mWeiboAuth;
	/**
	 * Set from the bundle in AuthListener.onComplete; only its uid is used, as the open id for
	 * otherLogin.
	 */
	private Oauth2AccessToken mSinaAccessToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		EbookApplication.getInstance().addActivity(this);
		initViews();
	}

	@Override
	protected void onPause() {
		// The Umeng analytics pause and resume calls are paired so the library can time how long
		// this screen is visible.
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
		// Closes the dialog if a request is still pending, so it does not outlive the activity
		// window.
		if (pd.isShowing())
			pd.dismiss();
		overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the close button and just finishes without further checks.
		finish();
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		// The same preferences file that saveUser writes, so the username prefilled below is the
		// one stored at the last successful login.
		sp = getSharedPreferences("ebook", MODE_PRIVATE);
		toast = new MyToast(this);
		pd = new MyWatingDialog(this);

		btn_close = (Button) findViewById(R.id.btn_close);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		tv_register = (TextView) findViewById(R.id.tv_register);
		tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);
		btn_sina = (Button) findViewById(R.id.btn_sina);

		btn_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_register.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				startActivity(intent);
			}
		});

		// 当前登录过的用户名
		et_username.setText(sp.getString("user_name", ""));

		// This watcher is added after the prefill, so the prefilled text does not show the clear
		// icon; the icon appears only once the field gains focus with text in it.
		et_username.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon is visible exactly while the field holds at least one character.
				if (TextUtils.isEmpty(s))
					findViewById(R.id.image_clear).setVisibility(View.INVISIBLE);
				else
					findViewById(R.id.image_clear).setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Only the focused field shows its clear icon: losing focus hides this one, and gaining
		// focus hides the password icon.
		et_username.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					findViewById(R.id.image_clear)
							.setVisibility(View.INVISIBLE);
				} else {
					if (((EditText) v).getText().length() > 0)
						findViewById(R.id.image_clear).setVisibility(
								View.VISIBLE);
					if (et_password != null) {
						findViewById(R.id.pwd_clear).setVisibility(
								View.INVISIBLE);
					} else
						findViewById(R.id.image_clear).setVisibility(
								View.INVISIBLE);
				}
			}
		});

		((ImageView) findViewById(R.id.image_clear))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Emptying the field fires onTextChanged, which then hides the icon again.
						et_username.setText("");
					}
				});

		et_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (TextUtils.isEmpty(s))
					findViewById(R.id.pwd_clear).setVisibility(View.INVISIBLE);
				else
					findViewById(R.id.pwd_clear).setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Mirrors the username focus handling: on focus, this field's icon shows if it has text
		// and the username icon is hidden.
		et_password.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					findViewById(R.id.pwd_clear).setVisibility(View.INVISIBLE);
				} else {
					if (((EditText) v).getText().length() > 0)
						findViewById(R.id.pwd_clear).setVisibility(
								View.VISIBLE);
					findViewById(R.id.image_clear)
							.setVisibility(View.INVISIBLE);
				}
			}
		});

		((ImageView) findViewById(R.id.pwd_clear))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						et_password.setText("");
					}
				});

		tv_forget_password.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						ForgetPasswordActivity.class);
				startActivity(intent);
			}
		});

		btn_login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String username, password;
				username = et_username.getText().toString().trim();
				password = et_password.getText().toString().trim();
				// The empty check runs first, so blank input gets the "unfilled" prompt rather
				// than the format error.
				if (username.length() == 0 || password.length() == 0)
					toast.show(getString(R.string.prompt_info_unfilled));
				else {
					// The username must pass one of the two format checks; anything else,
					// including a malformed phone number, gets the email error prompt and no
					// request is made.
					if (TextUtil.isCellphone(username)
							|| TextUtil.isEmail(username)) {
						login(username, password);
					} else
						toast.show(getString(R.string.prompt_email_error));
				}
			}
		});

		btn_sina.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog stays up during authorization; each of the three AuthListener
				// callbacks dismisses it.
				pd.show();
				mWeiboAuth = new WeiboAuth(LoginActivity.this, SINA_KEY,
						SINA_REDIRECT_URL, SINA_SCOPE);
				mWeiboAuth.anthorize(new AuthListener());
			}
		});
	}

	private void login(final String username, final String password) {
		// Shown before the task starts and dismissed at the end of onPostExecute on every path.
		pd.show();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs on the worker thread; a null result is handled the same way as a network
				// failure.
				String result = Webservice.Login(username, password);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						// "ret" is compared as a string. "100" is success, four other codes map to
						// specific messages, and any other value falls through to the generic
						// network-error message.
						if (ret.equals("100")) {
							// Read with getString and parsed again, which accepts either a nested
							// object or a JSON-encoded string.
							String user = jsonObject.getString("user");
							JSONObject userObject = new JSONObject(user);
							String membersId = userObject
									.getString("members_id");
							String userId = userObject.getString("studentId");
							String nickName = userObject.getString("nickname");
							String sessionId = userObject
									.getString("sessionId");
							String uid = userObject.getString("uid");
							String phone = userObject.getString("userphone");
							String mail = userObject.getString("useremail");
							String photo = userObject.getString("userImg");
							// The typed username is kept for prefilling next time; the password is
							// passed only so saveUser can store its strength.
							saveUser(membersId, userId, username, nickName,
									sessionId, uid, phone, mail, password,
									photo);
							toast.show(getString(R.string.login_success));
							// Finishes only on success, so every failure leaves the form open for
							// another try.
							finish();
						} else if (ret.equals("202")) {
							toast.show(getString(R.string.login_user_notexist));
						} else if (ret.equals("212")) {
							toast.show(getString(R.string.login_pwd_notcorrect));
						} else if (ret.equals("213")) {
							toast.show(getString(R.string.login_user_forbidden));
						} else if (ret.equals("203")) {
							toast.show(getString(R.string.login_user_activatefailed));
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (Exception e) {
						// Any missing key throws here, so a reply that lacks, for example,
						// "userImg" counts as a failure and nothing is saved.
						toast.show(getString(R.string.no_net_exception));
						Log.d("login", e.toString());
					}
				} else
					toast.show(getString(R.string.no_net_exception));
				pd.dismiss();
			}
		}.execute((Void) null);
	}

	/**
	 * Receives the Weibo SDK's authorization result; every outcome first closes the dialog shown
	 * by the Weibo button.
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			pd.dismiss();
			mSinaAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// Only a valid session leads to a server login. Otherwise the returned "code" is just
			// logged, and the user sees the dialog close with no message.
			if (mSinaAccessToken.isSessionValid()) {
				final String mOpenId = mSinaAccessToken.getUid();
				otherLogin(mOpenId, "1");
			} else {
				String code = values.getString("code");
				Log.d("WeiboOath Failed", "" + code);
			}
		}

		@Override
		public void onCancel() {
			pd.dismiss();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			pd.dismiss();
			Log.d("WeiboOath Exception", "" + e);
		}
	}

	/**
	 * Same flow as login, but identifies the user by the Weibo uid and a platform code, and treats
	 * every "ret" other than "100" with one generic message.
	 */
	private void otherLogin(final String openId, final String platform) {
		pd.show();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Log.e("openId", openId);
				String result = Webservice.OtherLogin(openId, platform);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String ret = jsonObject.getString("ret");
						if (ret.equals("100")) {
							String user = jsonObject.getString("user");
							JSONObject userObject = new JSONObject(user);
							String membersId = userObject
									.getString("members_id");
							String userId = userObject.getString("studentId");
							String nickName = userObject.getString("nickname");
							String sessionId = userObject
									.getString("sessionId");
							String uid = userObject.getString("uid");
							String phone = userObject.getString("userphone");
							String mail = userObject.getString("useremail");
							String photo = userObject.getString("userImg");
							// Empty username and password are stored, so "user_name" becomes empty
							// and the next password login form opens blank.
							saveUser(membersId, userId, "", nickName, sessionId,
									uid, phone, mail, "", photo);
							toast.show(getString(R.string.login_success));
							finish();
						} else
							toast.show(getString(R.string.no_net_exception));
					} catch (Exception e) {
						toast.show(getString(R.string.no_net_exception));
						Log.d("otherLogin", e.toString());
					}
				} else
					toast.show(getString(R.string.no_net_exception));
				pd.dismiss();
			}
		}.execute((Void) null);
	}

	/**
	 * Overwrites each user key on every call, so no field from an earlier account survives a new
	 * login.
	 */
	private void saveUser(String membersId, String userId, String username,
			String nickName, String sessionId, String uid, String phone,
			String mail, String password, String photo) {
		Editor editor = sp.edit();
		editor.putString("user_members_id", membersId);
		editor.putString("user_id", userId);
		editor.putString("user_name", username);
		editor.putString("user_nickname", nickName);
		editor.putString("user_session_id", sessionId);
		editor.putString("user_uid", uid);
		editor.putString("user_mobile", phone);
		editor.putString("user_mail", mail);
		editor.putString("user_pic_path", photo);
		// An empty password marks a third-party login and stores an empty strength; otherwise
		// TextUtil.checkPassword grades the password, which itself is not stored.
		if (password.length() == 0)
			editor.putString("user_pwd_strength", "");
		else {
			String strength = TextUtil.checkPassword(password);
			editor.putString("user_pwd_strength", strength);
		}
		// Last login time in milliseconds since the epoch.
		long date = System.currentTimeMillis();
		editor.putLong("user_lastlogin", date);
		// commit writes synchronously, so the values are saved before the caller finishes the
		// activity.
		editor.commit();
	}

}
