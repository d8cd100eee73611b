/*
 * Checks the local database layer against a fresh Robolectric application. It covers bookmarks for
 * local books and for downloaded courses, the status of a downloaded course, and the order in
 * which courses are sorted for the shelf. Each test writes its own rows through DBManager and
 * reads them back. It then turns each returned row list into a list of one column, so that both
 * order and content can be compared in a single assertion.
 */
import static org.junit.Assert.assertEquals;

import com.ixberix.ebook.util.DBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	private final DBManager dbm = new DBManager(RuntimeEnvironment.getApplication());

	/**
	 * Keeps the order of the rows, so comparing the result with a list also checks sorting; a row
	 * without the key adds null.
	 */
	private static List<Object> ids(List<HashMap<String, Object>> rows, String key) {
		List<Object> ids = new ArrayList<Object>();
		for (Map<String, Object> row : rows)
			ids.add(row.get(key));
		return ids;
	}

	@Test
	public void bookmarksListNewestFirstByKindAndDelete() {
		long first = dbm.addLocalBookmark(false, "7", "guide", "intro", "1", "t1");
		long second = dbm.addLocalBookmark(false, "7", "guide", "later", "9", "t2");
		long keynote = dbm.addLocalBookmark(true, "7", "guide", "key", "4", "t3");
		// The boolean splits marks into two lists: false returns the two plain marks with the
		// newer one first, and their ids come back as strings.
		assertEquals(List.of(String.valueOf(second), String.valueOf(first)), ids(dbm.getLocalBookmark(false, "7"), "id"));
		assertEquals(List.of("key"), ids(dbm.getLocalBookmark(true, "7"), "summary"));
		// Deleting with the other flag leaves the mark in place, so the flag must match the one
		// used when adding.
		dbm.deleteLocalBookmark(false, String.valueOf(keynote));
		assertEquals(1, dbm.getLocalBookmark(true, "7").size());
		dbm.deleteLocalBookmark(true, String.valueOf(keynote));
		assertEquals(0, dbm.getLocalBookmark(true, "7").size());

		long course = dbm.addCourseBookmark(false, "101_1_7", "Basic accounting", "intro", "2", "1001", "t4");
		dbm.addCourseBookmark(true, "101_1_7", "Basic accounting", "key", "5", "1001", "t5");
		assertEquals(List.of("2"), ids(dbm.getCourseBookmark(false, "101_1_7", "1001"), "page"));
		// Course marks are read per course key and per member, so the mark stored for "1001" is
		// not seen under "1002".
		assertEquals(0, dbm.getCourseBookmark(false, "101_1_7", "1002").size());
		// As with local marks, a delete that names another member changes nothing.
		dbm.deleteCoureBookmark(false, String.valueOf(course), "1002");
		assertEquals(1, dbm.getCourseBookmark(false, "101_1_7", "1001").size());
		dbm.deleteCoureBookmark(false, String.valueOf(course), "1001");
		assertEquals(0, dbm.getCourseBookmark(false, "101_1_7", "1001").size());
		// Removing the downloaded course also clears its bookmarks, here the one added with true
		// that no delete call touched.
		dbm.deleteDownloadCourse("101", "1", "7", "1001");
		assertEquals(0, dbm.getCourseBookmark(true, "101_1_7", "1001").size());
	}

	/**
	 * Builds a course row in the shape a shelf course has in this test; only the id, type and open
	 * time differ between rows.
	 */
	private static HashMap<String, Object> course(String id, String type, String openTime) {
		HashMap<String, Object> c = new HashMap<String, Object>();
		c.put("courseId", id);
		c.put("courseCategory", "c");
		c.put("courseType", type);
		c.put("courseIdentity", "7");
		c.put("courseVersion", "1");
		c.put("courseName", "n" + id);
		c.put("openTime", openTime);
		c.put("status", "0");
		return c;
	}

	@Test
	public void courseStatusFollowsVersionAndOpeningAndSortingPutsOpenedFirst() {
		// A course that has not been downloaded reports "3".
		assertEquals("3", dbm.getCourseStatus("101", "1", "7", "0", "3"));
		dbm.addDownloadCourse("101", "1", "7", "3", "c", "n", "[]", "0");
		// Once downloaded, a larger version than the stored "3" reports "2", the same version
		// reports "0", and the fourth argument "1001" in place of "0" does not see the download at
		// all.
		assertEquals("2", dbm.getCourseStatus("101", "1", "7", "0", "4"));
		assertEquals("0", dbm.getCourseStatus("101", "1", "7", "0", "3"));
		assertEquals("3", dbm.getCourseStatus("101", "1", "7", "1001", "3"));
		dbm.openDownloadCourse("101", "1", "7", "0");
		// After opening, the status is the stored open time, and the row's status becomes the
		// integer 1.
		assertEquals(dbm.getCourse("0").get(0).get("openTime"), dbm.getCourseStatus("101", "1", "7", "0", "3"));
		assertEquals(1, dbm.getCourse("0").get(0).get("status"));

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		list.add(course("1", "1", "0"));
		list.add(course("2", "3", "0"));
		list.add(course("3", "0", "100"));
		list.add(course("4", "2", "200"));
		HashMap<String, Object> login = new HashMap<String, Object>();
		login.put("courseType", "login");
		list.add(login);
		// The login row is dropped, the opened courses come first with the later open time (200)
		// ahead of 100, and then "2" precedes "1".
		assertEquals(List.of("4", "3", "2", "1"), ids(dbm.sortCourse(list), "courseId"));
		// A second call on the same list must give the same order.
		assertEquals(List.of("4", "3", "2", "1"), ids(dbm.sortCourse(list), "courseId"));
	}
}
