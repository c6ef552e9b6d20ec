/*
 * Swipeable strip of images: one ViewPager whose pages are ImageViews made on demand, each loaded
 * through ImageLoadHelper from the matching advert's image URL. The adapter reads the list passed
 * to the constructor for both the page count and each page, and the pager is added at full width
 * and a fixed height.
 */
package com.cyvolor.dongdongshou.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvolor.dongdongshou.entry.AdvertEntry;
import com.cyvolor.dongdongshou.util.ImageLoadHelper;

import java.util.List;

/**
 * 首页广告图（可左右滑动）
 */
public class ScrollImagePager extends FrameLayout {

	public ScrollImagePager(final Context context, final List<AdvertEntry> adverts) {
		super(context);
		ViewPager pager = new ViewPager(context);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// A null list counts as empty, so instantiateItem is never asked for a position.
				return adverts == null ? 0 : adverts.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The view joins the container before its image is requested, and is returned as
				// the page key that isViewFromObject compares by identity.
				container.addView(imageView);
				ImageLoadHelper.Instance(context).displayImage2(adverts.get(position).getImgUrl(), imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// A fixed height of 150 dp in pixels, e.g. 300 px at density 2.
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (150 * getResources().getDisplayMetrics().density)));
	}
}
