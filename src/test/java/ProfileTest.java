/*
 * Tests the profile editor, reached from the settings menu by a logged-in member. It covers
 * editing the nickname, sex, birthday, status, education and interests, saving them on the way
 * back, a taken nickname, and the offline view built from cached preferences. Before each test the
 * welcome screen runs until it has stored the interest list, and then the member logs in. Saved
 * values are read back both from preferences and from a freshly opened profile.
 */
import static org.junit.Assert.assertEquals;

import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.MainActivity;
import com.ixberix.ebook.activity.WelcomeActivity;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {

	private MainActivity main;

	@Before
	public void openProfile() throws Exception {
		Robolectric.setupActivity(WelcomeActivity.class);
		// The welcome screen stores "interest" in preferences only after a while, so the test
		// polls for it.
		waitFor(() -> prefs().contains("interest"));
		logIn("13800000001", "secret1");
	}

	private void openProfileFromMenu() throws Exception {
		main = MainScreenTest.startMain();
		main.findViewById(R.id.ib_setting).performClick();
		main.findViewById(R.id.btn_user_edit).performClick();
	}

	private PopupWindow popup(int rowId) {
		main.findViewById(rowId).performClick();
		// Each row opens a popup window, taken from the application shadow as the latest one
		// shown.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private void back(int message) throws Exception {
		main.findViewById(R.id.btn_userinfo_back).performClick();
		expectToast(message);
	}

	@Test
	public void editsEveryFieldAndSavesThem() throws Exception {
		openProfileFromMenu();
		waitFor(() -> MainScreenTest.text(main, R.id.tv_userinfo_nickname).equals("Annie"));
		main.findViewById(R.id.rl_userinfo_nickname).performClick();
		// A nickname of a single space counts as empty.
		type(main, R.id.et_editname_nickname, " ");
		main.findViewById(R.id.btn_editname_save).performClick();
		expectToast(R.string.prompt_nickname_unfilled);
		type(main, R.id.et_editname_nickname, "Annabel");
		main.findViewById(R.id.btn_editname_save).performClick();
		main.findViewById(R.id.btn_female).performClick();

		PopupWindow birthday = popup(R.id.rl_userinfo_birthday);
		((DatePicker) birthday.getContentView().findViewById(R.id.dp)).updateDate(1990, 4, 17);
		birthday.getContentView().findViewById(R.id.btn_close).performClick();
		PopupWindow status = popup(R.id.rl_userinfo_status);
		((WheelView) status.getContentView().findViewById(R.id.wv_education)).setCurrentItem(2);
		status.getContentView().findViewById(R.id.btn_close).performClick();
		PopupWindow education = popup(R.id.rl_userinfo_education);
		((WheelView) education.getContentView().findViewById(R.id.wv_education)).setCurrentItem(3);
		// This popup is closed with rl_cancel, yet the chosen value is still kept.
		education.getContentView().findViewById(R.id.rl_cancel).performClick();
		assertEquals("Self-employed", MainScreenTest.text(main, R.id.tv_userinfo_status));
		assertEquals("Master or above", MainScreenTest.text(main, R.id.tv_userinfo_education));

		PopupWindow interests = popup(R.id.rl_userinfo_interest);
		GridView all = (GridView) interests.getContentView().findViewById(R.id.gv_interest);
		// The fourth of four picks in a row is refused with the max toast.
		for (int i = 0; i < 4; i++) {
			all.performItemClick(null, i, i);
		}
		expectToast(R.string.max);
		GridView chosen = (GridView) interests.getContentView().findViewById(R.id.gv_choose);
		// Tapping a chosen interest removes it. Adding the fifth then gives "2,3,5": the first
		// three picks were kept, the first of them removed, and the fifth added.
		chosen.performItemClick(null, 0, 0);
		all.performItemClick(null, 4, 4);
		interests.getContentView().findViewById(R.id.btn_close).performClick();

		// Going back saves the profile and reports success, and the header then shows the new
		// nickname.
		back(R.string.save_userinfo_success);
		assertEquals("Annabel", MainScreenTest.text(main, R.id.tv_username));
		// Female is stored as "2".
		assertEquals("2", prefs().getString("user_sex", ""));
		assertEquals("1990-5-17", prefs().getString("user_birthday", ""));
		assertEquals("3", prefs().getString("user_status", ""));
		assertEquals("4", prefs().getString("user_education", ""));
		assertEquals("2,3,5", prefs().getString("user_interest", ""));
		// The server keeps them: a fresh profile shows what was saved.
		openProfileFromMenu();
		waitFor(() -> MainScreenTest.text(main, R.id.tv_userinfo_birthday).equals("1990-5-17"));
		assertEquals("Annabel", MainScreenTest.text(main, R.id.tv_userinfo_nickname));
		// The three chosen interests come back in the reopened profile.
		assertEquals(3, ((GridView) main.findViewById(R.id.gv_userinfo_interest)).getAdapter().getCount());
	}

	@Test
	public void takenNicknameIsRefused() throws Exception {
		openProfileFromMenu();
		waitFor(() -> MainScreenTest.text(main, R.id.tv_userinfo_nickname).equals("Annie"));
		main.findViewById(R.id.rl_userinfo_nickname).performClick();
		type(main, R.id.et_editname_nickname, "Bobby");
		main.findViewById(R.id.btn_editname_save).performClick();
		// The taken name is refused only when saving on back, and the stored nickname stays
		// unchanged.
		back(R.string.nickname_exist);
		assertEquals("Annie", prefs().getString("user_nickname", ""));
	}

	@Test
	public void offlineShowsTheCachedProfileAndAnEmptyNicknameIsRefused() throws Exception {
		// The cached status "2" is expected to show as "Employed".
		prefs().edit().putString("user_nickname", "").putString("user_status", "2").commit();
		String port = System.getProperty("http.proxyPort");
		// Port 1 makes the profile request fail, so the screen shows the cached values; the old
		// port is restored before saving.
		System.setProperty("http.proxyPort", "1");
		openProfileFromMenu();
		waitFor(() -> MainScreenTest.text(main, R.id.tv_userinfo_status).equals("Employed"));
		assertEquals("", MainScreenTest.text(main, R.id.tv_userinfo_nickname));
		System.setProperty("http.proxyPort", port);
		// The empty cached nickname blocks saving with its own message.
		back(R.string.nickname_undefined);
	}
}
