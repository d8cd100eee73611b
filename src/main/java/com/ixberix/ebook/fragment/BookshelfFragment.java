/*
 * Shows the signed-in member's courses as a grid of cells and manages each course's local copy: it
 * fetches the course list, downloads and unpacks chapter archives, opens a chapter in
 * MuPDFActivity and deletes a course's files. onResume asks Webservice for the list on a
 * background task, merges each entry with the open and download state stored by DBManager, sorts
 * it and, when no member is signed in, appends a login cell. CourseAdapter then draws each cell
 * from the shared list_course according to its status string. Clicking a cell that needs
 * downloading fetches the course detail, flattens its series into chapters and queues one
 * DownloadManager task per chapter, whose callbacks update the cell's progress, extract the
 * archive and gather its PDFs. Files live under a per-member folder on external storage, with one
 * folder per course named from its id, type and identity and one subfolder per chapter.
 */
package com.ixberix.ebook.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.AsyncTask;
import com.artifex.mupdfdemo.MuPDFActivity;
import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.LoginActivity;
import com.ixberix.ebook.activity.MainActivity;
import com.ixberix.ebook.download.DownloadManager;
import com.ixberix.ebook.download.DownloadService;
import com.ixberix.ebook.util.DBManager;
import com.ixberix.ebook.util.DecompressUtil;
import com.ixberix.ebook.view.MyGridView;
import com.ixberix.ebook.view.MyToast;
import com.ixberix.ebook.view.MyWatingDialog;
import com.ixberix.ebook.ws.Webservice;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Course cells carry a status string: "0" downloaded and never opened, "1" downloaded and opened,
 * "2" or "3" needs downloading, and "4" downloading, with a "progress" fraction in the map.
 */
public class BookshelfFragment extends Fragment {

	private View view;
	private SharedPreferences sp;
	private CourseAdapter adapter;
	private DBManager dbm;
	private MyToast toast;
	private MyWatingDialog dialog;
	private TextView tv_tel;
	private MyGridView gv;

	/**
	 * "0" stands for no signed-in member; it decides the login cell, the hotline text and which
	 * per-member folder and database rows are used.
	 */
	private String membersId = "0";
	/**
	 * Shared by the adapter, the async tasks and the download callbacks; sortCourse and the
	 * offline path replace the whole list object, so positions captured earlier may no longer
	 * match.
	 */
	private ArrayList<HashMap<String, Object>> list_course = new ArrayList<HashMap<String, Object>>();

