/*
 * Shows order photos in a grid, one cell per URL in the given array. The array's length is the
 * cell count. Each cell's root view is an ImageView whose picture is loaded through
 * ImageLoadHelper.displayImage2.
 */
package com.cyvolor.dongdongshou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.util.ImageLoadHelper;

/**
 * 订单照片网格
 */
public class ImageGridViewAdapter extends BaseAdapter {
	private final Context mContext;
	private final String[] mUrls;

	public ImageGridViewAdapter(Context context, String[] urls) {
		mContext = context;
		mUrls = urls;
	}

	@Override
	public int getCount() {
		return mUrls.length;
	}

	@Override
	public Object getItem(int position) {
		return mUrls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_image_grid, parent, false);
		}
		// The item_image_grid layout must have an ImageView as its root for this cast.
		ImageView image = (ImageView) convertView;
		// The old picture is cleared first, so a recycled cell stays blank while its new image
		// loads instead of showing another photo.
		image.setImageDrawable(null);
		ImageLoadHelper.Instance(mContext).displayImage2(mUrls[position], image);
		return convertView;
	}
}
