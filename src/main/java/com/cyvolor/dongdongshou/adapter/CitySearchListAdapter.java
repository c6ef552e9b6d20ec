/*
 * Shows city search results as one name per row. It reuses the parent adapter with the
 * item_city_search layout.
 */
package com.cyvolor.dongdongshou.adapter;

import android.content.Context;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.entry.CityEntry;

import java.util.List;

/**
 * 城市搜索结果：与热门城市相同，一行一个城市名
 */
public class CitySearchListAdapter extends CityHotGridAdapter {

	public CitySearchListAdapter(Context context, List<CityEntry> list) {
		super(context, list, R.layout.item_city_search);
	}
}
