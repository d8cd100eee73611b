/*
 * Splash screen that shows the installed version and refreshes two cached values, a hotline string
 * and interest data, from Webservice into the "ebook" preferences. It then routes the user: on
 * first launch it records the screen size, sets "show_guide" and opens GuideActivity at once;
 * afterwards it waits 1.5 seconds and opens MainActivity. Both fetches start before routing, and
 * their results only overwrite the cache when non-null.
 */
package com.ixberix.ebook.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.artifex.mupdfdemo.AsyncTask;
import com.ixberix.ebook.R;
import com.ixberix.ebook.application.EbookApplication;
import com.ixberix.ebook.ws.Webservice;
import com.umeng.analytics.MobclickAgent;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends Activity {

    private TextView tv_version;
    private SharedPreferences sp;
    /**
     * Holds the delayed jump so onDestroy can cancel it.
     */
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView( R.layout.activity_welcome);
        EbookApplication.getInstance().addActivity(this);
        
        sp = getSharedPreferences("ebook", MODE_PRIVATE);
        tv_version = (TextView) findViewById(R.id.tv_version);
        getVersion();
        getHotLine();
        getInterest();
        // Called last because the first-run branch finishes the activity immediately.
        showGuide();
    }
    
    @Override
	protected void onPause() {
    	JPushInterface.onPause(this);
    	MobclickAgent.onPause(this); 
		super.onPause();
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this); 
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Leaving the screen within the delay cancels the jump to MainActivity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
     * 显示引导页
     */
    private void showGuide() {
    	// A missing key reads as false, so a fresh install takes the guide branch.
    	boolean flag = sp.getBoolean("show_guide", false);
    	if(!flag) {
    		getScreenDisplay();
    		//第一次安装应用，显示引导界面
    		Editor edit = sp.edit();
    		// The flag is saved before GuideActivity starts, so every later launch takes the
    		// delayed MainActivity path.
    		edit.putBoolean("show_guide", true);
    		edit.commit();
    		Intent intent = new Intent(this, GuideActivity.class);
    		startActivity(intent);
    		finish();
    	} else {
    		// 延迟一点时间，跳转到MainActivity
            handler.postDelayed(new Runnable() {
    
                @Override
                public void run() {
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 1500);
    	}
    }
    
    /**
     * 获取当前软件版本号
     */
    private void getVersion() {
    	try {
    		// Only versionName is used; if the lookup fails the label keeps its layout text.
    		PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
    		String versionName = pi.versionName;
    		tv_version.setText("Version " + versionName);
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
	}
    
    private void getHotLine() {
		 new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				String result = Webservice.GetPhone();
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// A null reply leaves any previously cached hotline in place.
				if (result != null) {
					// Double quotes are stripped, so a reply of "\"abc\"" is stored as abc.
					String phone = result.replace("\"", "");
					Editor edit = sp.edit();
					edit.putString("hotline", phone);
					edit.commit();
				} 
			}
		}.execute((Void) null);
    }
    
    private void getInterest() {
		 new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				String result = Webservice.GetInterest();
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					Editor edit = sp.edit();
					// Stored as received, without the quote stripping applied to the hotline.
					edit.putString("interest", result);
					edit.commit();
				} 
			}
		}.execute((Void) null);
    }
    
    private void getScreenDisplay() {
    	WindowManager windowManager = getWindowManager();
    	Display display = windowManager.getDefaultDisplay();
    	// Pixel size of the default display; written only once, from the first-run branch of
    	// showGuide.
    	@SuppressWarnings("deprecation")
		int screenHeight = display.getHeight();
    	@SuppressWarnings("deprecation")
		int screenWidth = display.getWidth();
    	Editor edit = sp.edit();
    	edit.putInt("width", screenWidth);
    	edit.putInt("height", screenHeight);
    	edit.commit();
    }
}
