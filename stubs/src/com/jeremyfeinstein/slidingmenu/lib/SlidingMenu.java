/*
 * Unlike the library, nothing here animates or follows a drag: touch mode and fade degree are
 * stored but never read, and toggle just shows or hides the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the sliding menu library: the activity's content and the menu share one frame; the
 * menu covers all but the behind offset on the side the mode gives, and toggle opens or closes it.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout behind;
	private int mode = LEFT;
	private int behindOffset;
	private int touchModeAbove;
	private float fadeDegree;
	private OnClosedListener onClosedListener;

	public interface OnClosedListener {
		void onClosed();
	}

	public SlidingMenu(Activity activity) {
		super(activity);
		behind = new FrameLayout(activity);
		behind.setVisibility(View.GONE);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View above = content.getChildAt(0);
		content.removeView(above);
		addView(above);
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Mode and behind offset take effect only here, so set them first.
	 */
	public void setMenu(int layoutId) {
		LayoutInflater.from(getContext()).inflate(layoutId, behind, true);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				mode == LEFT ? Gravity.LEFT : Gravity.RIGHT);
		if (mode == LEFT) {
			params.rightMargin = behindOffset;
		} else {
			params.leftMargin = behindOffset;
		}
		addView(behind, params);
	}

	public void toggle() {
		boolean open = behind.getVisibility() == View.VISIBLE;
		behind.setVisibility(open ? View.GONE : View.VISIBLE);
		if (open && onClosedListener != null) {
			onClosedListener.onClosed();
		}
	}
}
