/*
 * Shows short toasts in a custom layout with white text, posting the work to a Handler on the main
 * looper, so show can be called from any thread. The last toast, its resource id or text, and its
 * show time are static, so every instance shares them and they drive the two-second repeat check.
 * Text toasts are centred; resource toasts keep the default position.
 */
package com.ixberix.ebook.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixberix.ebook.R;

/**
 * 显示吐司提示
 */
public class MyToast {
	private Context mContext;
	private final Handler mHandler;
	private static Toast mToastLast;
	private static int mResIdLast;
	/**
	 * Set when a toast actually appears, not when show is called, and shared by both overloads.
	 */
	private static long mShowTimeLast;
	private static String mTextLast = "";

	public MyToast(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Example: the same id shown at 0 ms and again at 1500 ms is dropped, while at 2100 ms it
	 * shows again; a different id is not held back by this check.
	 */
	public void show(int nResId) {
		/**
		 * 1.相同吐司显示间隔如果小于2秒，抑制显示
		 */
		if (nResId == mResIdLast && System.currentTimeMillis() - mShowTimeLast < 2000)
			return;
		// Cancelling the previous toast lets the new one replace it at once.
		if (mToastLast != null)
			mToastLast.cancel();
		mResIdLast = nResId;
		// Removing the pending runnable first means several quick calls produce one toast, using
		// the latest mResIdLast.
		mHandler.removeCallbacks(mRunnable);
		mHandler.post(mRunnable);
	}

	/**
	 * 吐司显示工具
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			mToastLast = Toast.makeText(mContext, mResIdLast, Toast.LENGTH_SHORT);
			View view = LayoutInflater.from(mContext).inflate(R.layout.layout_toast, null);
			TextView messageView = (TextView) view.findViewById(R.id.toast_text);
			messageView.setText(mResIdLast);
			messageView.setTextColor(android.graphics.Color.WHITE);
			mToastLast.setView(view);
			mToastLast.show();
			mShowTimeLast = System.currentTimeMillis();
		}
	};

	/**
	 * 显示文本提示信息
	 * 
	 * @param strText
	 *            文本
	 */
	public void show(String strText) {
		// Null or empty text shows nothing.
		if (TextUtils.isEmpty(strText))
			return;
		/**
		 * 1.相同吐司显示间隔如果小于2秒，抑制显示
		 */
		if (strText.equals(mTextLast) && System.currentTimeMillis() - mShowTimeLast < 2000)
			return;
		mTextLast = strText;
		// Unlike the id overload, this one does not cancel a visible toast first; it only
		// collapses pending posts into one.
		mHandler.removeCallbacks(mRunnableText);
		mHandler.post(mRunnableText);
	}

	/**
	 * 吐司显示工具
	 */
	private Runnable mRunnableText = new Runnable() {
		public void run() {
			mToastLast = Toast.makeText(mContext, mTextLast, Toast.LENGTH_SHORT);
			mToastLast.setGravity(Gravity.CENTER, 0, 0);
			View view = LayoutInflater.from(mContext).inflate(R.layout.layout_toast, null);
			TextView messageView = (TextView) view.findViewById(R.id.toast_text);
			messageView.setText(mTextLast);
			messageView.setTextColor(android.graphics.Color.WHITE);
			mToastLast.setView(view);
			mToastLast.show();
			mShowTimeLast = System.currentTimeMillis();
		}
	};

}
