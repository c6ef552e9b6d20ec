// Stand-in for the Baidu map SDK's reverse geocoder: answers the nearest place of the places file
// (system property baidu.places); the result is posted to the main thread.
package com.baidu.mapapi.search.geocode;

import org.json.JSONArray;
import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.utils.DistanceUtil;

public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		JSONArray places = Places.load();
		JSONObject nearest = null;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.optJSONObject(i);
			double d = DistanceUtil.getDistance(option.location,
					new LatLng(p.optDouble("latitude"), p.optDouble("longitude")));
			if (d < best) {
				best = d;
				nearest = p;
			}
		}
		final ReverseGeoCodeResult result;
		// With no places, the result only has null fields, while a real result carries an error
		// code.
		if (nearest == null) {
			result = new ReverseGeoCodeResult(null, null);
		} else {
			ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
			detail.province = nearest.optString("province");
			detail.city = nearest.optString("city");
			result = new ReverseGeoCodeResult(nearest.optString("address"), detail);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetReverseGeoCodeResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
	}
}
