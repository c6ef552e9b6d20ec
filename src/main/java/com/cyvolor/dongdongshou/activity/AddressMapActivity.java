/*
 * Lets the user confirm a location passed in through the intent extras "address", "latitude",
 * "longitude" and "titleName", and returns it with its province and city as the activity result.
 * onCreate shows the address and starts a reverse geocode of the coordinates, and the asynchronous
 * result fills province and city. The confirm button only finishes once city is known. Until then
 * it shows a wait toast and asks again, unless a request is still pending.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseActivity;

public class AddressMapActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created in onCreate before the first request and released in onDestroy, so it lives exactly
	 * as long as the activity.
	 */
	private GeoCoder mSearch;
	private String address;
	private double latitude;
	private double longitude;
	private String province;
	private String city;
	/**
	 * True from the moment a request is sent until its result arrives, so confirm taps during that
	 * window do not queue duplicate requests.
	 */
	private boolean searching;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_address_map);
		Bundle extras = getIntent().getExtras();
		address = extras.getString("address");
		// Bundle.getDouble yields 0.0 when a coordinate extra is missing, so the geocode would
		// then run for the point 0,0.
		latitude = extras.getDouble("latitude");
		longitude = extras.getDouble("longitude");
		((TextView) findViewById(R.id.title)).setText(extras.getString("titleName"));
		((TextView) findViewById(R.id.address)).setText(address);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// Cleared before the result is checked, so a failed lookup still lets the next
				// confirm tap send a new request.
				searching = false;
				// On failure province and city keep their previous values, null on the first try,
				// so confirm keeps blocking.
				if (result == null || result.getAddressDetail() == null) {
					showShortToast("获取地址信息失败！");
				} else {
					province = result.getAddressDetail().province;
					city = result.getAddressDetail().city;
				}
			}
		});
		reverseGeoCode();
	}

	private void reverseGeoCode() {
		searching = true;
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(latitude, longitude)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sure:
			// Only city gates the result. Province is sent as-is, even if the lookup left it null.
			if (city == null) {
				showShortToast("正在获取地址信息，请稍后...");
				// the last search found nothing: try again
				if (!searching) {
					reverseGeoCode();
				}
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("province", province);
			intent.putExtra("city", city);
			intent.putExtra("addressDetail", address);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			// The caller receives the original address and coordinates together with the looked-up
			// province and city.
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSearch.destroy();
	}
}
