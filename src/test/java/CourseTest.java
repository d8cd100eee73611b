import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.MainActivity;
import com.ixberix.ebook.util.DBManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CourseTest extends AppTest {

	private MainActivity main;
	private GridView gv;

	private Map<?, ?> cell(int position) {
		return (Map<?, ?>) gv.getAdapter().getItem(position);
	}

	private View cellView(int position) {
		return gv.getAdapter().getView(position, null, gv);
	}

	private void openBookshelf(int courses) throws Exception {
		main = MainScreenTest.startMain();
		gv = (GridView) main.findViewById(R.id.gv);
		waitFor(() -> gv.getAdapter().getCount() == courses);
	}

	@Test
	public void downloadOpenAndDeleteACourse() throws Exception {
		openBookshelf(2);
		assertEquals("3", cell(0).get("status"));
		cellView(0).performClick();
		expectToast(R.string.download_finish);
		assertEquals("0", cell(0).get("status"));
		assertEquals(View.VISIBLE, cellView(0).findViewById(R.id.iv_new).getVisibility());
		File course = new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixberix.ebook/0/101_1_7");
		for (String pdf : new String[] { "11_111/lesson1.pdf", "11_112/lesson2.pdf" }) {
			assertTrue(new String(Files.readAllBytes(new File(course, pdf).toPath()), "ISO-8859-1").startsWith("%PDF-1.4\n1 0 obj"));
		}
		assertEquals(1, new File(course, "11_111").list().length);
		assertFalse(new File(course, "11_111.zip").exists());
		assertEquals(1, new DBManager(main).getCourse("0").size());

		cellView(0).performClick();
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(new File(course, "11_111/lesson1.pdf").getAbsolutePath(), reader.getData().getPath());
		assertFalse("0".equals(new DBManager(main).getCourseStatus("101", "1", "7", "0", "3")));

		cellView(0).findViewById(R.id.btn_course_delete).performClick();
		assertFalse(course.exists());
		assertEquals("3", new DBManager(main).getCourseStatus("101", "1", "7", "0", "3"));
		assertEquals("2", cell(0).get("status"));
		assertEquals(View.GONE, cellView(0).findViewById(R.id.btn_course_delete).getVisibility());
		assertEquals("login", cell(1).get("courseType"));
	}

	@Test
	public void aNewerVersionReplacesTheDownloadedOne() throws Exception {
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
		System.setProperty("http.proxyPort", "1");
		openBookshelf(2);
		assertEquals("Basic accounting", cell(0).get("courseName"));
		assertEquals("login", cell(1).get("courseType"));
		new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixberix.ebook/0/101_1_7/11_111/lesson1.pdf").delete();
		new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixberix.ebook/0/101_1_7/11_112/lesson2.pdf").delete();
		cellView(0).performClick();
		expectToast(R.string.no_files);
	}

	@Test
	public void aFailedDownloadLeavesTheCourseToDownload() throws Exception {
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
	}
}
