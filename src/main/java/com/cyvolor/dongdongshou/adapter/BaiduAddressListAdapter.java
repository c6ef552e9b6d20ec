/*
 * Adapts a list of PoiInfo search results for a ListView, showing each result's name and address
 * in an item_baidu_address row. The list is held by reference, so the owner can change it and call
 * notifyDataSetChanged.
 */
package com.cyvolor.dongdongshou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.cyvolor.dongdongshou.R;

import java.util.List;

/**
 * 地址搜索结果
 */
public class BaiduAddressListAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<PoiInfo> mList;

	public BaiduAddressListAdapter(Context context, List<PoiInfo> list) {
		mContext = context;
		mList = list;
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
		// The position doubles as the id, so ids are only stable while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are. Both text fields are rewritten for every position,
		// so no stale text remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_baidu_address, parent, false);
		}
		PoiInfo info = mList.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(info.name);
		((TextView) convertView.findViewById(R.id.address)).setText(info.address);
		return convertView;
	}
}
