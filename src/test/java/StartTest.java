import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.GuideActivity;
import com.ixberix.ebook.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
