import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.LoginActivity;
import com.ixberix.ebook.view.MyToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend stand-in for each test and points the JVM's HTTP proxy at it. */
public abstract class AppTest {

	protected BackendServer server;

	@Before
	public void startBackend() throws Exception {
		server = new BackendServer(new File("stubs/server"), 0);
		// HttpURLConnection sends every http request through this proxy, so all app traffic
		// reaches the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port is read back from the server, not fixed.
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Reset per test so a toast from an earlier test cannot suppress one here.
		forgetLastToast();
		// The app's download paths check that storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
		// Up to 1000 rounds of 10 ms, about 10 s, running the main looper each round so posted
		// callbacks get to run.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MyToast drops a repeat of its last text within 2 s of real time; tests expect each toast. */
	private static void forgetLastToast() throws ReflectiveOperationException {
		Field last = MyToast.class.getDeclaredField("mTextLast");
		last.setAccessible(true);
		last.set(null, "");
	}

	/** Waits for the toast, then clears it. */
	protected static void expectToast(int resId) throws Exception {
		expectToast(RuntimeEnvironment.getApplication().getString(resId));
	}

	protected static void expectToast(String text) throws Exception {
		// Same bound as waitFor, about 10 s.
		for (int i = 0; i < 1000 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		// Clearing both lets the next expectToast wait for a new toast, even one with the same
		// text.
		ShadowToast.reset();
		forgetLastToast();
	}

	protected static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Logs in on the login screen, as a user does. */
	protected static void logIn(String user, String password) throws InterruptedException {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.et_username, user);
		type(login, R.id.et_password, password);
		login.findViewById(R.id.btn_login).performClick();
		// Login counts as done once the login screen finishes.
		waitFor(login::isFinishing);
	}
}
