import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.GuideActivity;
import com.ixberix.ebook.activity.MainActivity;
import com.ixberix.ebook.activity.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void firstRunShowsVersionSavesBackendDataAndOpensGuide() throws Exception {
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		assertEquals("Version 1.0", ((TextView) welcome.findViewById(R.id.tv_version)).getText().toString());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		waitFor(() -> prefs().contains("interest") && prefs().contains("hotline"));
		assertEquals("4001234567", prefs().getString("hotline", ""));
		assertEquals(true, prefs().getString("interest", "").contains("\"Accounting\""));
	}

	@Test
	public void laterRunsOpenTheMainScreenAfterTheDelay() {
		prefs().edit().putBoolean("show_guide", true).commit();
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1400));
		idle();
		assertNull(shadowOf(welcome).getNextStartedActivity());
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		idle();
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void guideStartButtonOnTheLastPageOpensTheMainScreen() {
		GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.btn_start).getVisibility());
		pager.setCurrentItem(3);
		idle();
		View start = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.btn_start).getVisibility() == View.VISIBLE)
				start = pager.getChildAt(i).findViewById(R.id.btn_start);
		}
		start.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}
}
