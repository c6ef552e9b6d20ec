// Stand-in for the Baidu location SDK: the device position is the system property baidu.location
// ("latitude,longitude,province,city,address", read at start); unset, the location fails with type 62.
// After start() it reports once on the main thread; stop() drops reports not yet delivered.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private BDLocation location;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * The option is ignored, so a scan span never causes repeated reports, unlike the real client.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		if (started)
			return;
		started = true;
		String value = System.getProperty("baidu.location");
		if (value == null || value.trim().isEmpty()) {
			location = new BDLocation(BDLocation.TypeCriteriaException, 0, 0, null, null, null);
		} else {
			String[] p = value.split(",", 5);
			location = new BDLocation(BDLocation.TypeNetWorkLocation, Double.parseDouble(p[0].trim()),
					Double.parseDouble(p[1].trim()), p[2], p[3], p[4]);
		}
		report();
	}

	public void requestLocation() {
		if (started)
			report();
	}

	public void stop() {
		started = false;
		handler.removeCallbacksAndMessages(null);
	}

	private void report() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					if (!started)
						return;
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}
