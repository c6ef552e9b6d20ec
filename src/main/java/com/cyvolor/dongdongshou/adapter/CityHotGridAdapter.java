/*
 * Adapts a list of CityEntry items and shows each city's getCatname() text. The root view of each
 * row is itself the TextView. The public constructor uses item_city_hot. The protected one lets a
 * subclass supply another layout whose root is also a TextView.
 */
package com.cyvolor.dongdongshou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.entry.CityEntry;

import java.util.List;

/**
 * 热门城市网格
 */
public class CityHotGridAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<CityEntry> mList;
	/**
	 * Any layout passed here must have a TextView as its root, because getView casts the whole row
	 * to TextView.
	 */
	private final int mLayout;

	public CityHotGridAdapter(Context context, List<CityEntry> list) {
		this(context, list, R.layout.item_city_hot);
	}

	protected CityHotGridAdapter(Context context, List<CityEntry> list, int layout) {
		mContext = context;
		mList = list;
		mLayout = layout;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
		}
		((TextView) convertView).setText(mList.get(position).getCatname());
		return convertView;
	}
}
