import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixberix.ebook.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the app as its user does, under Robolectric with the backend stand-in, and prints what
 * each screen shows. Not part of the test run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		BackendServer server = new BackendServer(new File("stubs/server"), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		Activity screen = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		while (screen != null) {
			settle();
			print(screen);
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null && screen.findViewById(R.id.viewpager) != null) {
				// The guide: page to the last page and press its start button.
				ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				settle();
				for (int i = 0; i < pager.getChildCount(); i++) {
					View start = pager.getChildAt(i).findViewById(R.id.btn_start);
					if (start.getVisibility() == View.VISIBLE) {
						System.out.println("  (presses \"" + ((TextView) start).getText() + "\")");
						start.performClick();
					}
				}
				next = shadowOf(screen).getNextStartedActivity();
			} else if (next == null && screen.findViewById(R.id.tv_version) != null) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
				settle();
				next = shadowOf(screen).getNextStartedActivity();
			}
			screen = next == null ? null : start(next);
		}
		server.stop();
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets the screen's network work come back. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println(indent + "[" + i + "]");
				print(list.getAdapter().getView(i, null, list), indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
