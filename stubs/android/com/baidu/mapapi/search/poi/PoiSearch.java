// Stand-in for the Baidu map SDK's place search: searches the places file (system property baidu.places)
// for places in the city whose name or address contains the keyword; the result is posted to the main thread.
package com.baidu.mapapi.search.poi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;

public class PoiSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInCity(PoiCitySearchOption option) {
		final List<PoiInfo> found = new ArrayList<PoiInfo>();
		JSONArray places = Places.load();
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.optJSONObject(i);
			String city = p.optString("city");
			if (!city.contains(option.city) && !option.city.contains(city))
				continue;
			if (!p.optString("name").contains(option.keyword) && !p.optString("address").contains(option.keyword))
				continue;
			PoiInfo info = new PoiInfo();
			info.name = p.optString("name");
			info.address = p.optString("address");
			info.city = city;
			info.location = new LatLng(p.optDouble("latitude"), p.optDouble("longitude"));
			found.add(info);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetPoiResult(new PoiResult(found));
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
