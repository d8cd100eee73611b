/*
 * Robolectric tests of the bookshelf grid in MainActivity, run against the backend that AppTest
 * starts and routes HTTP to through the proxy settings. Tests read grid cells through the adapter,
 * either as maps with keys such as status, courseName and courseType or as freshly drawn views.
 * They compare those cells with files under external storage and with DBManager records. Covered
 * cases are downloading, opening, deleting, replacing an older version, offline use, failed and
 * broken archives, and screens destroyed while background work is pending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.MainActivity;
import com.ixberix.ebook.util.DBManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CourseTest extends AppTest {

	/**
	 * A fresh folder for each test, used to build a second backend data set.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainActivity main;
	private GridView gv;

	private Map<?, ?> cell(int position) {
		return (Map<?, ?>) gv.getAdapter().getItem(position);
	}

	/**
	 * Passing null as the recycled view draws a new cell on every call, so each check sees the
	 * current state.
	 */
	private View cellView(int position) {
		return gv.getAdapter().getView(position, null, gv);
	}

	/**
	 * The course list loads in the background, so this waits until the grid holds the expected
	 * number of cells.
	 */
	private void openBookshelf(int courses) throws Exception {
		main = MainScreenTest.startMain();
		gv = (GridView) main.findViewById(R.id.gv);
		waitFor(() -> gv.getAdapter().getCount() == courses);
	}

	/** Waits until the app's background tasks so far are done; their results wait on the main looper. */
	private static void awaitBackgroundTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in the order they were submitted, so the count-down
		// happens only after every earlier task; ten seconds is the limit.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** Taps the cell, then runs the main looper a task at a time until its chapters begin to download. */
	private void startDownload(int position) throws InterruptedException {
		cellView(position).performClick();
		awaitBackgroundTasks();
		// Runs one task at a time so the loop stops as soon as status reads "4", before a later
		// task moves it on; 100 tasks is the limit.
		for (int i = 0; i < 100 && !"4".equals(cell(position).get("status")); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("4", cell(position).get("status"));
	}

	@Test
	public void downloadOpenAndDeleteACourse() throws Exception {
		openBookshelf(2);
		// Before download the first course reads "3"; after one tap it reads "0" and shows the new
		// badge.
		assertEquals("3", cell(0).get("status"));
		cellView(0).performClick();
		expectToast(R.string.download_finish);
		assertEquals("0", cell(0).get("status"));
		assertEquals(View.VISIBLE, cellView(0).findViewById(R.id.iv_new).getVisibility());
		// The directory below the package is "0" here and "1001" once member 1001 logs in, the
		// same id passed to the DBManager calls.
		File course = new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixberix.ebook/0/101_1_7");
		for (String pdf : new String[] { "11_111/lesson1.pdf", "11_112/lesson2.pdf" }) {
			// Decoded as ISO-8859-1 so each byte maps to exactly one character and the PDF header
			// compares byte for byte.
			assertTrue(new String(Files.readAllBytes(new File(course, pdf).toPath()), "ISO-8859-1").startsWith("%PDF-1.4\n1 0 obj"));
		}
		// Each chapter directory holds only its extracted PDF, and the archive has been removed.
		assertEquals(1, new File(course, "11_111").list().length);
		assertFalse(new File(course, "11_111.zip").exists());
		assertEquals(1, new DBManager(main).getCourse("0").size());

		cellView(0).performClick();
		// A second tap opens the first lesson in MuPDFActivity, and afterwards the record's status
		// is no longer "0".
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(new File(course, "11_111/lesson1.pdf").getAbsolutePath(), reader.getData().getPath());
		assertFalse("0".equals(new DBManager(main).getCourseStatus("101", "1", "7", "0", "3")));

		cellView(0).findViewById(R.id.btn_course_delete).performClick();
		// Deleting removes the course directory. The record returns to "3", the cell shows "2"
		// without a delete button, and the second cell is still the login cell.
		assertFalse(course.exists());
		assertEquals("3", new DBManager(main).getCourseStatus("101", "1", "7", "0", "3"));
		assertEquals("2", cell(0).get("status"));
		assertEquals(View.GONE, cellView(0).findViewById(R.id.btn_course_delete).getVisibility());
		assertEquals("login", cell(1).get("courseType"));
	}

	@Test
	public void aNewerVersionReplacesTheDownloadedOne() throws Exception {
		// Seeds a record for course 101 and member "0" with "2" as the fourth argument, so the
		// cell starts at "2". After the download, exactly one record remains for member "0", with
		// status "0".
		new DBManager(RuntimeEnvironment.getApplication()).addDownloadCourse("101", "1", "7", "2", "Accounting",
				"Basic accounting", "[]", "0");
		openBookshelf(2);
		assertEquals("2", cell(0).get("status"));
		cellView(0).performClick();
		expectToast(R.string.download_finish);
		assertEquals(1, new DBManager(main).getCourse("0").size());
		assertEquals("0", new DBManager(main).getCourseStatus("101", "1", "7", "0", "3"));
		cellView(0).performClick();
		assertEquals(MuPDFActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineShowsTheDownloadedCourses() throws Exception {
		openBookshelf(2);
		cellView(0).performClick();
		expectToast(R.string.download_finish);
		// Port 1 makes every proxied request fail, so the second bookshelf is built from stored
		// records only.
		System.setProperty("http.proxyPort", "1");
		openBookshelf(2);
		assertEquals("Basic accounting", cell(0).get("courseName"));
		assertEquals("login", cell(1).get("courseType"));
		// With both lesson files deleted, a tap has nothing to open and shows the no-files toast.
		new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixberix.ebook/0/101_1_7/11_111/lesson1.pdf").delete();
		new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixberix.ebook/0/101_1_7/11_112/lesson2.pdf").delete();
		cellView(0).performClick();
		expectToast(R.string.no_files);
	}

	@Test
	public void aFailedDownloadLeavesTheCourseToDownload() throws Exception {
		// As member 1001, the first cell is course 102, whose download fails: network-error toast,
		// cell "2", record "3".
		logIn("13800000001", "secret1");
		openBookshelf(2);
		assertEquals("Corporate finance", cell(0).get("courseName"));
		cellView(0).performClick();
		expectToast(R.string.no_net_exception);
		assertEquals("2", cell(0).get("status"));
		assertEquals("3", new DBManager(main).getCourseStatus("102", "2", "7", "1001", "1"));

		// The next course finishes only once all of its chapters are in.
		assertEquals("Basic accounting", cell(1).get("courseName"));
		cellView(1).performClick();
		expectToast(R.string.download_finish);
		assertTrue(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.ixberix.ebook/1001/101_1_7/11_112/lesson2.pdf").exists());
		assertEquals("0", cell(1).get("status"));

		// A chapter archive that arrives broken fails the download too.
		File data = tmp.newFolder();
		// The new data set copies the backend file and course 101's archive but replaces course
		// 102's archive with bytes that are not a zip. Both directories are created first because
		// Files.copy and Files.write need the parent to exist.
		File uploads = new File(data, "files/files.ebook-host.example/share/v/Uploads");
		new File(uploads, "course101").mkdirs();
		new File(uploads, "course102").mkdirs();
		Files.copy(new File("stubs/server/backend.data").toPath(), new File(data, "backend.data").toPath());
		Files.copy(new File("stubs/server/files/files.ebook-host.example/share/v/Uploads/course101/11_111.zip").toPath(),
				new File(uploads, "course101/11_111.zip").toPath());
		Files.write(new File(uploads, "course102/21_211.zip").toPath(), "not a zip".getBytes());
		// The restarted server listens on a new port, so the proxy property is updated as well.
		server.stop();
		server = new BackendServer(data, 0);
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		cellView(0).performClick();
		expectToast(R.string.no_net_exception);
		assertEquals("2", cell(0).get("status"));
		assertEquals("3", new DBManager(main).getCourseStatus("102", "2", "7", "1001", "1"));
	}

	@Test
	public void aDownloadingCourseKeepsItsCell() throws Exception {
		DBManager dbm = new DBManager(RuntimeEnvironment.getApplication());
		// Seeds and opens a record for course 101 and member 1001, so after login the bookshelf
		// has two cells, with Corporate finance second.
		dbm.addDownloadCourse("101", "1", "7", "3", "Accounting", "Basic accounting", "[]", "1001");
		dbm.openDownloadCourse("101", "1", "7", "1001");
		logIn("13800000001", "secret1");
		openBookshelf(2);
		assertEquals("Corporate finance", cell(1).get("courseName"));
		// Drawn before the download starts, so the later tap goes through a view holding stale
		// content.
		View drawnBefore = cellView(1);
		startDownload(1);
		// Tapping the downloading course, drawn on a view that showed it before, starts nothing.
		gv.getAdapter().getView(1, drawnBefore, gv).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Deleting the course above moves the download to the top; its failure lands on it.
		cellView(0).findViewById(R.id.btn_course_delete).performClick();
		assertEquals("Corporate finance", cell(0).get("courseName"));
		expectToast(R.string.no_net_exception);
		assertEquals("2", cell(0).get("status"));
		assertEquals("2", cell(1).get("status"));
	}

	@Test
	public void leavingTheBookshelfWhileItWaitsKeepsTheAppRunning() throws Exception {
		// A controller keeps hold of the activity so the test can take it through pause, stop and
		// destroy itself.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		gv = (GridView) screen.get().findViewById(R.id.gv);
		waitFor(() -> gv.getAdapter().getCount() == 2);
		startDownload(0);
		// The download keeps running after its screen is destroyed and still records status "0".
		screen.pause().stop().destroy();
		DBManager dbm = new DBManager(RuntimeEnvironment.getApplication());
		waitFor(() -> "0".equals(dbm.getCourseStatus("101", "1", "7", "0", "3")));

		// The course list of a member the backend does not know, held back, comes after the screen is gone.
		CompletableFuture<Void> left = new CompletableFuture<Void>();
		// Blocks the serial executor until left completes, so the next screen's background work
		// waits behind it.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(left::join);
		prefs().edit().putString("user_members_id", "999").commit();
		// The screen is created and destroyed while its queued work is still blocked.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		left.complete(null);
		awaitBackgroundTasks();
		// Releasing the executor and running the looper delivers the late result to a destroyed
		// screen; the test passes if none of this throws.
		idle();
	}
}
