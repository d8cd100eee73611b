import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.MsgVerificationActivity;
import com.ixberix.ebook.activity.RegisterActivity;
import com.ixberix.ebook.activity.UserAgreementActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTest {

	private static void fill(RegisterActivity register, String nickname, String tel, String pwd, String repwd) {
		type(register, R.id.et_nickname, nickname);
		type(register, R.id.et_tel, tel);
		type(register, R.id.et_password, pwd);
		type(register, R.id.et_repassword, repwd);
	}

	private MsgVerificationActivity registerAs(String nickname, String tel) throws InterruptedException {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		fill(register, nickname, tel, "abc123", "abc123");
		register.findViewById(R.id.btn_register).performClick();
		waitFor(register::isFinishing);
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals("register", next.getStringExtra("function"));
		return Robolectric.buildActivity(MsgVerificationActivity.class, next).setup().get();
	}

	@Test
	public void registerWithTheSmsCodeLogsTheNewUserIn() throws Exception {
		MsgVerificationActivity verify = registerAs("Daisy", "13912345678");
		type(verify, R.id.authCodeEditText, server.lastCode("13912345678"));
		verify.findViewById(R.id.confimBtn1).performClick();
		waitFor(verify::isFinishing);
		assertEquals("Daisy", prefs().getString("user_nickname", ""));
		assertEquals("13912345678", prefs().getString("user_name", ""));
		assertFalse("0".equals(prefs().getString("user_members_id", "0")));
		logIn("13912345678", "abc123");
		expectToast(R.string.login_success);
	}

	@Test
	public void formRulesApplyInOrder() throws Exception {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		String[][] forms = { { "Daisy", "", "abc123", "abc123" }, { "Daisy", "23912345678", "abc123", "abc123" },
				{ "Dai", "13912345678", "abc123", "abc123" }, { "\u5f20\u4e09\u674e\u56db\u738b\u4e94\u8d75", "13912345678", "abc123", "abc123" },
				{ "Daisy", "13912345678", "abc12", "abc12" }, { "Dai<sy", "13912345678", "abc123", "abc123" },
				{ "Daisy", "13912345678", "abc123", "abc124" }, { "Annie", "13800000001", "abc123", "abc123" } };
		int[] messages = { R.string.prompt_info_unfilled, R.string.prompt_phone_error, R.string.prompt_user_nicknamelong,
				R.string.prompt_user_nicknamelong, R.string.prompt_user_passwordlong, R.string.prompt_illegal_char,
				R.string.prompt_pwd_inconsistent, R.string.register_already };
		for (int i = 0; i < forms.length; i++) {
			fill(register, forms[i][0], forms[i][1], forms[i][2], forms[i][3]);
			register.findViewById(R.id.btn_register).performClick();
			expectToast(messages[i]);
		}
		((CheckBox) register.findViewById(R.id.cb_agreement)).setChecked(false);
		fill(register, "\u5f20\u4e09", "13912345678", "abc123", "abc123");
		register.findViewById(R.id.btn_register).performClick();
		expectToast(R.string.prompt_check_agreement);
		assertFalse(register.isFinishing());
	}

	@Test
	public void verificationRulesResendAndTakenNickname() throws Exception {
		MsgVerificationActivity verify = registerAs("Annie", "13912345678");
		String first = server.lastCode("13912345678");
		type(verify, R.id.authCodeEditText, "12345");
		verify.findViewById(R.id.confimBtn1).performClick();
		expectToast(R.string.authcodelength);
		// Resend is locked for 60 s, then sends a new code under a new key.
		assertFalse(verify.findViewById(R.id.resendMsgBtn).isClickable());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		waitFor(() -> verify.findViewById(R.id.resendMsgBtn).isClickable());
		verify.findViewById(R.id.resendMsgBtn).performClick();
		expectToast(R.string.send_msg_success);
		type(verify, R.id.authCodeEditText, first);
		verify.findViewById(R.id.confimBtn1).performClick();
		expectToast(R.string.no_net_exception);
		type(verify, R.id.authCodeEditText, server.lastCode("13912345678"));
		verify.findViewById(R.id.confimBtn1).performClick();
		expectToast(R.string.user_exist);
		assertFalse(verify.isFinishing());
	}

	@Test
	public void tooManyCodesForOnePhone() throws Exception {
		MsgVerificationActivity verify = registerAs("Daisy", "13912345678");
		for (int sent = 1; sent < BackendServer.MAX_CODES_PER_PHONE; sent++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
			verify.findViewById(R.id.resendMsgBtn).performClick();
			expectToast(R.string.send_msg_success);
		}
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		verify.findViewById(R.id.resendMsgBtn).performClick();
		expectToast(R.string.error_msg_tomuch);
	}

	@Test
	public void agreementLinkShowsTheAgreement() {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		register.findViewById(R.id.tv_agreement).performClick();
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(UserAgreementActivity.class.getName(), next.getComponent().getClassName());
		UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class, next).setup().get();
		assertTrue(((TextView) agreement.findViewById(R.id.text)).getText().toString().startsWith("E-Book user agreement"));
		agreement.findViewById(R.id.btn_close).performClick();
		assertTrue(agreement.isFinishing());
	}

	@Test
	public void contactLinksDialTheSavedHotline() throws Exception {
		prefs().edit().putString("hotline", "4001234567").commit();
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		register.findViewById(R.id.tv_contact).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent dial = shadowOf(register).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel: 4001234567", dial.getDataString());
		MsgVerificationActivity verify = registerAs("Daisy", "13912345678");
		verify.findViewById(R.id.calPphone).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("tel: 4001234567", shadowOf(verify).getNextStartedActivity().getDataString());
	}
}
