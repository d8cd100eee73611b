/*
 * Covers the login screen. It checks a successful login that stores the member in shared
 * preferences, each refusal message, the no-network case, signing in with a Weibo id, and the link
 * to password reset. Logging in, typing, toasts, waiting and the preferences all come from the
 * AppTest base class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.ForgetPasswordActivity;
import com.ixberix.ebook.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

	@Test
	public void loginSavesTheUserAndCloses() throws Exception {
		logIn("ann@example.com", "secret1");
		expectToast(R.string.login_success);
		assertEquals("1001", prefs().getString("user_members_id", ""));
		assertEquals("Annie", prefs().getString("user_nickname", ""));
		assertEquals("ann@example.com", prefs().getString("user_name", ""));
		assertEquals("2", prefs().getString("user_pwd_strength", ""));
		// The session id is checked only by its length of 32 characters.
		assertEquals(32, prefs().getString("user_session_id", "").length());
	}

	@Test
	public void eachLoginAnswerAndFormRuleShowsItsMessage() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// Each pair is a user name and a password, matched by position with the message below. The
		// first two cases fail the form check (an empty field and a phone number with a stray
		// letter), and the rest get the server's answers.
		String[][] cases = { { "", "x" }, { "13800000001x", "secret1" }, { "13900000000", "secret1" },
				{ "13800000001", "wrong1" }, { "13800000002", "secret2" }, { "cat@example.com", "secret3" } };
		int[] messages = { R.string.prompt_info_unfilled, R.string.prompt_email_error, R.string.login_user_notexist,
				R.string.login_pwd_notcorrect, R.string.login_user_forbidden, R.string.login_user_activatefailed };
		for (int i = 0; i < cases.length; i++) {
			type(login, R.id.et_username, cases[i][0]);
			type(login, R.id.et_password, cases[i][1]);
			login.findViewById(R.id.btn_login).performClick();
			expectToast(messages[i]);
		}
		// No failed attempt closes the screen or stores a member, so the id keeps its default "0".
		assertFalse(login.isFinishing());
		assertEquals("0", prefs().getString("user_members_id", "0"));
		// The test expects a request through proxy port 1 to fail, and the screen reports this as
		// no network.
		System.setProperty("http.proxyPort", "1");
		login.findViewById(R.id.btn_login).performClick();
		expectToast(R.string.no_net_exception);
	}

	@Test
	public void weiboSignInLogsInTheBoundAccount() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// Back on the sign-in dialog cancels it and takes the waiting dialog away too.
		login.findViewById(R.id.btn_sina).performClick();
		// Back on the sign-in dialog; idle lets the dismissals run before every shown dialog is
		// checked.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
		login.findViewById(R.id.btn_sina).performClick();
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(signIn).getView()).setText("5551234");
		signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The login does not finish at once, so the test polls until the screen is finishing.
		waitFor(login::isFinishing);
		String membersId = prefs().getString("user_members_id", "0");
		// A Weibo account gets a nickname made from its id, and an empty password strength.
		assertEquals("weibo_5551234", prefs().getString("user_nickname", ""));
		assertEquals("", prefs().getString("user_pwd_strength", "-"));
		// The same Weibo account signs in to the same member the next time.
		login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.btn_sina).performClick();
		signIn = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(signIn).getView()).setText("5551234");
		signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(login::isFinishing);
		// The same Weibo id maps to the same member id as the first sign-in.
		assertEquals(membersId, prefs().getString("user_members_id", ""));
	}

	@Test
	public void forgottenPasswordLinkOpensTheResetScreen() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.tv_forget_password).performClick();
		assertTrue(shadowOf(login).getNextStartedActivity().getComponent().getClassName()
				.equals(ForgetPasswordActivity.class.getName()));
	}
}
