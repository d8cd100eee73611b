import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Starts the backend stand-in for each test and points the JVM's HTTP proxy at it. */
public abstract class AppTest {

	protected BackendServer server;

	@Before
	public void startBackend() throws Exception {
		server = new BackendServer(new File("stubs/server"), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// MyToast drops a repeat of the last text within 2 s; the clock restarts with each test.
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ebook", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, while background work reaches the backend. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
