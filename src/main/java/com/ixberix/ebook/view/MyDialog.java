/*
 * Shows a confirm dialog from the dialog layout, with an OK button, an optional cancel button and
 * a title. The seven-argument constructor only stores the labels, title, flag and listener.
 * onCreate then finds the views, applies any non-null labels and attaches the two click listeners.
 * OK runs the caller's confirm callback and then closes the dialog, while cancel only closes it.
 */
package com.ixberix.ebook.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixberix.ebook.R;

public class MyDialog extends Dialog {
	
	/**
     * 是否显示取消按钮
     */
    boolean isShowCancelBtn;
	
	/**
	 * Public, so callers can reach the cancel button, but it is assigned only in onCreate and is
	 * null before that.
	 */
	public Button dialog_button_cancel;
	
	private Button dialog_button_ok;
	
	private String cancleStr;
	
	private String okStr;
	
	private String title;
	
	private TextView mTvTitle;

	private OnConfirmClickListener onConfirmClickListener;

	/**
	 * Cancel only dismisses; it never calls onConfirmClickListener.
	 */
	private View.OnClickListener cancleClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			dismiss();
		}
	};

	// 点击确定按钮后执行的内容
	private View.OnClickListener confirmClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// A dialog built without a listener only closes.
			if (onConfirmClickListener != null) {
				onConfirmClickListener.confirm();
			}
			dismiss();

		}
	};

	/**
	 * 确定按钮监听接口
	 * 
	 */
	public interface OnConfirmClickListener {
		/**
		 * 按下确定按钮后执行的操作
		 */
		public void confirm();
	}

	public MyDialog(Context context) {
		super(context);
	}

	public MyDialog(Context context, int resId,
			OnConfirmClickListener onListener, String okStr, String cancleStr,
			String title, boolean isShowCancelBtn) {
		// resId is passed to Dialog as the theme for the window.
		super(context, resId);
		onConfirmClickListener = onListener;
		this.cancleStr = cancleStr;
		this.title = title;
		this.okStr = okStr;
		// With the one-argument constructor, isShowCancelBtn stays false and the labels and title
		// stay null, so that dialog hides its cancel button.
		this.isShowCancelBtn = isShowCancelBtn;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		//获取确定按钮，并且添加监听
		dialog_button_ok = (Button)findViewById(R.id.dialog_button_ok);
		dialog_button_ok.setOnClickListener(confirmClickListener);
		//如果有自定义的确定按钮文字
		if(okStr != null){
			dialog_button_ok.setText(okStr);
		}
		//获取取消按钮
		dialog_button_cancel = (Button)findViewById(R.id.dialog_button_cancel);
		dialog_button_cancel.setOnClickListener(cancleClickListener);
		//设置“提示文字”
		mTvTitle = (TextView)findViewById(R.id.mTvTitleDia);
		// A layout without mTvTitleDia leaves the title unset instead of failing.
		if(mTvTitle != null){
			mTvTitle.setText(title);
		}
		//如果有自定义的取消标题
		if(cancleStr != null){
			dialog_button_cancel.setText(cancleStr);
			}
		
		// GONE removes the cancel button from the layout entirely, so it takes no space.
		if(!isShowCancelBtn){
			dialog_button_cancel.setVisibility(View.GONE); 
		 }
		

	}

	/**
	 * Passes straight to Dialog and adds no behaviour of its own.
	 */
	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}

}
