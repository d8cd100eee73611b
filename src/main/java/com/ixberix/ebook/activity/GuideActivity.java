/*
 * Shows the introductory images in a swipeable pager and leads into the main screen from the last
 * page. GuideAdapter inflates one guide_card per position, sets that position's image as its
 * background, adds the card to the container and returns the view itself as the page key. Only the
 * card at the last index gets a visible start button.
 */
package com.ixberix.ebook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import com.ixberix.ebook.R;
import com.ixberix.ebook.application.EbookApplication;

/**
 * 引导界面，最后一页的按钮进入MainActivity
 */
public class GuideActivity extends Activity {

	/**
	 * Page order and count come from this array; adding an image adds a page and moves the start
	 * button onto it.
	 */
	private static final int[] PAGES = { R.drawable.page0, R.drawable.page1, R.drawable.page2, R.drawable.page3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		EbookApplication.getInstance().addActivity(this);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new GuideAdapter());
	}

	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PAGES.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view as its own key, so an identity check is the
			// right match.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without attaching, so the card is added exactly once, explicitly, further
			// down.
			View page = LayoutInflater.from(GuideActivity.this).inflate(R.layout.guide_card, container, false);
			page.findViewById(R.id.iv).setBackgroundResource(PAGES[position]);
			View btn_start = page.findViewById(R.id.btn_start);
			// With four images, only position 3 has the button made visible and given its handler.
			if (position == PAGES.length - 1) {
				btn_start.setVisibility(View.VISIBLE);
				btn_start.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(GuideActivity.this, MainActivity.class));
						// Finishing removes the guide from the back stack, so pressing back on the
						// main screen does not return here.
						finish();
					}
				});
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added.
			container.removeView((View) object);
		}
	}
}
