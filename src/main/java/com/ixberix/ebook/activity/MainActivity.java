/*
 * Runs the app's main screen: a bookshelf tab and a local-file tab swapped inside R.id.content,
 * and a left sliding menu with login state, feedback, update checks, app recommendations and a
 * profile editor. Login state lives in the "ebook" SharedPreferences, and isLogin reads
 * user_members_id on every resume to switch the header between guest and user views. The profile
 * editor is filled by getUserInfo and edited through four full-screen popups. On back it turns the
 * shown labels into codes and sends them through saveUserInfo, which copies accepted values into
 * preferences via saveUser.
 */
package com.ixberix.ebook.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.artifex.mupdfdemo.AsyncTask;
import com.ixberix.ebook.R;
import com.ixberix.ebook.application.EbookApplication;
import com.ixberix.ebook.fragment.BookshelfFragment;
import com.ixberix.ebook.fragment.LocalfileFragment;
import com.ixberix.ebook.util.AsyncImageLoader;
import com.ixberix.ebook.util.AsyncImageLoader.ImageCallback;
import com.ixberix.ebook.util.DBManager;
import com.ixberix.ebook.util.UpdateManager;
import com.ixberix.ebook.view.CircleImageView;
import com.ixberix.ebook.view.MyDialog;
import com.ixberix.ebook.view.MyDialog.OnConfirmClickListener;
import com.ixberix.ebook.view.MyGridView;
import com.ixberix.ebook.view.MyToast;
import com.ixberix.ebook.view.MyWatingDialog;
import com.ixberix.ebook.ws.Webservice;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnClosedListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity{
	/**
	 * Index of the visible tab, 0 for bookshelf and 1 for local files, compared by BottomTabClick.
	 * It is static, so it outlives an instance, which is why onCreate resets it.
	 */
	public static int selected=0;
	/**
	 * Index of the last recommendation button pressed: 0, 1 or 2, set just before recommendApp
	 * runs.
	 */
	public static int rec=0;
	private TextView tv_bookshelf;
	private TextView tv_localfile;
	private TextView tv_title;
	private TextView tv_username;//用户昵称
	private ImageButton ib_setting;//侧边栏按钮
	private Button btn_login;//登录按钮
	private Button btn_register;//注册按钮
	private RelativeLayout rl_bookshelf;
	private RelativeLayout rl_localfile;
	private RelativeLayout rl_feedback;
	private RelativeLayout rl_check_update;
	private LinearLayout ll_setting;
	private LinearLayout ll_userinfo;
	private LinearLayout ll_feedback;
	private Button btn_slide_login;
	private Button btn_slide_logout;
	private Button btn_gdwx;
	private Button btn_kjcy;
	private Button btn_zcsws;
	private Button btn_user_edit;
	private Button btn_userinfo_back;
	private LinearLayout ll_userinfo_editname;
	private Button btn_editname_back;
	private Button btn_editname_save;
	private Button btn_editname_clear;
	private EditText et_editname_nickname;
	private LinearLayout ll_userinfo_userinfo;
	private RelativeLayout rl_userinfo_head;
	private RelativeLayout rl_userinfo_nickname;
	private TextView tv_userinfo_nickname;
	private Button btn_male;
	private Button btn_female;
	private RelativeLayout rl_userinfo_birthday;
	private TextView tv_userinfo_birthday;
	private RelativeLayout rl_userinfo_status;
	private TextView tv_userinfo_status;
	private RelativeLayout rl_userinfo_education;
	private TextView tv_userinfo_education;
	private RelativeLayout rl_userinfo_interest;
	private GridView gv_userinfo_interest;
	/**
	 * pop picks the birthday, pop2 the work status, pop3 the education level and pop4 the
	 * interests. Each is built once in initViews and reused, so its views keep their last state
	 * between showings.
	 */
	private PopupWindow pop;
	private PopupWindow pop2;
	private PopupWindow pop3;
	private PopupWindow pop4;
	private View view_pop;
	private View view_pop2;
	private View view_pop3;
	private View view_pop4;
	private DatePicker dp_birthday;
	private Button btn_closepop;
	private Button btn_closepop2;
	private Button btn_closepop3;
	private Button btn_closepop4;
	private RelativeLayout rl_cancelpop;
	private RelativeLayout rl_cancelpop2;
	private RelativeLayout rl_cancelpop3;
	private RelativeLayout rl_cancelpop4;
	private LinearLayout ll_cancelpop;
	private LinearLayout ll_cancelpop2;
	private LinearLayout ll_cancelpop3;
	private LinearLayout ll_cancelpop4;
	private GridView gv_choose;
	private MyGridView gv_interest;
	private ChooseAdapter adapter_choose;
	private InterestAdapter adapter_interest;
	private WheelView wv_education;
	private WheelView wv_status;
	/**
	 * Interest ids the user has picked, in pick order. The gv_interest handler refuses a fourth
	 * pick, and getInterest joins this list into the string sent to the server.
	 */
	private ArrayList<String> list_choose=new ArrayList<String>();
	/**
	 * One map per known interest with keys "id", "name" and "status". Status "0" means not picked
	 * and "1" means picked, and InterestAdapter colours each cell from it.
	 */
	private ArrayList<HashMap<String,Object>> list_interest=new ArrayList<HashMap<String,Object>>();
	/**
	 * Lookup from interest id to name, used by ChooseAdapter to show a name for each id in
	 * list_choose.
	 */
	private HashMap<String, Object> map_interest=new HashMap<String,Object>();
	/**
	 * Labels in code order: index 0 is code "1", up to index 3 for code "4". setEducation,
	 * getEducation and the wheel all rely on this order, and the same holds for list_status.
	 */
	private ArrayList<String> list_education=new ArrayList<String>();
	private ArrayList<String> list_status=new ArrayList<String>();
	private CircleImageView iv_user_head;
	private CircleImageView iv_userinfo_head;
	private RelativeLayout rl_feedback_content;
	private Button btn_feedback_back;
	private EditText mFeedEditText;
	private MyToast toast;
    private Button mBtnFeedBackCommit;
    private MyWatingDialog pd;
	private ImageView iv_bookshelf;
	private ImageView iv_localfile;
	private FragmentManager fm;
	private Fragment localfileFragment;
	private Fragment bookshelfFragment;
	private UpdateManager um;//更新管理器
	/**
	 * Time in ms of the last back press that showed the exit toast. A second press within 2000 ms
	 * of it closes the app.
	 */
	private long exitTime=0;//退出时间
	/**
	 * True means male, sent as code "1"; false means female, code "2". It starts true, so a
	 * profile whose sex code is neither shows male.
	 */
	private boolean flag_sex=true;
	private InputMethodManager imm;
	private SlidingMenu menu;
	private SharedPreferences sp;
	private DBManager dbm;//数据库操作管理
	/**
	 * Conversation stored by sendFeedback; sync() reads it, so sync needs at least one earlier
	 * sendFeedback call.
	 */
	private Conversation c=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform requires window features to be requested before setContentView adds
		// content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// Registers with the application object, whose exit() is called on the double back press
		// in onKeyDown.
		EbookApplication.getInstance().addActivity(this);
		// Reset to the bookshelf tab because the static may still hold 1 from an earlier instance,
		// while this instance adds only the bookshelf fragment below.
		selected=0;
        sp=getSharedPreferences("ebook", Context.MODE_PRIVATE);
        imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		dbm=new DBManager(this);
		um=new UpdateManager(this);
		// The automatic startup check passes false; the manual check from the menu row passes
		// true.
		um.checkUpdateVersion(false);//检测版本更新
		fm=this.getSupportFragmentManager();
		// Only the bookshelf fragment is created now; the local-file fragment is created lazily on
		// the first switch in BottomTabClick.
		FragmentTransaction transaction=fm.beginTransaction();
		bookshelfFragment=new BookshelfFragment();
		transaction.add(R.id.content,bookshelfFragment);
		transaction.commit();
		// getData runs first, so the education, status and interest lists are already filled when
		// initViews attaches their adapters.
		getData();
		initViews();
	}

	/**
	 * Forwards the pause to the push and analytics SDKs before the framework's own pause handling.
	 */
	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * After super, isLogin redraws the header, so returning from LoginActivity or RegisterActivity
	 * shows the new login state.
	 */
	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
		super.onResume();
		isLogin();
	}
	
	/**
	 * pd is created in initViews during onCreate, so it is set here. Dismissing it keeps a showing
	 * dialog from outliving the window.
	 */
	@Override
	protected void onDestroy() {
		if(pd.isShowing()){
			pd.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Binds every view, builds the sliding menu and the four popups, and wires all click handlers.
	 * Views inside the menu layout are looked up only after menu.setMenu has inflated it, because
	 * before that call findViewById cannot find them.
	 */
	private void initViews() {
		ib_setting=(ImageButton) findViewById(R.id.ib_setting);//侧边栏按钮
		btn_login=(Button) findViewById(R.id.btn_login);//登录按钮
		btn_register=(Button)findViewById(R.id.btn_register);//注册按钮
		tv_username=(TextView) findViewById(R.id.tv_username);//用户昵称
		tv_title=(TextView) findViewById(R.id.tv_title);
		rl_bookshelf=(RelativeLayout) findViewById(R.id.rl_bookshelf);
		rl_localfile=(RelativeLayout) findViewById(R.id.rl_localfile);
		iv_bookshelf=(ImageView) findViewById(R.id.iv_bookshelf);
		iv_localfile=(ImageView) findViewById(R.id.iv_localfile);
		tv_bookshelf=(TextView) findViewById(R.id.tv_bookshelf);
		tv_localfile=(TextView) findViewById(R.id.tv_localfile);
		toast=new MyToast(this);
		pd=new MyWatingDialog(this);
		// Tab indices 0 and 1 match the switch in BottomTabClick and the values stored in
		// selected.
		rl_bookshelf.setOnClickListener(new BottomTabClick(0));
		rl_localfile.setOnClickListener(new BottomTabClick(1));
		//侧边栏
		menu=new SlidingMenu(this);//设置侧边栏
		menu.setMode(SlidingMenu.LEFT);//设置显示左侧菜单栏
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// The behind offset is half the stored screen width. A stored width of 1080 gives 540 px;
		// if "width" was never stored, the default 480 gives 240.
		menu.setBehindOffset(sp.getInt("width", 480)/2);
		menu.setFadeDegree(0.35f);
		// The menu is attached to the activity before setMenu inflates its layout.
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.layout_slidingmenu_main);
		menu.setOnClosedListener(new OnClosedListener(){
			
			@Override
			public void onClosed() {
				
			}
		});
		ll_setting=(LinearLayout) findViewById(R.id.slide_setting);
		ll_userinfo=(LinearLayout) findViewById(R.id.slide_userinfo);
		ll_feedback=(LinearLayout) findViewById(R.id.slide_feedback);
		btn_slide_login=(Button) findViewById(R.id.btn_slide_login);
		btn_slide_logout=(Button) findViewById(R.id.btn_slide_logout);
		rl_feedback=(RelativeLayout) findViewById(R.id.rl_feedback);
		rl_check_update=(RelativeLayout) findViewById(R.id.rl_check_update);
		btn_gdwx=(Button) findViewById(R.id.btn_gdwx);
		btn_kjcy=(Button) findViewById(R.id.btn_kjcy);
		btn_zcsws=(Button) findViewById(R.id.btn_zcsws);
		btn_user_edit=(Button) findViewById(R.id.btn_user_edit);
		iv_user_head=(CircleImageView) findViewById(R.id.iv_user_head);
		//侧边栏按钮
		ib_setting.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				menu.toggle();
			}
			
		});
		btn_login.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				login();
			}
			
		});
		btn_register.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MainActivity.this,RegisterActivity.class);
				startActivity(intent);
			}
			
		});
		//反馈
		rl_feedback.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// ll_setting, ll_feedback and ll_userinfo are alternate panels inside the menu,
				// and each switch hides one and shows another.
				ll_setting.setVisibility(View.GONE);
				ll_feedback.setVisibility(View.VISIBLE);
			}
			
		});
		//个人信息
		btn_user_edit.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				ll_setting.setVisibility(View.GONE);
				ll_userinfo.setVisibility(View.VISIBLE);
				// getUserInfo shows the waiting dialog and fills the profile panel from the
				// server, or from cached preferences when the request returns null.
				getUserInfo();
			}
			
		});
		//版本更新
		rl_check_update.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The same manual update check as checkUpdate().
				um.checkUpdateVersion(true);
			}
			
		});
		//推荐
		btn_gdwx.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Each recommendation button sets rec and then passes a package and activity class
				// to recommendApp.
				rec=0;
				recommendApp("com.xbcx.gdwx","com.xbcx.gdwx.activity.WelcomeActivity");
			}
			
		});
		btn_kjcy.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				rec=1;
				recommendApp("com.ixberix.tiku.kjcy","com.ixberix.tiku.kjcy.MainActivity");
			}
			
		});
		btn_zcsws.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				rec=2;
				recommendApp("com.ixberix.tiku.zcsws","com.ixberix.tiku.zcsws.MainActivity");		
			}
			
		});
		//侧边栏页面跳转
		btn_slide_login.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				login();
			}
		});
		btn_slide_logout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Order matters: logout clears the user keys, isLogin redraws the header from
				// them, and then the fragment's onResume is called directly so it runs against the
				// cleared preferences.
				logout();
				isLogin();
				bookshelfFragment.onResume();
			}
		});
		rl_feedback_content=(RelativeLayout) findViewById(R.id.rl_feedback_content);
		btn_feedback_back=(Button) findViewById(R.id.btn_feedback_back);
		mFeedEditText=(EditText) findViewById(R.id.feedEditText);
		mBtnFeedBackCommit=(Button) findViewById(R.id.mBtnFeedBackCommit);
		btn_feedback_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				ll_setting.setVisibility(View.VISIBLE);
				ll_feedback.setVisibility(View.GONE);
			}
			
		});
		mBtnFeedBackCommit.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Empty text is rejected with a toast. Otherwise the keyboard is hidden, the text
				// is sent, and the panel returns to settings.
				String contact_info=mFeedEditText.getEditableText().toString();
				if(contact_info.length()==0){
					toast.show(getString(R.string.content_unfilled));
				}else{
					// The feedback panel's window token is used to close the keyboard that the
					// text field opened.
					if(imm.isActive()){
						imm.hideSoftInputFromWindow(rl_feedback_content.getWindowToken(), 0);
					}
					// When signed out, both values default to "", so the contact string sent is
					// just "/".
					String username=sp.getString("user_nickname", "");
					String account=sp.getString("user_name", "");
					sendFeedback(contact_info,username,account);
					// The success toast appears as soon as sendFeedback returns; nothing here
					// waits for the sync.
					toast.show(getString(R.string.feedback_success));
					mFeedEditText.setText("");
					ll_setting.setVisibility(View.VISIBLE);
					ll_feedback.setVisibility(View.GONE);
				}
			}
		});
		//个人信息页面
		btn_userinfo_back=(Button) findViewById(R.id.btn_userinfo_back);
		ll_userinfo_editname=(LinearLayout) findViewById(R.id.ll_userinfo_editname);
		btn_editname_back=(Button) findViewById(R.id.btn_editname_back);
		btn_editname_save=(Button) findViewById(R.id.btn_editname_save);
		et_editname_nickname=(EditText) findViewById(R.id.et_editname_nickname);
		btn_editname_clear=(Button) findViewById(R.id.btn_editname_clear);
		ll_userinfo_userinfo=(LinearLayout) findViewById(R.id.ll_userinfo_userinfo);
		rl_userinfo_head=(RelativeLayout) findViewById(R.id.rl_userinfo_head);
		iv_userinfo_head=(CircleImageView) findViewById(R.id.iv_userinfo_head);
		rl_userinfo_nickname=(RelativeLayout) findViewById(R.id.rl_userinfo_nickname);
		tv_userinfo_nickname=(TextView) findViewById(R.id.tv_userinfo_nickname);
		btn_male=(Button) findViewById(R.id.btn_male);
		btn_female=(Button) findViewById(R.id.btn_female);
		rl_userinfo_birthday=(RelativeLayout) findViewById(R.id.rl_userinfo_birthday);
		tv_userinfo_birthday=(TextView) findViewById(R.id.tv_userinfo_birthday);
		rl_userinfo_status=(RelativeLayout) findViewById(R.id.rl_userinfo_status);
		tv_userinfo_status=(TextView) findViewById(R.id.tv_userinfo_status);
		rl_userinfo_education=(RelativeLayout) findViewById(R.id.rl_userinfo_education);
		tv_userinfo_education=(TextView) findViewById(R.id.tv_userinfo_education);
		rl_userinfo_interest=(RelativeLayout) findViewById(R.id.rl_userinfo_interest);
		gv_userinfo_interest=(GridView) findViewById(R.id.gv_userinfo_interest);
		// pop2 reuses the education popup layout and its wv_education id but shows list_status.
		// Each inflation gives its own views, so pop2 and pop3 do not share wheels.
		view_pop2=LayoutInflater.from(MainActivity.this).inflate(R.layout.pop_education, null);
		// Each popup takes the stored screen size, 480x800 by default, and is focusable so it
		// takes key and touch input while shown.
		pop2=new PopupWindow(view_pop2,sp.getInt("width", 480),sp.getInt("height", 800),true);
		wv_status=(WheelView) view_pop2.findViewById(R.id.wv_education);
		wv_status.setViewAdapter(new Adapter(this, list_status));
		btn_closepop2=(Button) view_pop2.findViewById(R.id.btn_close);
		btn_closepop2.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The wheel index 0..3 picks the label straight from list_status, the same list
				// the wheel adapter shows.
				String status=list_status.get(wv_status.getCurrentItem()).toString();
				tv_userinfo_status.setText(status);
				pop2.dismiss();
			}
			
		});
		rl_cancelpop2=(RelativeLayout) view_pop2.findViewById(R.id.rl_cancel);
		// Tapping rl_cancel applies the wheel value just as btn_close does. Only ll_cancel
		// dismisses without applying, and it also toggles the sliding menu.
		rl_cancelpop2.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String status=list_status.get(wv_status.getCurrentItem()).toString();
				tv_userinfo_status.setText(status);
				pop2.dismiss();
			}
			
		});
		ll_cancelpop2=(LinearLayout) view_pop2.findViewById(R.id.ll_cancel);
		ll_cancelpop2.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				pop2.dismiss();
				menu.toggle();
			}
			
		});
		view_pop=LayoutInflater.from(MainActivity.this).inflate(R.layout.pop_birthday, null);
		pop=new PopupWindow(view_pop,sp.getInt("width", 480),sp.getInt("height", 800),true);
		dp_birthday=(DatePicker) view_pop.findViewById(R.id.dp);
		btn_closepop=(Button) view_pop.findViewById(R.id.btn_close);
		btn_closepop.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// DatePicker months are 0-based, hence +1. There is no zero padding: year 1990,
				// month index 2 and day 5 give "1990-3-5", the form setBirthday splits back apart.
				String birthday=dp_birthday.getYear()+"-"+(dp_birthday.getMonth()+1)+"-"+dp_birthday.getDayOfMonth();
				tv_userinfo_birthday.setText(birthday);
				pop.dismiss();
			}
			
		});
		rl_cancelpop=(RelativeLayout) view_pop.findViewById(R.id.rl_cancel);
		rl_cancelpop.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Same as the confirm button: the date shown on the picker is applied before
				// dismissing.
				String birthday=dp_birthday.getYear()+"-"+(dp_birthday.getMonth()+1)+"-"+dp_birthday.getDayOfMonth();
				tv_userinfo_birthday.setText(birthday);
				pop.dismiss();
			}
			
		});
		ll_cancelpop=(LinearLayout) view_pop.findViewById(R.id.ll_cancel);
		ll_cancelpop.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				pop.dismiss();
				menu.toggle();
			}
			
		});
		// The education popup: its wheel's index selects from list_education, and setEducation
		// moves the wheel to match a loaded code.
		view_pop3=LayoutInflater.from(MainActivity.this).inflate(R.layout.pop_education, null);
		pop3=new PopupWindow(view_pop3,sp.getInt("width", 480),sp.getInt("height", 800),true);
		wv_education=(WheelView) view_pop3.findViewById(R.id.wv_education);
		wv_education.setViewAdapter(new Adapter(this, list_education));
		btn_closepop3=(Button) view_pop3.findViewById(R.id.btn_close);
		btn_closepop3.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Index 0..3 maps to codes "1".."4" when getEducation turns the label back into a
				// code on save.
				String education=list_education.get(wv_education.getCurrentItem()).toString();
				tv_userinfo_education.setText(education);
				pop3.dismiss();
			}
			
		});
		rl_cancelpop3=(RelativeLayout) view_pop3.findViewById(R.id.rl_cancel);
		rl_cancelpop3.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String education=list_education.get(wv_education.getCurrentItem()).toString();
				tv_userinfo_education.setText(education);
				pop3.dismiss();
			}
			
		});
		ll_cancelpop3=(LinearLayout) view_pop3.findViewById(R.id.ll_cancel);
		ll_cancelpop3.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				pop3.dismiss();
				menu.toggle();
			}
			
		});
		view_pop4=LayoutInflater.from(MainActivity.this).inflate(R.layout.pop_interest, null);
		pop4=new PopupWindow(view_pop4,sp.getInt("width", 480),sp.getInt("height", 800),true);
		gv_choose=(GridView) view_pop4.findViewById(R.id.gv_choose);
		gv_interest=(MyGridView) view_pop4.findViewById(R.id.gv_interest);
		adapter_choose=new ChooseAdapter();
		adapter_interest=new InterestAdapter();
		// One adapter_choose instance serves both the profile grid and the popup's chosen grid, so
		// each notifyDataSetChanged refreshes both.
		gv_userinfo_interest.setAdapter(adapter_choose);
		gv_choose.setAdapter(adapter_choose);
		gv_interest.setAdapter(adapter_interest);
		gv_userinfo_interest.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Tapping any chosen interest in the profile opens the interest popup rather than
				// acting on that item.
				pop4.showAtLocation(arg1, Gravity.BOTTOM, 0, 0);
			}
			
		});
		gv_choose.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Tapping a chosen chip clears that id's status to "0" in list_interest and then
				// removes it from list_choose by position. Both adapters are notified so the chip
				// disappears and the cell loses its highlight.
				String s=list_choose.get(arg2).toString();
				int size=list_interest.size();
				for(int i=0;i<size;i++){
					if(list_interest.get(i).get("id").equals(s)){
						list_interest.get(i).put("status", "0");
					}
				}
				list_choose.remove(arg2);
				adapter_choose.notifyDataSetChanged();
				adapter_interest.notifyDataSetChanged();
			}
			
		});
		gv_interest.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				//如果为0，未被选中
				if(list_interest.get(arg2).get("status").equals("0")){
					// Only a not-picked cell reacts. With three ids already chosen, size()>2 holds
					// and the max toast is shown, which caps the picks at three.
					if(list_choose.size()>2){
						toast.show(getString(R.string.max));
					}else{
						// The id goes to the end of list_choose and the cell's status becomes "1",
						// so InterestAdapter draws it green.
						list_choose.add(list_interest.get(arg2).get("id").toString());
						list_interest.get(arg2).put("status", "1");
						adapter_choose.notifyDataSetChanged();
						adapter_interest.notifyDataSetChanged();
					}
				}
			}
			
		});
		btn_closepop4=(Button) view_pop4.findViewById(R.id.btn_close);
		btn_closepop4.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Closing this popup keeps the picks made in it; they are sent when the profile
				// back button is pressed.
				pop4.dismiss();
			}
			
		});
		rl_cancelpop4=(RelativeLayout) view_pop4.findViewById(R.id.rl_cancel);
		rl_cancelpop4.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				pop4.dismiss();
			}
			
		});
		ll_cancelpop4=(LinearLayout) view_pop4.findViewById(R.id.ll_cancel);
		ll_cancelpop4.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				pop4.dismiss();
				menu.toggle();
			}
			
		});
		// Leaving the profile always sends the shown values to the server, changed or not. Sex is
		// always "1" or "2" because flag_sex is a boolean, so the "0" start value is always
		// replaced.
		btn_userinfo_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				ll_setting.setVisibility(View.VISIBLE);
				ll_userinfo.setVisibility(View.GONE);
				String nickname=tv_userinfo_nickname.getText().toString().trim();
				String sex="0";
				if(flag_sex){
					sex="1";
				}else{
					sex="2";
				}
				String birthday=tv_userinfo_birthday.getText().toString().trim();
				String status=tv_userinfo_status.getText().toString().trim();
				// Labels are turned back into codes; a label matching none of the four resources
				// becomes "".
				status=getStatus(status);
				String education=tv_userinfo_education.getText().toString().trim();
				education=getEducation(education);
				String interest=getInterest();
				// The nickname, birthday and the chosen interest ids joined as "3,7" travel with
				// the codes to saveUserInfo.
				saveUserInfo(nickname,sex,birthday,status,education,interest);
			}
			
		});
		rl_userinfo_nickname.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				ll_userinfo_editname.setVisibility(View.VISIBLE);
				// The editor opens with the nickname shown in the profile.
				et_editname_nickname.setText(tv_userinfo_nickname.getText().toString());
				ll_userinfo_userinfo.setVisibility(View.GONE);
			}
			
		});
		btn_editname_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				ll_userinfo_editname.setVisibility(View.GONE);
				ll_userinfo_userinfo.setVisibility(View.VISIBLE);
			}
			
		});
		btn_editname_clear.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				et_editname_nickname.setText("");
			}
			
		});
		btn_editname_save.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String nickname=et_editname_nickname.getText().toString().trim();
				// A nickname that is empty after trimming is rejected. A valid one changes only
				// the label here; the server sees it when the profile back button saves.
				if(nickname.length()==0){
					toast.show(getString(R.string.prompt_nickname_unfilled));
				}else{
					tv_userinfo_nickname.setText(nickname);
					ll_userinfo_editname.setVisibility(View.GONE);
					ll_userinfo_userinfo.setVisibility(View.VISIBLE);
				}
			}
			
		});
		btn_male.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// flag_sex changes right away, but the server gets it only on profile back.
				flag_sex=true;
				setSex();
			}
			
		});
		btn_female.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				flag_sex=false;
				setSex();
			}
			
		});
		rl_userinfo_birthday.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Each popup is shown from the bottom of the tapped row's window, taking the
				// stored screen size.
				pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
			
		});
		rl_userinfo_status.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				pop2.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
			
		});
		rl_userinfo_education.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				pop3.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
			
		});
		rl_userinfo_interest.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				pop4.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
			
		});
	}
	
	/**
	 * Switches the header and the menu between guest and user views based only on user_members_id.
	 */
	private void isLogin(){
		// The default "0" means a missing key counts as signed out, just as logout's explicit "0"
		// does.
		if(sp.getString("user_members_id", "0").equals("0")){
			//没有登录
			btn_login.setVisibility(View.VISIBLE);
			btn_register.setVisibility(View.VISIBLE);
			tv_username.setVisibility(View.INVISIBLE);
			tv_username.setText("");
			btn_user_edit.setText("");
			iv_user_head.setVisibility(View.GONE);
			btn_user_edit.setVisibility(View.GONE);
			//侧边栏
			btn_slide_login.setVisibility(View.VISIBLE);//登录
			btn_slide_logout.setVisibility(View.GONE);//未登录状态下屏蔽注销按钮
		}else{
			btn_login.setVisibility(View.INVISIBLE);
			btn_register.setVisibility(View.INVISIBLE);
			tv_username.setVisibility(View.VISIBLE);
			String nickname=sp.getString("user_nickname", "");
			tv_username.setText(nickname);
			btn_user_edit.setText(nickname);
			// The avatar loads asynchronously, and the callback sets the drawable on both the
			// header avatar and the profile avatar.
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			String path=sp.getString("user_pic_path", "");
			asyncImageLoader.loadDrawable(path, iv_user_head, new ImageCallback() {

		    	public void imageLoaded(Drawable imageDrawable, CircleImageView iv_user_head, String imageUrl) {
		    		iv_user_head.setBackgroundDrawable(imageDrawable);
		    		iv_userinfo_head.setBackgroundDrawable(imageDrawable);
		    	}
		    });
			iv_user_head.setVisibility(View.VISIBLE);
			btn_user_edit.setVisibility(View.VISIBLE);
			//侧边栏
			btn_slide_login.setVisibility(View.GONE);//登录
			btn_slide_logout.setVisibility(View.VISIBLE);//已登录状态下显示注销按钮
		}
	}
	
	/**
	 * The back key needs two presses within 2000 ms. With exitTime 0, a press at t=10000 gives a
	 * gap of 10000, above 2000, so the toast shows and exitTime becomes 10000. A press at t=11500
	 * gives a gap of 1500, so the app closes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=false;
		// Both back branches return true, so the default back action never runs; other keys go to
		// super.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			if(System.currentTimeMillis()-exitTime>2000){
				toast.show(getString(R.string.exit));
				exitTime=System.currentTimeMillis();
			}else{
				// After finish, the database is closed and the application's exit() is called.
				this.finish();
				dbm.closeDB();
				EbookApplication.getInstance().exit();
			}
			ret=true;
		}else{
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * 提交反馈
	 * @param feedback_content
	 * @param userName
	 * @param account
	 */
	private void sendFeedback(String feedback_content,String userName,String account) {
	  // Merges the contact into any existing feedback UserInfo, creating the object or its map
	  // when null, so earlier contact entries under other keys are kept.
	  FeedbackAgent agent = new FeedbackAgent(this);
	  UserInfo info = agent.getUserInfo();
	  if(info==null){
		  info=new UserInfo();
	  }
	  Map<String,String> contact = info.getContact();
	  if(contact==null){
		  contact=new HashMap<String,String>();
	  }
	  // The contact is stored under "plain" as nickname/account, for example "Reader/reader01".
	  contact.put(KEY_UMENG_CONTACT_INFO_PLAIN_TEXT,userName+"/"+account);
	  info.setContact(contact);
	  agent.setUserInfo(info);
	  
	  // The text is added to the default conversation and synced without a listener. The
	  // conversation is kept in c for sync().
	  c = agent.getDefaultConversation();
	  c.addUserReply(feedback_content);
	  c.sync(null);
	}
	/**
	 * Map key under which sendFeedback stores the nickname/account contact.
	 */
	private static final String KEY_UMENG_CONTACT_INFO_PLAIN_TEXT = "plain";
	
	/**
	 * Syncs the stored conversation again, with a listener whose callbacks do nothing. c must
	 * already be set by sendFeedback.
	 */
	void sync() {
	  Conversation.SyncListener listener = new Conversation.SyncListener() {

	     @Override
	     public void onSendUserReply(List<Reply> replyList) {}
	     @Override
	     public void onReceiveDevReply(List<DevReply> replyList) {}
	  };

	  c.sync(listener);
	}
	
	/**
	 * Opens LoginActivity. onResume then calls isLogin when this screen returns, so the header
	 * shows the new state.
	 */
	private void login(){
		Intent intent=new Intent(this,LoginActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 注销登录，将用户信息置为空
	 */
	private void logout(){
		// Resets every user key. isLogin checks only user_members_id, which goes back to "0", and
		// user_id is also set to "0".
		Editor editor=sp.edit();
        editor.putString("user_id", "0");
        editor.putString("user_nickname", "");
        editor.putString("user_birthday", "");
        editor.putString("user_education", "");
        editor.putString("user_interest", "");
        editor.putString("user_pic_path", "");
        editor.putString("user_sex", "");
        editor.putString("user_status", "");
        editor.putString("user_session_id", "");
        editor.putString("user_uid", "");
        editor.putString("user_members_id", "0");
        editor.putString("user_mobile", "");
        editor.putString("user_mail", "");
        editor.putString("user_pwd_strength", "");
        // commit writes synchronously, so the isLogin call right after logout already sees the
        // cleared values.
        editor.commit();
	}
	
	/**
	 * Runs the same manual update check as the menu row.
	 */
	private void checkUpdate(){
		um.checkUpdateVersion(true);
	}
	
	/**
	 * Click handler for one bottom tab, holding its index. Fragments are hidden and shown instead
	 * of replaced, so each keeps its view and state across switches.
	 */
	private class BottomTabClick implements OnClickListener{
		private int pos;
		
		private BottomTabClick(int i){
			this.pos=i;
		}

		@Override
		public void onClick(View v) {
			// A tap on the tab already shown does nothing.
			if(selected!=pos){
				FragmentTransaction transaction=fm.beginTransaction();
				// Both existing fragments are hidden first, so only the chosen one is visible
				// after the transaction.
				if(bookshelfFragment!=null){
					transaction.hide(bookshelfFragment);
				}
				if(localfileFragment!=null){
					transaction.hide(localfileFragment);
				}
				switch (pos) {
				case 0:
					tv_title.setText(MainActivity.this.getString(R.string.app_name));
					iv_bookshelf.setBackgroundColor(getResources().getColor(R.color.green));
					tv_bookshelf.setTextColor(getResources().getColor(R.color.green));
					iv_localfile.setBackgroundColor(getResources().getColor(R.color.transparent));
					tv_localfile.setTextColor(getResources().getColor(R.color.black));
					if(bookshelfFragment==null){
						bookshelfFragment=new BookshelfFragment();
						transaction.add(R.id.content, bookshelfFragment);
					}else{
						transaction.show(bookshelfFragment);
					}
					break;
				case 1:
					tv_title.setText(MainActivity.this.getString(R.string.local_file));
					iv_bookshelf.setBackgroundColor(getResources().getColor(R.color.transparent));
					tv_bookshelf.setTextColor(getResources().getColor(R.color.black));
					iv_localfile.setBackgroundColor(getResources().getColor(R.color.green));
					tv_localfile.setTextColor(getResources().getColor(R.color.green));
					if(localfileFragment==null){
						localfileFragment=new LocalfileFragment();
						transaction.add(R.id.content, localfileFragment);
					}else{
						transaction.show(localfileFragment);
					}
					break;
				default:
					break;
				}
				// selected is updated before commit. A new activity instance starts from 0, the
				// bookshelf tab, in onCreate.
				selected=pos;
				transaction.commit();
			}
		}
		
	}
	
	/**
	 * 推荐应用
	 * @param packagename
	 * @param activityname
	 */
	private void recommendApp(String packagename,String activityname){
		// Looks for an installed launcher activity from the given package whose class name ends
		// with activityname. If one is found, a confirm dialog opens it; if not, a download dialog
		// for that app is shown.
		PackageManager pm=this.getPackageManager();//获得PackageManager对象
        Intent mainIntent = new Intent();
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // ACTION_MAIN with CATEGORY_LAUNCHER lists every launcher entry installed on the device.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);
        boolean flag_exist=false;
        for (ResolveInfo resolveInfo : resolveInfos) {  
            String nameapp=resolveInfo.activityInfo.name;
            String namepack=resolveInfo.activityInfo.packageName;
            // The loop does not stop at a match; flag_exist only ever goes from false to true.
            if(namepack.equals(packagename)&&nameapp.endsWith(activityname)){
                   flag_exist=true;
            }
       }
		if(flag_exist){
			MyDialog md=new MyDialog(this,R.style.dialog,new OnConfirmClickListener(){
				@Override
				public void confirm() {
					Intent intent = new Intent();
			        // An explicit component starts the other app's activity directly by package
			        // and class.
			        intent.setComponent(new ComponentName(packagename, activityname));
			        startActivity(intent);
				}
			},getString(R.string.btn_yes),getString(R.string.btn_no),getString(R.string.jump_to_recommend),true);
			md.show();
		}else{
			// A separate UpdateManager shows the download dialog. The two question-bank packages
			// share one version file, and a package matching none of the three shows nothing.
			UpdateManager temp=new UpdateManager(this);
			if(packagename.equals("com.xbcx.gdwx")){
				temp.DownloadApkDialog("http://api.vendor.example/AppConfig/Version.xml");
			}else if(packagename.equals("com.ixberix.tiku.kjcy")){
				temp.DownloadApkDialog("http://api.vendor.example/AppConfig/tiku_version.xml");
			}else if(packagename.equals("com.ixberix.tiku.zcsws")){
				temp.DownloadApkDialog("http://api.vendor.example/AppConfig/tiku_version.xml");
			}
		}		
	}
	
	/**
	 * 获取用户信息主程
	 */
	private void getUserInfo(){
		// The dialog is dismissed at the end of onPostExecute, which every branch reaches,
		// including a parse exception.
		pd.show();
		new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				// Runs off the UI thread: the id, session id and uid are read from preferences and
				// passed to the web service. A null result takes the offline branch.
				String studentId=sp.getString("user_id", "");
				String sessionId=sp.getString("user_session_id", "");
				String uid=sp.getString("user_uid", "");
				String result=Webservice.GetUserInfo(studentId,sessionId,uid);
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				if(result!=null){
					try {
						JSONObject jsonObject=new JSONObject(result);
						// Code "100" fills the profile; "104" and "105" show the login_time_exceed
						// and login_user_confirmation_failed toasts; any other code, or a missing
						// key that makes getString throw, shows the network toast.
						String ret=jsonObject.getString("ret");
						if(ret.equals("100")){
							// "detail" holds a JSON object encoded as a string, so it is parsed a
							// second time.
							String detail=jsonObject.getString("detail");
							JSONObject detailObject=new JSONObject(detail);
							final String userImg=detailObject.getString("userImg");
							final String nickname=detailObject.getString("nickname");
							final String sex=detailObject.getString("sex");
							final String birthday=detailObject.getString("birthday");
							final String workstatus=detailObject.getString("workstatus");
							final String education=detailObject.getString("education");
							final String interest=detailObject.getString("interest");
							AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
							asyncImageLoader.loadDrawable(userImg, iv_user_head, new ImageCallback() {

						    	public void imageLoaded(Drawable imageDrawable, CircleImageView iv_user_head, String imageUrl) {
						    		iv_user_head.setBackgroundDrawable(imageDrawable);
						    		iv_userinfo_head.setBackgroundDrawable(imageDrawable);
						    	}
						    });
							tv_userinfo_nickname.setText(nickname);
							// A sex value other than "1" or "2" leaves flag_sex as it was, and
							// setSex redraws whatever it holds.
							if(sex.equals("1")){
								flag_sex=true;
							}else if(sex.equals("2")){
								flag_sex=false;
							}
							setSex();
							tv_userinfo_birthday.setText(birthday);
							setWorkStatus(workstatus);
							setEducation(education);
							// The birthday is set both as text and on the DatePicker, so opening
							// the popup starts at the loaded date.
							setBirthday(birthday);
							setInterest(interest);
							// The server's values, including the avatar path, are cached in
							// preferences for the offline branch and for isLogin.
							saveUser(nickname, sex, birthday, workstatus, education, interest, userImg);
						} else if(ret.equals("104")){
							toast.show(getString(R.string.login_time_exceed));
						} else if(ret.equals("105")){
							toast.show(getString(R.string.login_user_confirmation_failed));
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (Exception e) {
						toast.show(getString(R.string.no_net_exception));
						Log.d("login", e.toString());
					}
				}else{
					// Offline fallback: the same fields come from the values cached by saveUser.
					// Empty values leave the status and education labels, the wheels and flag_sex
					// unchanged.
					String userImg=sp.getString("user_pic_path", "");
					final String nickname=sp.getString("user_nickname", "");
					final String sex=sp.getString("user_sex", "");
					final String birthday=sp.getString("user_birthday", "");
					final String workstatus=sp.getString("user_status", "");
					final String education=sp.getString("user_education", "");
					final String interest=sp.getString("user_interest", "");
					AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
					asyncImageLoader.loadDrawable(userImg, iv_user_head, new ImageCallback() {

				    	public void imageLoaded(Drawable imageDrawable, CircleImageView iv_user_head, String imageUrl) {
				    		iv_user_head.setBackgroundDrawable(imageDrawable);
				    		iv_userinfo_head.setBackgroundDrawable(imageDrawable);
				    	}
				    });
					tv_userinfo_nickname.setText(nickname);
					if(sex.equals("1")){
						flag_sex=true;
					}else if(sex.equals("2")){
						flag_sex=false;
					}
					setSex();
					tv_userinfo_birthday.setText(birthday);
					setWorkStatus(workstatus);
					setEducation(education);
					setBirthday(birthday);
					setInterest(interest);
				}
				pd.dismiss();
			}
			
		}.execute((Void)null);
	}
	
	/**
	 * 保存用户信息主程
	 */
	private void saveUserInfo(final String nickname,final String sex,final String birthday,final String status,final String education,final String interest){
		// Sends the profile codes with the stored id and session id. Only code "100" updates the
		// cache and the header names.
		pd.show();
		new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				String studentId=sp.getString("user_id", "");
				String sessionId=sp.getString("user_session_id", "");
				String result=Webservice.SaveUserInfo(studentId,nickname,sex,birthday,status,education,interest,sessionId);
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				if(result!=null){
					try {
						JSONObject jsonObject=new JSONObject(result);
						String ret=jsonObject.getString("ret");
						if(ret.equals("100")){
							// Passing "" as the picture path keeps the stored avatar path, since
							// saveUser skips empty paths.
							saveUser(nickname,sex,birthday,status,education,interest,"");
							btn_user_edit.setText(nickname);
							tv_username.setText(nickname);
							toast.show(getString(R.string.save_userinfo_success));
						} else if(ret.equals("101")){
							toast.show(getString(R.string.no_net_exception));
						} else if(ret.equals("1002")){
							toast.show(getString(R.string.nickname_undefined));
						} else if(ret.equals("1003")){
							toast.show(getString(R.string.nickname_exist));
						} else {
							toast.show(getString(R.string.no_net_exception));
						}
					} catch (Exception e) {
						toast.show(getString(R.string.no_net_exception));
						Log.d("login", e.toString());
					}
				}else{
					toast.show(getString(R.string.no_net_exception));
				}
				// The waiting dialog is dismissed after every outcome, including a null result and
				// a parse exception.
				pd.dismiss();
			}
			
		}.execute((Void)null);
	}
	
	/**
	 * 保存用户信息
	 * @param nickname
	 * @param sex
	 * @param birthday
	 * @param status
	 * @param education
	 * @param interest
	 */
	private void saveUser(String nickname,String sex,String birthday,String status,String education,String interest,String picpath){
		// Writes the profile fields to preferences. All values except the picture path are stored
		// even when empty.
		Editor editor=sp.edit();
		editor.putString("user_nickname", nickname);
        editor.putString("user_sex", sex);
        editor.putString("user_birthday", birthday);
        editor.putString("user_status", status);
        editor.putString("user_education", education);
        editor.putString("user_interest", interest);
        // An empty picture path leaves the existing user_pic_path in place.
        if(!picpath.equals("")){
        	editor.putString("user_pic_path", picpath);
        }
        editor.commit();
	}
	
	/**
	 * Fills the education and status label lists in code order, then builds the interest lists
	 * from the "interest" preference, a JSON array of objects with id and name.
	 */
	private void getData(){
		//教育程度
		list_education.add(this.getString(R.string.education_1));
		list_education.add(this.getString(R.string.education_2));
		list_education.add(this.getString(R.string.education_3));
		list_education.add(this.getString(R.string.education_4));
		//工作状态
		list_status.add(this.getString(R.string.workstatus_1));
		list_status.add(this.getString(R.string.workstatus_2));
		list_status.add(this.getString(R.string.workstatus_3));
		list_status.add(this.getString(R.string.workstatus_4));
		//兴趣爱好
		String interest=sp.getString("interest", "");
		// If "interest" is missing, the default "" makes the JSONArray constructor throw, leaving
		// the interest lists empty. A failure partway through keeps the entries added before it.
		try {
			JSONArray jsonArray=new JSONArray(interest);
			int size=jsonArray.length();
			for(int i=0;i<size;i++){
				JSONObject jsonObject=jsonArray.getJSONObject(i);
				String id=jsonObject.getString("id");
				String name=jsonObject.getString("name");
				HashMap<String, Object> hashmap=new HashMap<String, Object>();
				hashmap.put("id", id);
				hashmap.put("name", name);
				hashmap.put("status", "0");
				// Every interest starts as status "0"; setInterest later marks the user's picks.
				map_interest.put(id, name);
				list_interest.add(hashmap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Colours the selected sex button green with white text and the other white with black text.
	 */
	private void setSex(){
		if(flag_sex){
			btn_male.setBackgroundColor(getResources().getColor(R.color.green));
			btn_male.setTextColor(getResources().getColor(R.color.white));
			btn_female.setBackgroundColor(getResources().getColor(R.color.white));
			btn_female.setTextColor(getResources().getColor(R.color.black));
		}else{
			btn_female.setBackgroundColor(getResources().getColor(R.color.green));
			btn_female.setTextColor(getResources().getColor(R.color.white));
			btn_male.setBackgroundColor(getResources().getColor(R.color.white));
			btn_male.setTextColor(getResources().getColor(R.color.black));
		}
	}
	
	/**
	 * Maps code "1".."4" to its label and to wheel index code minus one: "3" gives workstatus_3
	 * and index 2. Any other value, such as "", changes neither.
	 */
	private void setWorkStatus(String workstatus){
		if(workstatus.equals("1")){
			tv_userinfo_status.setText(this.getString(R.string.workstatus_1));
			wv_status.setCurrentItem(0);
		}else if(workstatus.equals("2")){
			tv_userinfo_status.setText(this.getString(R.string.workstatus_2));
			wv_status.setCurrentItem(1);
		}else if(workstatus.equals("3")){
			tv_userinfo_status.setText(this.getString(R.string.workstatus_3));
			wv_status.setCurrentItem(2);
		}else if(workstatus.equals("4")){
			tv_userinfo_status.setText(this.getString(R.string.workstatus_4));
			wv_status.setCurrentItem(3);
		}
	}
	
	private void setEducation(String education){
		if(education.equals("1")){
			tv_userinfo_education.setText(this.getString(R.string.education_1));
			wv_education.setCurrentItem(0);
		}else if(education.equals("2")){
			tv_userinfo_education.setText(this.getString(R.string.education_2));
			wv_education.setCurrentItem(1);
		}else if(education.equals("3")){
			tv_userinfo_education.setText(this.getString(R.string.education_3));
			wv_education.setCurrentItem(2);
		}else if(education.equals("4")){
			tv_userinfo_education.setText(this.getString(R.string.education_4));
			wv_education.setCurrentItem(3);
		}
	}
	
	/**
	 * Expects "year-month-day" and takes one off the month for the 0-based DatePicker: "1990-3-5"
	 * gives updateDate(1990, 2, 5). Any other number of parts is ignored, and a non-numeric part
	 * makes parseInt throw NumberFormatException.
	 */
	private void setBirthday(String birthday){
		String[] s=birthday.split("-");
		if(s.length==3){
			int year=Integer.parseInt(s[0]);
			int month=Integer.parseInt(s[1])-1;
			int day=Integer.parseInt(s[2]);
			dp_birthday.updateDate(year, month, day);
		}
	}
	
	/**
	 * Rebuilds list_choose from a comma-separated list of ids, such as "3,7", and marks the
	 * matching entries as "1" after resetting every entry to "0".
	 */
	private void setInterest(String interest){
		list_choose.clear();
		for(int j=0;j<list_interest.size();j++){
			list_interest.get(j).put("status", "0");
		}
		if(interest.length()!=0){
			String[] s=interest.split(",");
			int length=s.length;
			for(int i=0;i<length;i++){
				// Each id is added even when no interest has it; ChooseAdapter then shows it as "
				// null". A repeated id is added twice.
				list_choose.add(s[i]);
				int size=list_interest.size();
				for(int j=0;j<size;j++){
					if(s[i].equals(list_interest.get(j).get("id"))){
						list_interest.get(j).put("status", "1");
					}
				}
			}
		}
		// Only the chosen-list adapter is notified here.
		adapter_choose.notifyDataSetChanged();
	}
	
	/**
	 * Joins list_choose with commas, then drops the trailing one: ["3","7"] gives "3,7," and then
	 * "3,7". An empty list returns "".
	 */
	private String getInterest(){
		String interest="";
		int size=list_choose.size();
		for(int i=0;i<size;i++){
			interest+=list_choose.get(i)+",";
		}
		// A single id such as "3" gives "3," of length 2, which passes and becomes "3". The empty
		// string fails and is returned as is.
		if(interest.length()>1){
			interest=interest.substring(0, interest.length()-1);
		}
		return interest;
	}
	
	/**
	 * Turns a shown status label back into its code "1".."4" by comparing against the four string
	 * resources. An unmatched label, such as an unset TextView, gives "".
	 */
	private String getStatus(String status){
		String s="";
		if(status.equals(this.getString(R.string.workstatus_1))){
			s="1";
		}else if(status.equals(this.getString(R.string.workstatus_2))){
			s="2";
		}else if(status.equals(this.getString(R.string.workstatus_3))){
			s="3";
		}else if(status.equals(this.getString(R.string.workstatus_4))){
			s="4";
		}
		return s;
	}
	
	/**
	 * The same label-to-code mapping for education, returning "" when no label matches.
	 */
	private String getEducation(String education){
		String s="";
		if(education.equals(this.getString(R.string.education_1))){
			s="1";
		}else if(education.equals(this.getString(R.string.education_2))){
			s="2";
		}else if(education.equals(this.getString(R.string.education_3))){
			s="3";
		}else if(education.equals(this.getString(R.string.education_4))){
			s="4";
		}
		return s;
	}
	
	/**
	 * Items are interest ids from list_choose; getView shows each id's name from map_interest.
	 */
	private class ChooseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list_choose.size();
		}

		@Override
		public Object getItem(int position) {
			return list_choose.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new cell is inflated only when there is none to reuse; a reused cell gets its
			// TextView from the ViewHolder in its tag.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.gv_choose_item, null);
				viewHolder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// String.valueOf on a missing id's null gives "null", so an id with no known interest
			// shows " null".
			viewHolder.tv_name.setText(" "+String.valueOf((map_interest.get(list_choose.get(position).toString()))));
			return convertView;
		}
		
	}
	
	/**
	 * One cell per known interest, green with white text when status is "1" and the et_bg
	 * background with black text when it is "0".
	 */
	private class InterestAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list_interest.size();
		}

		@Override
		public Object getItem(int position) {
			return list_interest.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.gv_interest_item, null);
				viewHolder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// A status other than "0" or "1" keeps the colours of the reused cell.
			if(list_interest.get(position).get("status").equals("0")){
				viewHolder.tv_name.setBackgroundResource(R.drawable.et_bg);
				viewHolder.tv_name.setTextColor(getResources().getColor(R.color.black));
			}else if(list_interest.get(position).get("status").equals("1")){
				viewHolder.tv_name.setBackgroundColor(getResources().getColor(R.color.green));
				viewHolder.tv_name.setTextColor(getResources().getColor(R.color.white));
			}
			viewHolder.tv_name.setText(list_interest.get(position).get("name").toString());
			return convertView;
		}
		
	}
	
	/**
	 * Caches the cell's TextView in the view tag, so reused cells skip findViewById.
	 */
	private class ViewHolder{
		public TextView tv_name;
	}
	
	/**
	 * Wheel adapter over a list of labels. It keeps the list it is given rather than a copy, so
	 * later changes to that list show up in the wheel.
	 */
	private class Adapter extends AbstractWheelTextAdapter{
		private ArrayList<String> list = new ArrayList<String>();
		
		protected Adapter(Context context,ArrayList<String> list) {
			// Text goes into the tv_name child of the wheel_item layout.
			super(context, R.layout.wheel_item, NO_RESOURCE);
			setItemTextResource(R.id.tv_name);
			this.list = list;
		}

		@Override
		public int getItemsCount() {
			return list.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return list.get(index).toString();
		}
	}
}
