/*
 * Lists every PDF found under external storage and, when one is tapped, stores it as a local book
 * and closes. onCreate fills files with a recursive scan, then builds one icon-and-name row per
 * file in the same order, so a list position indexes files directly. If the scan finds nothing,
 * the list stays empty and a toast is shown.
 */
package com.artifex.mupdfdemo;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ixberix.ebook.R;
import com.ixberix.ebook.application.EbookApplication;
import com.ixberix.ebook.util.DBManager;
import com.ixberix.ebook.view.MyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择存储卡上的PDF文件，加入本地书架
 */
public class ChoosePDFActivity extends ListActivity {

	/**
	 * Filled once by findPDF during onCreate; adapter row positions match the indexes here.
	 */
	private List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		EbookApplication.getInstance().addActivity(this);
		findPDF(Environment.getExternalStorageDirectory());
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (File file : files) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", R.drawable.ic_doc);
			item.put("name", file.getName());
			items.add(item);
		}
		setListAdapter(new SimpleAdapter(this, items, R.layout.picker_entry, new String[] { "icon", "name" },
				new int[] { R.id.icon, R.id.name }));
		if (files.isEmpty()) {
			new MyToast(this).show(getString(R.string.no_files));
		}
	}

	private void findPDF(File dir) {
		// listFiles returns null for a directory that cannot be read, which ends this branch of
		// the scan quietly.
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (File file : list) {
			// Subdirectories are searched depth-first, and the suffix test ignores case, so
			// "Notes.PDF" is included.
			if (file.isDirectory()) {
				findPDF(file);
			} else if (file.getName().toLowerCase().endsWith(".pdf")) {
				files.add(file);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = files.get(position);
		DBManager dbm = new DBManager(this);
		// The book is added only when getLocalBookId returns "0" for this absolute path; any other
		// id leaves the database unchanged, and the screen closes either way.
		if (dbm.getLocalBookId(file.getAbsolutePath()).equals("0")) {
			// Removes the last four characters, which the suffix test guarantees are the
			// extension: "Notes.PDF" becomes "Notes".
			String name = file.getName().substring(0, file.getName().length() - 4);
			dbm.addLocalBook(name, "pdf", Formatter.formatFileSize(this, file.length()), file.getAbsolutePath());
		}
		finish();
	}
}
