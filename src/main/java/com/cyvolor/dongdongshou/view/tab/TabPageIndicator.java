/*
 * Horizontally scrolling row of text tabs, one per page of a ViewPager. setViewPager builds the
 * tabs from the adapter's page titles, makes each tab select its page and listens for page
 * changes; setCurrentTab recolours every tab and centres the selected one. The tab count is fixed
 * when setViewPager runs, so it has to be called again after the adapter's page count changes.
 */
package com.cyvolor.dongdongshou.view.tab;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager的标签栏：每页一个标签，当前页的标签高亮
 */
public class TabPageIndicator extends HorizontalScrollView {
	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// Old tabs are cleared, so a second call rebuilds rather than appends; the pager must
		// already have its adapter.
		mTabLayout.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int pad = (int) (14 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(pad, pad * 2 / 3, pad, pad * 2 / 3);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(index);
				}
			});
			mTabLayout.addView(tab);
		}
		// This setter holds a single listener, so it replaces any other page listener set this way
		// on the pager.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setCurrentTab(position);
			}
		});
		setCurrentTab(viewPager.getCurrentItem());
	}

	private void setCurrentTab(int position) {
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			tab.setTextColor(i == position ? 0xFFDA231B : 0xFF333333);
			tab.setBackgroundColor(i == position ? 0xFFFCE4E3 : 0xFFFFFFFF);
		}
		// A position with no tab gives null, and then only the colours change.
		final View selected = mTabLayout.getChildAt(position);
		if (selected != null) {
			// Posted so it runs after layout has placed the tab; e.g. a 100-wide tab at left 500
			// in a 400-wide bar scrolls to 350, putting the tab at 150 to 250, centred.
			post(new Runnable() {
				@Override
				public void run() {
					smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
				}
			});
		}
	}
}
