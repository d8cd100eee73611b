import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.ForgetPasswordActivity;
import com.ixberix.ebook.activity.MsgVerificationActivity;
import com.ixberix.ebook.activity.SubmitNewPwdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest extends AppTest {

	@Test
	public void resetThroughTheSmsCodeSetsANewPassword() throws Exception {
		ForgetPasswordActivity forget = Robolectric.setupActivity(ForgetPasswordActivity.class);
		forget.findViewById(R.id.nextBtn).performClick();
		expectToast(R.string.prompt_info_unfilled);
		type(forget, R.id.forgerPhoneNumberEidtText, "1380000000");
		forget.findViewById(R.id.nextBtn).performClick();
		expectToast(R.string.prompt_phone_error);
		type(forget, R.id.forgerPhoneNumberEidtText, "13800000001");
		forget.findViewById(R.id.nextBtn).performClick();
		waitFor(forget::isFinishing);
		Intent next = shadowOf(forget).getNextStartedActivity();
		assertEquals("reset", next.getStringExtra("function"));
		MsgVerificationActivity verify = Robolectric.buildActivity(MsgVerificationActivity.class, next).setup().get();
		String code = server.lastCode("13800000001");
		type(verify, R.id.authCodeEditText, code.equals("000000") ? "000001" : "000000");
		verify.findViewById(R.id.confimBtn1).performClick();
		expectToast(R.string.error_authcode);
		type(verify, R.id.authCodeEditText, code);
		verify.findViewById(R.id.confimBtn1).performClick();
		waitFor(verify::isFinishing);
		next = shadowOf(verify).getNextStartedActivity();
		assertEquals("13800000001", next.getStringExtra("phone"));

		SubmitNewPwdActivity submit = Robolectric.buildActivity(SubmitNewPwdActivity.class, next).setup().get();
		String[][] forms = { { "", "x" }, { "abc", "abc" }, { "abc!1234", "abc!1235" } };
		int[] messages = { R.string.prompt_password_unfilled, R.string.prompt_user_passwordlong, R.string.prompt_pwd_inconsistent };
		for (int i = 0; i < forms.length; i++) {
			type(submit, R.id.newPwd, forms[i][0]);
			type(submit, R.id.confirmPassword, forms[i][1]);
			submit.findViewById(R.id.submitBtn).performClick();
			expectToast(messages[i]);
		}
		type(submit, R.id.confirmPassword, "abc!1234");
		submit.findViewById(R.id.submitBtn).performClick();
		expectToast(R.string.change_pwd_success);
		assertEquals("3", prefs().getString("user_pwd_strength", ""));
		logIn("13800000001", "abc!1234");
		expectToast(R.string.login_success);
	}

	@Test
	public void anUnverifiedPhoneShowsTheServersReason() throws Exception {
		Intent intent = new Intent().putExtra("phone", "13800000001");
		SubmitNewPwdActivity submit = Robolectric.buildActivity(SubmitNewPwdActivity.class, intent).setup().get();
		type(submit, R.id.newPwd, "abc123");
		type(submit, R.id.confirmPassword, "abc123");
		submit.findViewById(R.id.submitBtn).performClick();
		expectToast("The phone number is not verified");
		assertFalse(submit.isFinishing());
	}
}
