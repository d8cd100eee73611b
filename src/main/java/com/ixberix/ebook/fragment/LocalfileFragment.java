/*
 * Shows the locally stored PDF books in a grid and lets the user add one through a file picker,
 * open one in the PDF viewer, or enter an edit mode to check several and delete them. Book rows
 * come from DBManager into list_book, and a map whose type is "add" is always appended at the end,
 * so the grid ends with an add tile; every loop over real books stops one short of the end to skip
 * it. flag_edit and flag_selectall are shared by the fragment and BookAdapter, and each change to
 * them or to list_book is followed by notifyDataSetChanged, so getView redraws the rows for the
 * current mode. Deleting removes database rows, reloads the list and leaves edit mode.
 */
package com.ixberix.ebook.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.ChoosePDFActivity;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.MainActivity;
import com.ixberix.ebook.util.DBManager;
import com.ixberix.ebook.view.MyDialog;
import com.ixberix.ebook.view.MyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LocalfileFragment extends Fragment {

	/**
	 * Root inflated in onCreateView; initViews looks up the fragment's own controls in it, so it
	 * must be set before initViews runs.
	 */
	private View view;

	private DBManager dbm;
	private MyToast toast;
	private BookAdapter adapter;

	private RelativeLayout rl_top;
	private RelativeLayout rl_top_delete;
	private LinearLayout ll_bottom;
	private LinearLayout ll_bottom_delete;
	private Button btn_top_cancel;
	private Button btn_bottom_checkall;
	private Button btn_bottom_delete;

	private RelativeLayout rl_upload; // 上传前
	private LinearLayout ll_local; // 上传后

	private Button btn_upload; // 上传
	private Button btn_edit; // 编辑

	private GridView gv;

	// 当前状态
	private boolean flag_edit = false; // 正常模式
	/**
	 * True when every real book is checked; it sets the check-all button's label and which way the
	 * next tap of that button goes.
	 */
	private boolean flag_selectall = false; // 全选

	/**
	 * Each real entry is a book row read by the keys "id", "path", "name", "size", "type" and
	 * "select", followed by one map holding only "type" = "add"; that last map has no "select"
	 * key, which is why the selection loops leave out the last index.
	 */
	private ArrayList<HashMap<String, Object>> list_book = new ArrayList<HashMap<String, Object>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_localfile, container, false);
		initViews();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when MainActivity.selected equals 1; otherwise the previously loaded list
		// stays.
		if (MainActivity.selected == 1) {
			getBook();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化界面控件.
	 */
	private void initViews() {
		dbm = new DBManager(getActivity());
		toast = new MyToast(getActivity());

		// The normal title bar and tab bar are looked up in the host activity, not in this
		// fragment's layout; edit mode hides them and shows the fragment's own delete bars in
		// their place.
		rl_top = (RelativeLayout) getActivity().findViewById(R.id.top_bar);
		rl_top_delete = (RelativeLayout) view.findViewById(R.id.top_delete);
		ll_bottom = (LinearLayout) getActivity().findViewById(R.id.bottom_tabs);
		ll_bottom_delete = (LinearLayout) view.findViewById(R.id.bottom_delete);

		btn_top_cancel = (Button) view.findViewById(R.id.btn_top_cancel);

		btn_bottom_checkall = (Button) view
				.findViewById(R.id.btn_bottom_checkall);
		btn_bottom_delete = (Button) view.findViewById(R.id.btn_bottom_delete);

		rl_upload = (RelativeLayout) view.findViewById(R.id.rl_upload);
		ll_local = (LinearLayout) view.findViewById(R.id.ll_local);

		btn_upload = (Button) view.findViewById(R.id.btn_upload);
		btn_edit = (Button) view.findViewById(R.id.btn_edit);

		gv = (GridView) view.findViewById(R.id.gv);
		// getBook uses dbm and the upload and local containers, so it must run after they are
		// assigned above.
		getBook();
		adapter = new BookAdapter();
		gv.setAdapter(adapter);

		// 进入编辑模式
		btn_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enterEditMode(true);
			}
		});

		// 退出编辑模式
		btn_top_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enterEditMode(false);
			}
		});

		// 全选设置
		btn_bottom_checkall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If every book is checked this unchecks all, otherwise it checks all; the redraw
				// makes the checkboxes follow.
				selectAll(!flag_selectall);
				adapter.notifyDataSetChanged();
			}
		});

		// 删除
		btn_bottom_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyDialog md = new MyDialog(getActivity(), R.style.dialog,
						new MyDialog.OnConfirmClickListener() {

							@Override
							public void confirm() {
								// false keeps the PDF files on storage and removes only the
								// database rows; getBook then replaces list_book with a fresh
								// query result, and leaving edit mode last clears the selection
								// flags on that new list.
								deleteBook(false);
								getBook();
								adapter.notifyDataSetChanged();
								enterEditMode(false);
							}

						}, getString(R.string.btn_yes), getString(R.string.btn_no),
						getString(R.string.alert_delete), true);
				md.show();
			}
		});

		// 添加书籍
		btn_upload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addBook();
			}
		});
	}

	/**
	 * 进入编辑模式.
	 */
	private void enterEditMode(boolean flag) {
		flag_edit = flag;
		if (!flag_edit) {
			// Leaving edit mode drops the selection, so the next edit starts with nothing checked.
			selectAll(false);
		}
		// notifyDataSetChanged reruns getView, which is where the checkboxes, the hidden add tile
		// and the row click behavior for the new mode are applied.
		adapter.notifyDataSetChanged();
		rl_top.setVisibility(flag_edit ? View.GONE : View.VISIBLE);
		ll_bottom.setVisibility(flag_edit ? View.GONE : View.VISIBLE);
		rl_top_delete.setVisibility(flag_edit ? View.VISIBLE : View.GONE);
		ll_bottom_delete.setVisibility(flag_edit ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the edit button's space in the layout during edit mode.
		btn_edit.setVisibility(flag_edit ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Checks or unchecks every book and sets the check-all button's label to match.
	 */
	private void selectAll(boolean select) {
		flag_selectall = select;
		if (flag_selectall) {
			btn_bottom_checkall.setText(getString(R.string.btn_cancelall));
		} else {
			btn_bottom_checkall.setText(getString(R.string.btn_selectall));
		}
		// Stops before the last index to leave out the add entry; with three books the size is 4
		// and indexes 0 to 2 are set.
		int num = list_book.size() - 1;
		for (int i = 0; i < num; i++) {
			list_book.get(i).put("select", flag_selectall);
		}
	}

	/**
	 * 获取本地数据.
	 */
	private void getBook() {
		list_book.clear();
		// The old list is cleared and then the field is replaced by the query result; the adapter
		// reads the field on every call, so it sees the new list.
		list_book = dbm.getLocalBook();
		// Tested before the add entry is appended: with no books, the upload prompt replaces the
		// grid container.
		if (list_book.size() == 0) {
			rl_upload.setVisibility(View.VISIBLE);
			ll_local.setVisibility(View.GONE);
		} else {
			rl_upload.setVisibility(View.GONE);
			ll_local.setVisibility(View.VISIBLE);
		}
		// Appended after the count check, so it never counts as a book; getView turns it into the
		// add tile.
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("type", "add");
		list_book.add(item);
	}

	/**
	 * 添加本地电子书.
	 */
	private void addBook() {
		Intent intent = new Intent(getActivity(), ChoosePDFActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_right_out,
				R.anim.push_right_in);
	}

	/**
	 * 打开本地电子书.
	 */
	private void openBook(String id, String path) {
		// The new last-open time is stored before the viewer starts.
		dbm.updateBookTime(id);

		Intent intent = new Intent(getActivity(), MuPDFActivity.class);
		// CLEAR_TOP finishes any activities above an existing viewer in the task, so the book
		// opens in that instance rather than stacking another on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Uri uri = Uri.parse(path);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.putExtra("isLocal", true);
		intent.putExtra("bookId", id);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.push_right_out,
				R.anim.push_right_in);
	}

	/**
	 * 删除书籍.
	 */
	private void deleteBook(boolean flag) {
		// Builds a comma list of the checked ids; when flag is true, each checked file is also
		// deleted from disk.
		String ids = "";
		int num = list_book.size() - 1;
		for (int i = 0; i < num; i++) {
			// Each real row must hold "select" and "id" entries, because toString is called on
			// their values directly.
			boolean select = Boolean.parseBoolean(list_book.get(i).get("select")
					.toString());
			if (select) {
				ids += list_book.get(i).get("id").toString() + ",";
				if (flag) {
					String path = list_book.get(i).get("path").toString();
					File file = new File(path);
					file.delete();
				}
			}
		}
		// With nothing checked, no database call is made and a toast asks the user to pick at
		// least one book.
		if (ids.length() == 0) {
			toast.show(getString(R.string.toast_selectone));
		} else {
			// Drops the trailing comma and wraps the list in parentheses: ids 3 and 7 give "3,7,"
			// and then "(3,7)", the form passed to deleteLocalBook.
			ids = "(" + ids.substring(0, ids.length() - 1) + ")";
			dbm.deleteLocalBook(ids);
		}
	}

	/**
	 * 判断是否全选.
	 */
	private boolean isSelectAll() {
		// Starts true and ANDs in each real row, so a list holding only the add entry counts as
		// all selected.
		boolean flag = true;
		int num = list_book.size() - 1;
		for (int i = 0; i < num; i++) {
			flag &= Boolean.parseBoolean(list_book.get(i).get("select").toString());
		}
		return flag;
	}

	/**
	 * @Description: 本地书籍Adapter.
	 */
	private class BookAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Includes the add entry, so the grid always has at least one cell.
			return list_book.size();
		}

		@Override
		public Object getItem(int position) {
			return list_book.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Views are recycled, and the ViewHolder kept in the tag saves repeated lookups; a
			// recycled view keeps the previous row's visibility, listeners and text, so each
			// branch below sets the state it depends on.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.item_localfile, null);
				viewHolder.local_file = (RelativeLayout) convertView.findViewById(R.id.local_file);
				viewHolder.upload_file = (RelativeLayout) convertView.findViewById(R.id.upload_file);

				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
				viewHolder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);

				viewHolder.cb_delete = (CheckBox) convertView.findViewById(R.id.cb_delete);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, Object> bookitem = list_book.get(position);

			String type = bookitem.get("type").toString();

			if (flag_edit) {
				if (type.equals("add")) {
					// In edit mode the add tile is hidden rather than removed, so grid positions
					// still match list indexes.
					convertView.setVisibility(View.GONE);
				} else {
					convertView.setVisibility(View.VISIBLE);
					convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.halftransparent));
					viewHolder.cb_delete.setVisibility(View.VISIBLE);
					// A recycled view's previous listener is dropped before the saved flag is
					// applied, so it cannot write this row's state onto its old position.
					viewHolder.cb_delete.setOnCheckedChangeListener(null);
					viewHolder.cb_delete.setChecked(Boolean.parseBoolean(bookitem.get("select").toString()));
					viewHolder.cb_delete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								buttonView.setBackgroundResource(R.drawable.checkbox_selected);
							} else {
								buttonView.setBackgroundResource(R.drawable.checkbox_unselect);
							}
							// Writes to the position captured for this bind, then recomputes
							// flag_selectall over all rows, so the check-all label flips when the
							// last book is checked or when any book is unchecked.
							list_book.get(position).put("select", isChecked);
							flag_selectall = isSelectAll();
							if (flag_selectall) {
								btn_bottom_checkall.setText(getString(R.string.btn_cancelall));
							} else {
								btn_bottom_checkall.setText(getString(R.string.btn_selectall));
							}
							adapter.notifyDataSetChanged();
						}
					});

					// Replaces the open and long-press listeners a recycled normal-mode view may
					// still hold, so tapping a row in edit mode does nothing and a long press is
					// not consumed.
					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
						}
					});
					convertView.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							return false;
						}
					});

					// 显示书籍相关信息
					viewHolder.tv_name.setText(bookitem.get("name").toString());
					viewHolder.tv_size.setText(getString(R.string.tv_size)
							+ bookitem.get("size").toString());
					// Edit mode always shows "pdf" as the type, while normal mode shows the stored
					// "type" value.
					viewHolder.tv_type.setText(getString(R.string.tv_type) + "pdf");
				}
			} else {
				convertView.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));

				viewHolder.cb_delete.setVisibility(View.GONE);

				// The add entry becomes the add tile, and clicking it opens the same picker as the
				// upload button.
				if (type.equals("add")) {
					viewHolder.local_file.setVisibility(View.GONE);
					viewHolder.upload_file.setVisibility(View.VISIBLE);
					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							addBook();
						}
					});
				} else {
					viewHolder.local_file.setVisibility(View.VISIBLE);
					viewHolder.upload_file.setVisibility(View.GONE);
					// Reads the id and path from list_book at click time, so the click uses
					// whatever row is at this position by then.
					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String id = list_book.get(position).get("id").toString();
							String path = list_book.get(position).get("path").toString();
							openBook(id, path);
						}
					});
					convertView.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							// A long press checks the pressed book first; enterEditMode(true)
							// keeps the existing selection, so that book appears already checked.
							list_book.get(position).put("select", true);
							enterEditMode(true);
							return true;
						}
					});

					// 显示书籍相关信息
					viewHolder.tv_name.setText(bookitem.get("name").toString());
					viewHolder.tv_size.setText(getString(R.string.tv_size)
							+ bookitem.get("size").toString());
					viewHolder.tv_type.setText(getString(R.string.tv_type)
							+ bookitem.get("type").toString());
				}
			}
			return convertView;
		}
	}

	// 存放控件的ViewHolder
	private class ViewHolder {
		/**
		 * The two alternative layouts inside item_localfile: a book card and the add tile,
		 * switched by the row type in normal mode.
		 */
		private RelativeLayout local_file;
		private RelativeLayout upload_file;
		private TextView tv_name;
		private TextView tv_type;
		private TextView tv_size;
		private CheckBox cb_delete;
	}
}
