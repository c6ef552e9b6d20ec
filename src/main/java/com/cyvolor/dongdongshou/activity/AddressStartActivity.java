/*
 * Lets the user pick an address, either from the device's current location or from a keyword
 * search within a city, then confirm it on a map screen and hand it back to the caller. onCreate
 * runs initView first, which wires the POI search and listeners and reads the required "titleName"
 * extra, and then position, which starts locating; the first location callback fills locAddress,
 * the coordinates and the search city. Every keystroke runs a city-scoped POI search, whose
 * results replace mPoiInfo and rebuild the list adapter. Tapping a result or the current-location
 * row opens AddressMapActivity for result, and its returned extras are forwarded with RESULT_OK
 * before this screen finishes. The city picker, request code 3, only changes the city text used by
 * later searches.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.adapter.BaiduAddressListAdapter;
import com.cyvolor.dongdongshou.base.BaseActivity;

import java.util.List;

public class AddressStartActivity extends BaseActivity implements
		OnClickListener {

	private TextView msearchCity;

	private EditText msearchText;

	private TextView mLocation;
	private ListView mListView;

	private TextView mTitle;
	/**
	 * Latest search results, null until the first result arrives; list clicks read rows from it by
	 * position, so it must always be the list the current adapter shows.
	 */
	List<PoiInfo> mPoiInfo = null;

	private BaiduAddressListAdapter mAdapter;

	private PoiSearch mPoiSearch;
	/**
	 * Set only by a successful location callback; while it is empty, tapping the current-location
	 * row does nothing.
	 */
	private String locAddress;
	private String locCity;
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();

	private double longitude;
	private double latitude;
	
	/**
	 * Request code for AddressMapActivity, matched in onActivityResult; the city picker uses the
	 * literal 3 instead.
	 */
	public static final int REQUSETCODE_MAP_SHOW = 0x000;
	private String titleName;//地点的标题

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //无标题  
		setContentView(R.layout.activity_address_start);
		initView();
		// Runs after initView because the location listener writes into mLocation and msearchCity,
		// which initView looks up.
		position();
	}

	/**
	 * 初始化页面
	 */

	private void initView() {
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.locationLL).setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(ListItemClickListener);

		msearchText = (EditText) findViewById(R.id.searchText);
		mLocation = (TextView) findViewById(R.id.location);
		mTitle = (TextView) findViewById(R.id.title);

		msearchCity = (TextView) findViewById(R.id.searchCity);
		msearchCity.setOnClickListener(this);
		msearchText.addTextChangedListener(SearchHintTextWarcher);

		Intent intent = getIntent();
		// The caller must start this screen with extras: without any, getExtras returns null and
		// this line throws; a missing "titleName" key only leaves the title null.
		titleName=intent.getExtras().getString("titleName");
		mTitle.setText(titleName);
	}

	/**
	 * 搜索框输入监听，输入变化时进行搜索
	 */
	private TextWatcher SearchHintTextWarcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Fires on every change, including clearing the box, so an empty keyword is also sent
			// as a search.
			toSearch(s.toString()); // 提示搜索
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable edt) {
		}

	};

	/**
	 * 百度地图搜索
	 * 
	 * @param cs
	 *            搜索关键字
	 */
	protected void toSearch(String cs) {

		// The city is whatever msearchCity shows at that moment (the located city, a picked city,
		// or the layout's initial text), and only the first page of results is requested.
		mPoiSearch.searchInCity((new PoiCitySearchOption())
				.city(msearchCity.getText().toString()).keyword(cs).pageNum(0));

	}

	/**
	 * 百度地图搜索结果监听器
	 */
	OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {

		@Override
		public void onGetPoiResult(PoiResult result) {
			// The previous results are replaced wholesale, and setData builds a new adapter rather
			// than updating the old one.
			mPoiInfo = result.getAllPoi();
			setData(mPoiInfo);
		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult arg0) {

		}

	};

	/**
	 * listView和适配器
	 * 
	 * @param mPoiInfo
	 */

	private void setData(List<PoiInfo> mPoiInfo) {
		mAdapter = new BaiduAddressListAdapter(AddressStartActivity.this,
				mPoiInfo);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * ListView的事件添加
	 */

	private OnItemClickListener ListItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			final Intent intent=new Intent(AddressStartActivity.this,AddressMapActivity.class);
			// The label joins name and address, so name "A" with address "B" becomes "A(B)"; with
			// the item's coordinates and titleName, the map screen gets the same extras as from
			// the current-location branch.
			intent.putExtra("address", mPoiInfo.get(position).name+"("+mPoiInfo.get(position).address+")");
			intent.putExtra("latitude", mPoiInfo.get(position).location.latitude);
			intent.putExtra("longitude", mPoiInfo.get(position).location.longitude);
			intent.putExtra("titleName", titleName);
			startActivityForResult(intent, REQUSETCODE_MAP_SHOW);
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.searchCity:
			Intent intent2=new Intent(AddressStartActivity.this,CityListActivity.class);
			startActivityForResult(intent2, 3);
			break;
		case R.id.locationLL:
			// Acts only after a successful location fix; before one, or after a failed one, the
			// tap is ignored.
			if(!TextUtils.isEmpty(locAddress)){
				
				Intent intent=new Intent(AddressStartActivity.this,AddressMapActivity.class);
				intent.putExtra("address", locAddress);
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);
				intent.putExtra("titleName", titleName);
				startActivityForResult(intent, REQUSETCODE_MAP_SHOW);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUSETCODE_MAP_SHOW:
			// A result is forwarded only when data is non-null, so leaving the map screen without
			// data keeps this screen open.
			if(data!=null && data!=null){
				String city = data.getExtras().getString("city");
				String province = data.getExtras().getString("province");
				String addressDetail = data.getExtras().getString("addressDetail");
				double latitude=data.getExtras().getDouble("latitude");
				double longitude=data.getExtras().getDouble("longitude");
				// This intent is never started: it only carries province, city, coordinates and
				// addressDetail back to whoever launched this activity, through setResult.
				final Intent intent=new Intent(AddressStartActivity.this,SongActivity.class);
				intent.putExtra("province", province);
				intent.putExtra("city", city);
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude",longitude);
				intent.putExtra("addressDetail", addressDetail);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		case 3:
			if(data!=null && data!=null){
				String cityName = data.getExtras().getString("cityName");
				// Only the search city changes; the list is not searched again until the search
				// text changes.
				msearchCity.setText(cityName);
			}
			break;

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the search instance and stops the location client; each is null-checked before
		// use.
		if (mPoiSearch != null)
			mPoiSearch.destroy();
		if (mLocationClient != null) {
			mLocationClient.stop();
		}

	}

	/**
	 * 定位
	 */

	public void position() {
		// 初始化定位
		mLocationClient = new LocationClient(getApplicationContext());
		// The listener is registered before start, so the first fix is delivered to it.
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();

		option.setLocationMode(LocationMode.Battery_Saving);

		option.setCoorType("bd09ll"); // 设置返回的定位结果坐标系
		option.setOpenGps(true);
		// A 500 ms scan span asks for repeated fixes, but the listener stops the client in every
		// branch, so only the first callback is handled.
		option.setScanSpan(500);

		option.setIsNeedAddress(true);// 需要地址信息

		option.setNeedDeviceDirect(true);

		mLocationClient.setLocOption(option);

		mLocationClient.requestLocation();

		mLocationClient.start();

	}

	/**
	 * Every branch stops the client. Network or criteria errors only log. A fix whose coordinates
	 * equal Double.MIN_VALUE or that has no address string counts as failed and shows a toast.
	 * Otherwise the address fills the header and the city becomes the search city.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location == null || location.getLocType() == BDLocation.TypeNetWorkException
					|| location.getLocType() == BDLocation.TypeCriteriaException) {
				System.out.println("定位失败");// 定位失败
				mLocationClient.stop();
			} else {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
				locAddress = location.getAddrStr();
				locCity = location.getCity();

				// Double.MIN_VALUE is treated as "no coordinate". An empty address also fails
				// here, because locAddress is what enables the current-location tap.
				if (longitude == Double.MIN_VALUE
						|| latitude == Double.MIN_VALUE
						|| longitude == Double.MIN_VALUE
						|| TextUtils.isEmpty(locAddress)) {
					mLocationClient.stop();
					showShortToast("定位失败,请检查网络和定位权限是否开启!");
				} else {
					mLocation.setText("当前位置：" + locAddress);
					msearchCity.setText(locCity);
					mLocationClient.stop(); // 定位成功关闭定位服务
				}

			}
		}

	}

}
