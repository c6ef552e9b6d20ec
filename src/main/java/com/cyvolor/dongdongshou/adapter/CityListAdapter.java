/*
 * Lists all cities with a letter header. The header is shown above the first city of each run that
 * shares the same uppercase pinyin initial. Initials that are not A–Z are grouped under "&".
 * Headers appear once per letter only if the list is already ordered by that initial, because each
 * row compares itself only with the row before it.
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
 * 全部城市列表，每个首字母的第一个城市上方显示该字母
 */
public class CityListAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<CityEntry> mList;

	public CityListAdapter(Context context, List<CityEntry> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_city_list, parent, false);
		}
		String alpha = getAlpha(mList.get(position).getPingyi());
		TextView alphaView = (TextView) convertView.findViewById(R.id.alpha);
		// Position 0 always gets a header. For example, pinyin beijing, baoding, chengdu show "B"
		// on rows 0 and 2 only, with row 1's header gone.
		boolean first = position == 0 || !alpha.equals(getAlpha(mList.get(position - 1).getPingyi()));
		alphaView.setVisibility(first ? View.VISIBLE : View.GONE);
		// The text is set even when hidden, so a recycled row holds the right letter if it becomes
		// visible.
		alphaView.setText(alpha);
		((TextView) convertView.findViewById(R.id.name)).setText(mList.get(position).getCatname());
		return convertView;
	}

	/** 拼音首字母（大写），非字母为"&" */
	private String getAlpha(String pingyi) {
		// Null, empty or whitespace-only pinyin is grouped under "&".
		if (pingyi == null || pingyi.trim().length() == 0) {
			return "&";
		}
		char c = Character.toUpperCase(pingyi.trim().charAt(0));
		// Leading spaces are trimmed before the check. For example, " 3d" gives '3', which falls
		// outside A–Z and yields "&".
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "&";
	}
}
