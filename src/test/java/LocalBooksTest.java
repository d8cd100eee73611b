/*
 * Drives the local-files tab of the main screen. It covers adding PDFs from external storage
 * through the file chooser, the grid that lists them, opening one in the reader, and the edit mode
 * that selects and deletes books. Each test writes its PDFs first and opens the tab. It then picks
 * files in a chooser activity built from the intent the main screen fired. A pause and resume of
 * the main activity is what brings the picks into the grid. Deletions are checked both on screen
 * and in the database.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.ChoosePDFActivity;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.MainActivity;
import com.ixberix.ebook.util.DBManager;
import com.ixberix.ebook.view.MyDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalBooksTest extends AppTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private GridView gv;

	private File pdf(String name) throws Exception {
		// The tests rely on the chooser listing the files written here, since pick finds rows by
		// file name.
		File file = new File(Environment.getExternalStorageDirectory(), "Books/" + name);
		file.getParentFile().mkdirs();
		// The content is 15 bytes, which is the "Size: 15 B" the grid cell is expected to show.
		Files.write(file.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
		return file;
	}

	private void pick(Intent chooser, String name) {
		// The chooser is built from the main screen's own intent, so it runs with whatever that
		// screen put in it.
		ChoosePDFActivity choose = Robolectric.buildActivity(ChoosePDFActivity.class, chooser).setup().get();
		ListView list = choose.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Map<?, ?>) list.getAdapter().getItem(i)).get("name").equals(name))
				list.performItemClick(null, i, i);
		}
		// The chooser finishing after the click shows that the pick was handed back.
		assertTrue(choose.isFinishing());
	}

	private void openLocalTab() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// idle lets queued main-thread work from the tab switch finish before the grid is looked
		// up.
		main.findViewById(R.id.rl_localfile).performClick();
		idle();
		// The grid is looked up inside ll_local, because the bookshelf tab uses the same gv id.
		gv = (GridView) main.findViewById(R.id.ll_local).findViewById(R.id.gv);
	}

	private String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	@Test
	public void addBooksOnceEachAndOpenOne() throws Exception {
		pdf("guide.pdf");
		pdf("tax.pdf");
		openLocalTab();
		assertTrue(main.findViewById(R.id.rl_upload).isShown());
		main.findViewById(R.id.btn_upload).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// Picking the same file twice must add it only once: after the reload, the grid holds that
		// one book plus one more cell, for a count of 2.
		pick(chooser, "guide.pdf");
		pick(chooser, "guide.pdf");
		// The picked rows appear in the grid only after the activity is paused and resumed.
		controller.pause().resume();
		assertEquals(2, gv.getAdapter().getCount());
		assertTrue(main.findViewById(R.id.ll_local).isShown());
		View book = gv.getAdapter().getView(0, null, gv);
		assertEquals("guide", text(book, R.id.tv_name));
		assertEquals("Type: pdf", text(book, R.id.tv_type));
		assertEquals("Size: 15 B", text(book, R.id.tv_size));

		// With one book, the second cell is the add cell, and clicking it starts the chooser
		// again.
		gv.getAdapter().getView(1, null, gv).performClick();
		pick(shadowOf(main).getNextStartedActivity(), "tax.pdf");
		controller.pause().resume();
		assertEquals(3, gv.getAdapter().getCount());
		Map<?, ?> first = (Map<?, ?>) gv.getAdapter().getItem(0);
		gv.getAdapter().getView(0, null, gv).performClick();
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), reader.getComponent().getClassName());
		// The reader gets the item's file path as the intent data, along with an isLocal flag set
		// to true.
		assertEquals(first.get("path"), reader.getData().getPath());
		assertTrue(reader.getBooleanExtra("isLocal", false));
	}

	@Test
	public void editSelectsAndDeletesAfterTheConfirm() throws Exception {
		pdf("guide.pdf");
		pdf("tax.pdf");
		openLocalTab();
		for (String name : new String[] { "guide.pdf", "tax.pdf" }) {
			main.findViewById(R.id.btn_upload).performClick();
			pick(shadowOf(main).getNextStartedActivity(), name);
		}
		controller.pause().resume();
		DBManager dbm = new DBManager(main);
		// After both picks the grid holds two books and the add cell; the first item's id ties the
		// bookmark below to that book.
		Map<?, ?> first = (Map<?, ?>) gv.getAdapter().getItem(0);
		String bookId = (String) first.get("id");
		// This bookmark exists only to check that deleting the book also deletes its bookmarks.
		dbm.addLocalBookmark(false, bookId, "guide", "intro", "3", "2026-12-01");

		main.findViewById(R.id.btn_edit).performClick();
		assertTrue(main.findViewById(R.id.bottom_delete).isShown());
		assertEquals(View.GONE, main.findViewById(R.id.top_bar).getVisibility());
		// Delete with nothing selected still asks for confirmation, and OK then warns that one
		// book must be selected.
		main.findViewById(R.id.btn_bottom_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		expectToast(R.string.toast_selectone);
		// A dialog built without a confirm listener just closes on OK.
		MyDialog plain = new MyDialog(main);
		plain.show();
		plain.findViewById(R.id.dialog_button_ok).performClick();
		assertFalse(plain.isShowing());
		// Select all switches its label to "Cancel all", and a second tap switches it back.
		main.findViewById(R.id.btn_bottom_checkall).performClick();
		assertEquals("Cancel all", ((TextView) main.findViewById(R.id.btn_bottom_checkall)).getText().toString());
		main.findViewById(R.id.btn_bottom_checkall).performClick();
		assertEquals("Select all", ((TextView) main.findViewById(R.id.btn_bottom_checkall)).getText().toString());
		main.findViewById(R.id.btn_top_cancel).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar).getVisibility());

		// A long press enters edit mode and selects the pressed book.
		gv.getAdapter().getView(0, null, gv).performLongClick();
		assertTrue(main.findViewById(R.id.bottom_delete).isShown());
		// Its check box, drawn again for the other book, leaves it selected.
		gv.getAdapter().getView(1, gv.getAdapter().getView(0, null, gv), gv);
		assertEquals(true, ((Map<?, ?>) gv.getAdapter().getItem(0)).get("select"));
		main.findViewById(R.id.btn_bottom_delete).performClick();
		// Cancel in the confirm dialog keeps both books.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick();
		assertEquals(2, dbm.getLocalBook().size());
		main.findViewById(R.id.btn_bottom_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		assertEquals(1, dbm.getLocalBook().size());
		// The deleted book's path is no longer found, so its id reads "0", and its bookmark is
		// gone too.
		assertEquals("0", dbm.getLocalBookId((String) first.get("path")));
		assertEquals(0, dbm.getLocalBookmark(false, bookId).size());
		// The grid now holds one book plus the add cell, and leaving edit mode brings the top bar
		// back.
		assertEquals(2, gv.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar).getVisibility());
	}
}
