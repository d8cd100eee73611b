/*
 * Exercises the main screen: the bookshelf grid for a visitor and for a logged-in member,
 * switching between the bookshelf and local-files tabs, the slide-out settings menu with logout
 * and feedback, and the back key that exits the app. Course lists and the avatar load in the
 * background, so the tests wait for the grid count or the bitmap before asserting. startMain and
 * text are package-visible so that ProfileTest can reuse them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.LoginActivity;
import com.ixberix.ebook.activity.MainActivity;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {

	/**
	 * setupActivity takes the activity through create, start and resume, so its views are ready on
	 * return.
	 */
	static MainActivity startMain() {
		return Robolectric.setupActivity(MainActivity.class);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void loggedOutShowsVisitorCoursesLoginCellAndTabs() throws Exception {
		MainActivity main = startMain();
		GridView gv = (GridView) main.findViewById(R.id.gv);
		// A visitor sees one visitor course plus a login cell, two cells in all.
		waitFor(() -> gv.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_register).getVisibility());
		View course = gv.getAdapter().getView(0, null, gv);
		assertEquals("Basic accounting", ((TextView) course.findViewById(R.id.tv_course_name)).getText().toString());
		View login = gv.getAdapter().getView(1, null, gv);
		// The second cell is the login cell, and tapping it starts the login screen.
		assertEquals(View.VISIBLE, login.findViewById(R.id.bookshelf_login).getVisibility());
		login.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.rl_localfile).performClick();
		idle();
		assertEquals("Local files", text(main, R.id.tv_title));
		// The selected tab shows green text and a plain green background with no image. The other
		// tab's background is fully transparent.
		int green = main.getResources().getColor(R.color.green);
		assertEquals(green, ((TextView) main.findViewById(R.id.tv_localfile)).getCurrentTextColor());
		assertEquals(green, ((ColorDrawable) main.findViewById(R.id.iv_localfile).getBackground()).getColor());
		assertNull(((ImageView) main.findViewById(R.id.iv_localfile)).getDrawable());
		assertEquals(0, ((ColorDrawable) main.findViewById(R.id.iv_bookshelf).getBackground()).getAlpha());
		// The local tab shows either its list or the upload prompt, depending on whether any books
		// are stored.
		assertTrue(main.findViewById(R.id.ll_local).isShown() || main.findViewById(R.id.rl_upload).isShown());
		assertFalse(gv.isShown());
		main.findViewById(R.id.rl_bookshelf).performClick();
		idle();
		assertEquals("E-Book", text(main, R.id.tv_title));
		assertTrue(gv.isShown());
	}

	@Test
	public void loggedInShowsNicknameAndMemberCoursesThenLogsOutFromTheMenu() throws Exception {
		logIn("13800000001", "secret1");
		MainActivity main = startMain();
		GridView gv = (GridView) main.findViewById(R.id.gv);
		waitFor(() -> gv.getAdapter().getCount() == 2);
		assertEquals("Annie", text(main, R.id.tv_username));
		View avatar = main.findViewById(R.id.iv_user_head);
		// The avatar counts as loaded only once its background is a bitmap drawable that holds a
		// bitmap.
		waitFor(() -> avatar.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getBackground()).getBitmap() != null);
		// When logged in, the login button is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_login).getVisibility());
		// The member's course list differs from the visitor's, so the first course name shows
		// which list was loaded.
		assertEquals("Corporate finance", ((TextView) gv.getAdapter().getView(0, null, gv).findViewById(R.id.tv_course_name)).getText().toString());

		View menu = main.findViewById(R.id.slide_setting);
		assertFalse(menu.isShown());
		main.findViewById(R.id.ib_setting).performClick();
		// The settings button toggles the slide menu; the second tap at the end of the test hides
		// it again.
		assertTrue(menu.isShown());
		main.findViewById(R.id.btn_slide_logout).performClick();
		// Logout resets the stored member id to "0" and shows both login buttons.
		assertEquals("0", prefs().getString("user_members_id", ""));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_slide_login).getVisibility());
		// The grid then reloads as it does for a visitor, with the login cell second.
		waitFor(() -> gv.getAdapter().getCount() == 2
				&& "login".equals(((java.util.Map<?, ?>) gv.getAdapter().getItem(1)).get("courseType")));
		main.findViewById(R.id.ib_setting).performClick();
		assertFalse(menu.isShown());
	}

	@Test
	public void feedbackGoesToTheServiceWithTheContact() throws Exception {
		logIn("13800000001", "secret1");
		MainActivity main = startMain();
		main.findViewById(R.id.ib_setting).performClick();
		main.findViewById(R.id.rl_feedback).performClick();
		assertTrue(main.findViewById(R.id.slide_feedback).isShown());
		main.findViewById(R.id.mBtnFeedBackCommit).performClick();
		// An empty message is refused with a toast.
		expectToast(R.string.content_unfilled);
		type(main, R.id.feedEditText, "Please add more tax courses");
		main.findViewById(R.id.mBtnFeedBackCommit).performClick();
		expectToast(R.string.feedback_success);
		// The last delivered conversation message must be the typed text.
		assertEquals("Please add more tax courses", Conversation.delivered.get(Conversation.delivered.size() - 1).content);
		// The contact sent with the feedback joins the nickname and the login name with a slash.
		assertEquals("Annie/13800000001", new FeedbackAgent(main).getUserInfo().getContact().get("plain"));
		// The settings menu is still shown after sending.
		assertTrue(main.findViewById(R.id.slide_setting).isShown());
	}

	@Test
	public void backTwiceWithinTwoSecondsExitsAndTheNextStartShowsTheBookshelf() throws Exception {
		MainActivity main = startMain();
		// The portrait orientation is read from the activity's declared info, not from the current
		// screen state.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				main.getPackageManager().getActivityInfo(main.getComponentName(), 0).screenOrientation);
		main.findViewById(R.id.rl_localfile).performClick();
		idle();
		// A second activity is opened to check that exiting closes it too.
		Activity login = Robolectric.setupActivity(LoginActivity.class);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// The first back press shows the exit toast and keeps the screen open.
		assertEquals(main.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A second back press right after finishes the main screen, and the login screen with it.
		assertTrue(main.isFinishing());
		assertTrue(login.isFinishing());

		// A fresh start opens on the bookshelf, not on the local tab chosen before.
		main = startMain();
		GridView gv = (GridView) main.findViewById(R.id.gv);
		waitFor(() -> gv.getAdapter().getCount() == 2);
		assertTrue(gv.isShown());
		main.findViewById(R.id.rl_localfile).performClick();
		idle();
		assertEquals("Local files", text(main, R.id.tv_title));
	}
}