	/**
	 * Obtained from DownloadService in initViews; its download info list is backed up when the
	 * view is destroyed.
	 */
	private DownloadManager downloadManager;
	/**
	 * Number of chapters of the current download that have finished; onLoading uses it as the
	 * whole-chapter part of the progress, and it is reset to 0 on completion or failure.
	 */
	private int currentPos = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_bookshelf, container, false);
		initViews();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only reloads when the bookshelf tab is the selected one, so returning to another tab
		// does not trigger a network call here.
		if (MainActivity.selected == 0) {
			membersId = sp.getString("user_members_id", "0");
			getCourseList();

			// The hotline line is shown only to a signed-in member.
			if (membersId.equals("0")) {
				tv_tel.setVisibility(View.GONE);
			} else {
				tv_tel.setVisibility(View.VISIBLE);
			}
		}
	}

    @Override
    public void onDestroyView(){
        try {
			if (downloadManager != null) {
				// Persists the queued downloads so they can be restored later; a database error is
				// only logged so the view can still be torn down.
				downloadManager.backupDownloadInfoList();
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}

		// Dismissing here stops a waiting dialog from outliving the view it was shown over.
		if (dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

	private void initViews() {
		// All later reads of "user_members_id" and "hotline" come from this private preferences
		// file.
		sp = getActivity().getSharedPreferences("ebook", Context.MODE_PRIVATE);
		dbm = new DBManager(getActivity());
		toast = new MyToast(getActivity());
		dialog = new MyWatingDialog(getActivity());

		// Must be set before any cell is clicked, since download() queues its tasks on this
		// manager.
		downloadManager = DownloadService.getDownloadManager(getActivity());

		tv_tel = (TextView) view.findViewById(R.id.tv_tel);
		// Falls back to a built-in hotline number when none has been saved.
		tv_tel.setText(getActivity().getString(R.string.see_more) + sp.getString("hotline", "4000000000"));

		gv = (MyGridView) view.findViewById(R.id.gv);
		adapter = new CourseAdapter();
		gv.setAdapter(adapter);
	}

	/**
	 * Appends the login cell at the end, so callers run it after sortCourse; a signed-in member
	 * gets no extra cell, just a redraw.
	 */
	private void isLogin() {
		membersId = sp.getString("user_members_id", "0");
		if (membersId.equals("0")) {
			HashMap<String, Object> hashmap = new HashMap<String, Object>();
			hashmap.put("courseType", "login");
			list_course.add(hashmap);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs the network call off the main thread and rebuilds list_course on the main thread in
	 * onPostExecute; the waiting dialog covers the whole round trip.
	 */
	private void getCourseList() {
		// 设置等待
		dialog.show();

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String data = Webservice.GetCourseList(membersId);
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				// The user left the screen before the reply came: nothing is left to show it.
				if (!isAdded()) {
					return;
				}
				// Cleared even on a failed reply, so a JSON or server error leaves only the login
				// cell (if any) rather than stale courses.
				list_course.clear();
				if (result != null) {
					try {
						JSONObject jobj = new JSONObject(result);
						String ret = jobj.getString("ret");
						if (ret.equals("0")) {
							String courseList = jobj.getString("courseList");
							JSONArray jarr_course = new JSONArray(courseList);
							int courselength = jarr_course.length();
							for (int courseindex = 0; courseindex < courselength; courseindex++) {
								JSONObject jobj_course = jarr_course.getJSONObject(courseindex);
								String courseId = jobj_course.getString("courseId");
								String courseCategory = jobj_course.getString("courseCategory");
								String courseName = jobj_course.getString("courseName");
								String courseType = jobj_course.getString("courseType");
								String courseVersion = jobj_course.getString("courseVersion");
								String courseIdentity = jobj_course.getString("identifyId");

								// The stored value does double duty: "0", "2" or "3" is a status
								// with no open time, anything else is an open time meaning the
								// course was opened, so status becomes "1". For example a stored
								// "3" gives status "3" and openTime "0".
								String openTime = dbm.getCourseStatus(courseId, courseType, courseIdentity, membersId,
										courseVersion);
								String status = "0";
								if (openTime.equals("0") || openTime.equals("2") || openTime.equals("3")) {
									status = openTime;
									openTime = "0";
								} else {
									status = "1";
								}

								HashMap<String, Object> hashmap = new HashMap<String, Object>();
								hashmap.put("courseId", courseId);
								hashmap.put("courseCategory", courseCategory);
								hashmap.put("courseName", courseName);
								hashmap.put("courseType", courseType);
								hashmap.put("courseVersion", courseVersion);
								hashmap.put("courseIdentity", courseIdentity);
								hashmap.put("status", status);
								hashmap.put("openTime", openTime);
								list_course.add(hashmap);
							}
						} else if (ret.equals("1")) {
							toast.show(getString(R.string.no_net_exception));
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (JSONException e) {
						toast.show(getString(R.string.no_net_exception));
						e.printStackTrace();
					}
				} else {// 没有连接到网络
					// A null reply is treated as offline, and the courses saved in the database
					// for this member are shown instead.
					list_course = dbm.getCourse(membersId);
				}

				// Sorting before isLogin keeps the login cell as the last cell.
				sortCourse();
				isLogin();

				adapter.notifyDataSetChanged();

				// 取消等待
				dialog.dismiss();
			}
		}.execute((Void) null);
	}

	/**
	 * Each cell is drawn from list_course by position, with its click listeners replaced on every
	 * bind so a recycled view never keeps a listener meant for another status.
	 */
	private class CourseAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list_course.size();
		}

		@Override
		public Object getItem(int position) {
			return list_course.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates and caches the child views once per recycled cell in a ViewHolder stored as
			// the view's tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_bookshelf, null);
				viewHolder.rl_login = (RelativeLayout) convertView.findViewById(R.id.bookshelf_login);
				viewHolder.rl_course = (FrameLayout) convertView.findViewById(R.id.bookshelf_course);
				viewHolder.tv_category = (TextView) convertView.findViewById(R.id.tv_course_category);
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_course_name);
				viewHolder.iv_new = (ImageView) convertView.findViewById(R.id.iv_new);
				viewHolder.btn_delete = (Button) convertView.findViewById(R.id.btn_course_delete);
				viewHolder.tv_type = (TextView) convertView.findViewById(R.id.tv_course_type);
				viewHolder.pb = (ProgressBar) convertView.findViewById(R.id.pb);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final HashMap<String, Object> hashmap = list_course.get(position);
			// A "login" courseType marks the placeholder added by isLogin; that map has no other
			// keys, so it must be handled before the course fields are read.
			final String courseType = hashmap.get("courseType").toString();
			if (courseType.equals("login")) {
				viewHolder.rl_course.setVisibility(View.GONE);
				viewHolder.rl_login.setVisibility(View.VISIBLE);
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						login();
					}
				});
			} else {
				viewHolder.rl_course.setVisibility(View.VISIBLE);
				viewHolder.rl_login.setVisibility(View.GONE);
				viewHolder.pb.setMax(100);
				final String status = hashmap.get("status").toString();
				final String courseId = hashmap.get("courseId").toString();
				final String courseName = hashmap.get("courseName").toString();
				final String courseIdentity = hashmap.get("courseIdentity").toString();
				final String courseVersion = hashmap.get("courseVersion").toString();
				final String courseCategory = hashmap.get("courseCategory").toString();

				// Types "0" and "1" show the type label and "2" and "3" hide it; any other type
				// leaves whatever visibility the recycled view had.
				if (courseType.equals("0") || courseType.equals("1")) {
					viewHolder.tv_type.setVisibility(View.VISIBLE);
				} else if (courseType.equals("2") || courseType.equals("3")) {
					viewHolder.tv_type.setVisibility(View.GONE);
				}
				viewHolder.tv_category.setText(courseCategory);
				viewHolder.tv_name.setText(courseName);

				// A course that needs downloading is drawn dimmed with no badge, bar or delete
				// button.
				if (status.equals("2") || status.equals("3")) {// 需要下载
					viewHolder.iv_new.setVisibility(View.GONE);
					viewHolder.pb.setVisibility(View.GONE);
					viewHolder.btn_delete.setVisibility(View.GONE);
					viewHolder.rl_course.setBackgroundColor(getActivity().getResources().getColor(R.color.halftransparent));
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// For status "2", any leftover course folder and its database record
							// are removed first so the new download starts from an empty folder;
							// status "3" goes straight to fetching.
							if (status.equals("2")) {
								String path = Environment.getExternalStorageDirectory().getAbsolutePath()
										+ "/Android/data/com.ixberix.ebook/" + membersId + "/";
								String foldername = courseId + "_" + courseType + "_" + courseIdentity + "/";

								// Deletes only when the course folder resolves inside the member
								// folder, so ids such as "../x" cannot reach other paths.
								if (isInsideFolder(path, path + foldername)) {
									deleteDirectory(path + foldername, false);
									File file = new File(path + foldername);
									file.delete();
								}
								dbm.deleteDownloadCourse(courseId, courseType, courseIdentity, membersId);
							}

							// Hands over the click position; getCourseDetail reads the ids from
							// list_course at that position before starting its request.
							getCourseDetail(position, courseCategory, courseName, courseVersion);
						}
					});
				} else if (status.equals("4")) {// 下载中
					// A recycled view drops the click of the course it showed before.
					convertView.setOnClickListener(null);
					viewHolder.iv_new.setVisibility(View.GONE);
					viewHolder.btn_delete.setVisibility(View.GONE);
					viewHolder.rl_course.setBackgroundColor(getActivity().getResources().getColor(R.color.halftransparent));

					// The stored fraction runs from 0 to 1 and is scaled onto the bar's 0..100
					// range, so 0.375 shows as 37.
					double progress = Double.valueOf(hashmap.get("progress").toString());
					viewHolder.pb.setVisibility(View.VISIBLE);
					viewHolder.pb.setProgress((int) (progress * 100));
				} else {// 已下载完
					viewHolder.pb.setVisibility(View.GONE);
					if (status.equals("0")) {// 没打开过
						viewHolder.iv_new.setVisibility(View.VISIBLE);
					} else if (status.equals("1")) {// 已打开过
						viewHolder.iv_new.setVisibility(View.GONE);
					}
					viewHolder.rl_course.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
					viewHolder.btn_delete.setVisibility(View.VISIBLE);
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// 记录打开课程
							openDownloadCourse(courseId, courseType, courseIdentity);
							// Marks the course as opened in the database, then opens the first
							// chapter file found on disk.
							getCatagory(courseId, courseType, courseIdentity);
						}
					});
					viewHolder.btn_delete.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String path = Environment.getExternalStorageDirectory().getAbsolutePath()
									+ "/Android/data/com.ixberix.ebook/" + membersId + "/";
							String foldername = courseId + "_" + courseType + "_" + courseIdentity + "/";

							if (isInsideFolder(path, path + foldername)) {
								deleteDirectory(path + foldername, false);
								File file = new File(path + foldername);
								file.delete();
							}
							// 删除下载信息
							deleteDownloadCourse(courseId, courseType, courseIdentity);
							// The cell flips to "needs download" in place; openTime is reset too,
							// so the sort sees it as never opened.
							list_course.get(position).put("status", "2");
							list_course.get(position).put("openTime", 0);
							// Re-sort first and only then re-append the login cell, as after a
							// list load.
							sortCourse();
							isLogin();
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
			return convertView;
		}
	}

	/**
	 * Holds the child views of one grid cell so getView does not search the layout on each bind.
	 */
	private class ViewHolder {
		private RelativeLayout rl_login;
		private FrameLayout rl_course;
		private ProgressBar pb;
		private TextView tv_category;
		private TextView tv_name;
		private ImageView iv_new;
		private Button btn_delete;
		private TextView tv_type;
	}

	private void login() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * These wrappers pass the current membersId so course records stay per member.
	 */
	private void openDownloadCourse(String courseId, String courseType, String courseIdentity) {
		dbm.openDownloadCourse(courseId, courseType, courseIdentity, membersId);
	}

	private void deleteDownloadCourse(String courseId, String courseType, String courseIdentity) {
		dbm.deleteDownloadCourse(courseId, courseType, courseIdentity, membersId);
	}

	private void addDownloadCourse(String courseId, String courseType, String courseIdentity, String version,
			String courseCategory, String courseName, String courseSeriesList) {
		dbm.addDownloadCourse(courseId, courseType, courseIdentity, version, courseCategory, courseName, courseSeriesList,
				membersId);
	}

	/**
	 * Asks for the course's series and chapters on a background task, then starts one download per
	 * chapter. The waiting dialog is dismissed in every outcome of onPostExecute except when the
	 * fragment is no longer attached.
	 */
	private void getCourseDetail(final int position, final String courseCategory, final String courseName,
			final String version) {
		// 设置等待
		dialog.show();

		// Read now, before the request, because the list and its positions may change while the
		// request is in flight.
		final String courseId = list_course.get(position).get("courseId").toString();
		final String courseType = list_course.get(position).get("courseType").toString();
		final String courseIdentity = list_course.get(position).get("courseIdentity").toString();

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String data = Webservice.GetCourseDetail(courseId, courseType, courseIdentity);
				return data;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!isAdded()) {
					return;
				}
				// A null reply means no connection; nothing is changed and only a message is
				// shown.
				if (result != null) {
					try {
						JSONObject jobj = new JSONObject(result);
						String ret = jobj.getString("ret");
						if (ret.equals("0")) {
							String courseDetail = jobj.getString("courseDetail");
							JSONObject jobj_Detail = new JSONObject(courseDetail);
							String courseSeriesList = jobj_Detail.getString("courseSeriesList");
							JSONArray jarr_list = new JSONArray(courseSeriesList);
							ArrayList<HashMap<String, Object>> list_download = new ArrayList<HashMap<String, Object>>();
							int courselistlength = jarr_list.length();
							for (int listindex = 0; listindex < courselistlength; listindex++) {
								JSONObject jobj_list = jarr_list.getJSONObject(listindex);
								String seriesId = jobj_list.getString("courseSeriesId");
								String seriesName = jobj_list.getString("courseSeriesName");
								String chapterList = jobj_list.getString("chapterList");
								HashMap<String, Object> hashmap = new HashMap<String, Object>();
								hashmap.put("seriesId", seriesId);
								hashmap.put("seriesName", seriesName);
								hashmap.put("chapterList", chapterList);
								// A series whose chapter list fails to parse is logged and
								// skipped, while the other series still download.
								try {
									JSONArray jarr_chapter = new JSONArray(chapterList);
									int chapterlength = jarr_chapter.length();
									for (int chapterindex = 0; chapterindex < chapterlength; chapterindex++) {
										JSONObject jobj_chapter = jarr_chapter.getJSONObject(chapterindex);
										String chapterId = jobj_chapter.getString("chapterId");
										String chapterName = jobj_chapter.getString("chapterName");
										String chapterUrl = jobj_chapter.getString("chapterUrl");
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("chapterId", chapterId);
										map.put("chapterName", chapterName);
										map.put("chapterUrl", chapterUrl);
										map.put("seriesId", seriesId);
										list_download.add(map);
									}
								} catch (JSONException e) {
									Log.e("getCourseDetail", e.toString());
								}
							}
							// 下载
							download(list_download, courseId, courseType, courseIdentity, version, courseCategory, courseName,
									courseSeriesList);
						} else if (ret.equals("1")) {
							// Return code "1" drops the course from the shelf; if it is no longer
							// listed, findCourse returns null and the remove changes nothing.
							list_course.remove(findCourse(courseId, courseType, courseIdentity));
							adapter.notifyDataSetChanged();
							toast.show(getString(R.string.no_current_course));
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (JSONException e) {
						toast.show(getString(R.string.no_net_exception));
						e.printStackTrace();
					}
				} else {// 没有连接到网络
					toast.show(getString(R.string.no_net_exception));
				}
				
				// 取消等待
				dialog.dismiss();
			}
		}.execute((Void) null);
	}

	private void download(ArrayList<HashMap<String, Object>> list, final String courseId, final String courseType,
			final String courseIdentity, final String version, final String courseCategory, final String courseName,
			final String courseSeriesList) {
		// The course may have left the list while details loaded; then nothing is queued.
		HashMap<String, Object> course = findCourse(courseId, courseType, courseIdentity);
		if (course == null) {
			return;
		}
		
		// The cell is marked as downloading before any task reports progress.
		course.put("status", "4");
		adapter.notifyDataSetChanged();

		// Each chapter counts as an equal share of the progress, whatever its size in bytes.
		final int size = list.size();
		for (int i = 0; i < size; i++) {
			String chapterId = list.get(i).get("chapterId").toString();
			String chapterName = list.get(i).get("chapterName").toString();
			String chapterUrl = list.get(i).get("chapterUrl").toString();
			String seriesId = list.get(i).get("seriesId").toString();

			final String path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/data/com.ixberix.ebook/" + membersId + "/";
			final String foldername = courseId + "_" + courseType + "_" + courseIdentity + "/";
			final String filename = seriesId + "_" + chapterId;
			// The file extension is taken as the last four characters of the URL, e.g. "a/b.zip"
			// gives ".zip", and decides how the archive is unpacked.
			final String fileformat = chapterUrl.substring(chapterUrl.length() - 4);
			// A chapter whose archive path or extraction folder would fall outside the member
			// folder is skipped and not downloaded.
			if (!isInsideFolder(path, path + foldername + filename + fileformat)
					|| !isInsideFolder(path, path + foldername + filename)) {
				continue;
			}
			try {
				String serverpath = "http://files.ebook-host.example/share/v/Uploads/";
				// 类型为2时去掉测试地址前缀
				if (courseType.equals("2")) {
					serverpath = serverpath.replace("test.", "");
				}
				// The archive is saved as "<seriesId>_<chapterId>" plus its extension inside the
				// course folder, and the callbacks below run for this chapter only.
				downloadManager.addNewDownload(serverpath + chapterUrl, chapterName, path + foldername + filename
						+ fileformat, true, false, new RequestCallBack<File>() {
					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						DecompressUtil du = new DecompressUtil();
						File file = new File(path + foldername + filename);

						// A .rar needs its target folder created before unrar; for a .zip the
						// folder is left to unzip. Other formats only show a message, and the
						// steps below still run.
						if (fileformat.equals(".rar")) {
							if (!file.exists()) {
								file.mkdirs();
							}
							du.unrar(path + foldername + filename + fileformat, path + foldername + filename);
						} else if (fileformat.equals(".zip")) {
							try {
								du.unzip(path + foldername + filename + fileformat, path + foldername + filename);
							} catch (IOException e) {
								Log.e("unzip", e.toString());
								e.printStackTrace();
								// A broken archive fails the download like a lost connection.
								onFailure(new HttpException(e.toString()), e.toString());
								return;
							}
						} else if (isAdded()) {
							toast.show(getString(R.string.format_currently_not_supported));
						}

						// The archive is removed once unpacked, leaving only the extraction
						// folder.
						File unfile = new File(path + foldername + filename + fileformat);
						if (unfile.exists()) {
							unfile.delete();
						}
						// Copies every PDF found at any depth up into the chapter folder, then
						// clears the subfolders and non-PDF files, leaving a flat folder of PDFs.
						recurseDirectory(file, path + foldername + filename + "/");
						deleteDirectory(path + foldername + filename, true);

						// One more chapter is complete; the next onLoading adds a whole share for
						// it.
						currentPos++;
						HashMap<String, Object> hashmap = findCourse(courseId, courseType, courseIdentity);
						// The course counts as done when the last reported progress reaches 1.
						// With 4 chapters, the last one at 100% gives 1/4 + 3/4 = 1. The course is
						// then recorded in the database and shown as new (status "0").
						if (hashmap != null && Double.valueOf(hashmap.get("progress").toString()) > 0.999999) {
							dbm.addDownloadCourse(courseId, courseType, courseIdentity, version, courseCategory, courseName,
									courseSeriesList, membersId);
							if (isAdded()) {
								toast.show(getString(R.string.download_finish));
							}
							hashmap.put("status", "0");
							adapter.notifyDataSetChanged();
							currentPos = 0;
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e("download", msg);
						if (isAdded()) {
							toast.show(getString(R.string.no_net_exception));
						}
						HashMap<String, Object> hashmap = findCourse(courseId, courseType, courseIdentity);
						if (hashmap != null) {
							// A failed chapter returns the cell to "needs download" so a click can
							// start over.
							hashmap.put("status", "2");
						}
						adapter.notifyDataSetChanged();
						currentPos = 0;
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						HashMap<String, Object> hashmap = findCourse(courseId, courseType, courseIdentity);
						// A first report of zero bytes is ignored, as is a course no longer
						// listed.
						if (current == 0 || hashmap == null) {
							return;
						}
						// Progress combines the finished chapters and the current one. With 4
						// chapters, 1 done and the current one half loaded: 0.5/4 + 1/4 = 0.375.
						double progress = (double) current / total;
						progress = (progress / size) + (double) currentPos / size;
						Log.e("progress", String.valueOf(progress));
						hashmap.put("status", "4");
						hashmap.put("progress", progress);
						adapter.notifyDataSetChanged();
					}
				});
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The course's cell as the list stands now, or null when it is no longer listed: the list is
	 * rebuilt and resorted while its details and chapters load.
	 */
	private HashMap<String, Object> findCourse(String courseId, String courseType, String courseIdentity) {
		for (HashMap<String, Object> hashmap : list_course) {
			if (courseId.equals(hashmap.get("courseId")) && courseType.equals(hashmap.get("courseType"))
					&& courseIdentity.equals(hashmap.get("courseIdentity"))) {
				return hashmap;
			}
		}
		return null;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The target must lie
	 * strictly below base: base itself gives false, as does any error resolving a path.
	 */
	private boolean isInsideFolder(String base, String target) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(target).getCanonicalPath();
			// Adding the separator stops a sibling such as "/a/12" from matching base "/a/1".
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Walks the tree depth first and passes every ".pdf" file to copyFile with the same
	 * destination folder, so nested PDFs all end up side by side in path. A missing or null start
	 * does nothing.
	 */
	private void recurseDirectory(File file, String path) {
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null && files.length > 0) {
					for (File f : files) {
						if (f.isDirectory()) {
							recurseDirectory(f, path);
						} else {
							// A failed copy is logged and the walk goes on with the remaining
							// files.
							if (f.getName().endsWith(".pdf")) {
								try {
									copyFile(f, path);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} else {
				if (file.getName().endsWith(".pdf")) {
					try {
						copyFile(file, path);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * With doMove false it removes the folder and everything in it. With doMove true it keeps the
	 * folder and the PDFs directly in it, but deletes other files and every subfolder in full,
	 * since the recursive call passes false.
	 */
	private void deleteDirectory(String path, boolean doMove) {
		File file = new File(path);
		File[] files = file.listFiles();
		if (files != null && files.length > 0) {
			for (File f : files) {
				if (f.isFile()) {
					// Only top-level PDFs are spared in move mode; PDFs inside subfolders are
					// deleted with them.
					if (f.getName().endsWith(".pdf")) {
						if (!doMove) {
							f.delete();
						}
					} else {
						f.delete();
					}
				} else if (f.isDirectory()) {
					deleteDirectory(f.getAbsolutePath(), false);
				}
			}
		}
		// In move mode the folder itself stays, as it holds the gathered PDFs.
		if (!doMove) {
			file.delete();
		}
	}

	/**
	 * Transforms the source file's head in place first, then copies it to path under the same
	 * name. If a file with that name already exists there, nothing is copied, so among same-named
	 * nested PDFs the first one reached wins. A PDF already sitting in path is still transformed
	 * but not copied onto itself.
	 */
	private void copyFile(File file, String path) throws IOException {
		decodeFile(file.getAbsolutePath());

		File newfile = new File(path + file.getName());
		// Copies in 1 KB chunks until read returns no more bytes.
		if (!newfile.exists()) {
			newfile.createNewFile();
			OutputStream myOutput = new FileOutputStream(newfile);
			InputStream myInput = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int length = myInput.read(buffer);
			while (length > 0) {
				myOutput.write(buffer, 0, length);
				length = myInput.read(buffer);
			}

			// Close the streams
			myOutput.flush();
			myInput.close();
			myOutput.close();
		}
	}

	/**
	 * Inverts every bit of the first 80 bytes of the file in place by XOR with 0xFF and writes
	 * them back at offset 0; doing it twice restores the bytes. Errors opening or rewriting the
	 * file are only logged.
	 */
	private void decodeFile(String file) {
		File tmpcnafile = new File(file);
		byte[] buf = new byte[80];
		RandomAccessFile fp;
		try {
			fp = new RandomAccessFile(tmpcnafile, "rw");
			try {
				fp.read(buf);
				// All 80 buffer bytes are written back even if the file is shorter.
				for (int i = 0; i < 80; i++) {
					buf[i] = (byte) (buf[i] ^ 0xFF);
				}
				fp.seek(0);
				fp.write(buf);
				fp.close();
			} catch (IOException e) {
				Log.e("decodeFile", e.toString());
			}
		} catch (FileNotFoundException e) {
			Log.e("decodeFile", e.toString());
		}
	}

	/**
	 * Reads the series list saved when the download finished and opens the first file found in
	 * chapter order. Series and chapters are taken in stored order, and the first chapter folder
	 * with any file wins.
	 */
	private void getCatagory(String courseId, String courseType, String courseIdentity) {

		HashMap<String, Object> hashmap = dbm.getCourseCatagory(courseId, courseType, courseIdentity, membersId);

		String path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/com.ixberix.ebook/" + membersId + "/";
		String foldername = courseId + "_" + courseType + "_" + courseIdentity + "/";

		// The stored series list is parsed in two passes: first into series maps, then each
		// series' chapter list to find the folders.
		String seriesList = hashmap.get("seriesList").toString();
		try {
			JSONArray jarr_list = new JSONArray(seriesList);
			int size = jarr_list.length();
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			for (int listindex = 0; listindex < size; listindex++) {
				JSONObject jobj_list = jarr_list.getJSONObject(listindex);
				String seriesId = jobj_list.getString("courseSeriesId");
				String seriesName = jobj_list.getString("courseSeriesName");
				String chapterList = jobj_list.getString("chapterList");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("seriesId", seriesId);
				map.put("seriesName", seriesName);
				map.put("chapterList", chapterList);
				list.add(map);
			}

			int listsize = list.size();
			for (int listindex = 0; listindex < listsize; listindex++) {
				String chapterlist = list.get(listindex).get("chapterList").toString();
				String seriesId = list.get(listindex).get("seriesId").toString();
				JSONArray jarr_chapter = new JSONArray(chapterlist);
				int chapterlength = jarr_chapter.length();
				for (int i = 0; i < chapterlength; i++) {
					JSONObject jobj_chapter = jarr_chapter.getJSONObject(i);
					String chapterId = jobj_chapter.getString("chapterId");
					String filename = seriesId + "_" + chapterId + "/";
					// Chapter folders are named "<seriesId>_<chapterId>" inside the course folder,
					// matching the names used when downloading.
					File[] files = new File(path + foldername + filename).listFiles();
					if (files != null) {
						int filelength = files.length;

						// The loop always returns on its first file, so only one file is ever
						// opened per click.
						for (int fileindex = 0; fileindex < filelength; fileindex++) {
							Uri uri = Uri.parse(files[fileindex].getAbsolutePath());
							Intent intent = new Intent(getActivity(), MuPDFActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(uri);
							intent.putExtra("isLocal", false);
							
							intent.putExtra("courseId", courseId);
							intent.putExtra("courseType", courseType);
							intent.putExtra("courseIdentity", courseIdentity);
							startActivity(intent);
							// CLEAR_TOP reuses an existing reader instance; the course triple is
							// passed so the reader can tie the file to its course.
							return;
						}
					}
				}
			}
			// Reached when no chapter folder holds a file; a JSON error instead is only logged,
			// with no message shown.
			toast.show(getString(R.string.no_files));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces list_course with the list DBManager returns, which is why callers re-append the
	 * login cell afterwards.
	 */
	private void sortCourse() {
		list_course = dbm.sortCourse(list_course);
	}
}
