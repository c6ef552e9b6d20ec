/*
 * Collects an item name, a purchase place, a delivery address picked on another screen, a remark
 * and a price set on a seek bar, then publishes a buy-for-me order to the server. Tapping confirm
 * checks login, the pay password and the three required fields, shows a progress dialog and starts
 * a location request. The first usable fix stores the start coordinates, triggers the upload and
 * stops the location client. The order JSON is assembled from the text fields, the LoginEntry
 * singleton, the stored start and end coordinates, and numbers doubled as the price. A successful
 * reply opens SuccessTipActivity and closes this screen; every failure path hides the dialog and
 * shows a toast.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.util.SharedPreferencesUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the back, sure and endPlace views, dispatched by view id.
 */
public class MaiNoAudioFillActivity extends BaseActivity implements View.OnClickListener{

	private SeekBar mSeekbar;
	private TextView num_tv;
	private EditText mgoodName;
	private EditText mstartPlace;
	private TextView mendPlace;
	private EditText mremark;
	private TextView mlocCity;
	
	/**
	 * Shared login state, read for the login and pay-password checks, the access token and the
	 * booker fields of the order.
	 */
	LoginEntry loginEntry = LoginEntry.Instance();

	/**
	 * Horizontal label offset in pixels per seek-bar progress unit; computed once in
	 * initSeekBarProgress and zero before that.
	 */
	private double fDensity;
	private String goodName;
	private String startPlace;
	private String endPlace;
	private String remark;
	/**
	 * Matched in onActivityResult to read the address picker's reply.
	 */
	public static final int REQUSETCODE_END_PLACE = 1;
	/**
	 * Serialized remark object, set inside initJsonData just before the order bean embeds it as a
	 * string.
	 */
	private String remarkJson;
	/**
	 * Start coordinates, written by the location listener before toSure runs; they stay 0.0 until
	 * a usable fix arrives.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Delivery coordinates from the address picker; 0.0 if the reply bundle lacks them, since
	 * Bundle.getDouble defaults to 0.0.
	 */
	private double endLatitude;
	private double endLongitude;
	private SharedPreferencesUtil sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mai_no_audio_fill);
		initView();
		initSeekBarProgress();
	}

	private void initView() {
		sp = new SharedPreferencesUtil(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		mSeekbar = (SeekBar) findViewById(R.id.seekbar);
		num_tv = (TextView) findViewById(R.id.num_tv);
		mgoodName = (EditText) findViewById(R.id.goodName);
		mstartPlace = (EditText) findViewById(R.id.startPlace);
		mendPlace = (TextView) findViewById(R.id.endPlace);
		mremark = (EditText) findViewById(R.id.remark);
		mlocCity = (TextView) findViewById(R.id.locCity);
		// A city name saved in preferences wins; the login entry's located city is used only when
		// the stored value is empty.
		if(!TextUtils.isEmpty(sp.getString("cityName", ""))){
			mlocCity.setText(sp.getString("cityName", ""));
		}else{
			mlocCity.setText(loginEntry.getLocCity());
		}

		mSeekbar.setOnSeekBarChangeListener(mSeekChange);
		mendPlace.setOnClickListener(this);
		// Overrides the field initializer of 0 and must run before initSeekBarProgress, which
		// reads it to set progress 1 and show 2.0元.
		numbers = 1.0;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Checks run in order: login, pay password, goods name, purchase place, delivery place;
		// the first failure shows its toast and nothing is sent.
		case R.id.sure:
			if (loginEntry.isLogin()) {
				if(!TextUtils.isEmpty(loginEntry.getPayPassword())){
					goodName = mgoodName.getText().toString().trim();
					startPlace = mstartPlace.getText().toString().trim();
					endPlace = mendPlace.getText().toString().trim();
					// The remark is neither trimmed nor required.
					remark = mremark.getText().toString();
					if (TextUtils.isEmpty(goodName)) {
						showShortToast("货物名称不能为空！");
					} else if (TextUtils.isEmpty(startPlace)) {
						showShortToast("购买地点不能为空！");
					} else if(TextUtils.isEmpty(endPlace)){
						showShortToast("收货地点不能为空！");
					} else {
						showProgressDialog("正在发布，请稍后...");
						// Submission continues asynchronously: the location listener calls toSure
						// once a fix with an address arrives.
						position();
					}
				}else {
					showShortToast("请先设置支付密码！");
				}

			} else {
				showShortToast("请先登录！");
			}
			break;
		case R.id.endPlace:
			Intent addressIntent = new Intent(MaiNoAudioFillActivity.this, AddressStartActivity.class);
			addressIntent.putExtra("titleName","收货地址");
			// The reply comes back through onActivityResult under REQUSETCODE_END_PLACE.
			startActivityForResult(addressIntent, REQUSETCODE_END_PLACE);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUSETCODE_END_PLACE:
			// resultCode is not checked, so any returned intent updates the address text and the
			// end coordinates.
			if(data != null){
				String endAddressDetail = data.getExtras().getString("addressDetail");
				endLatitude = data.getExtras().getDouble("latitude");
				endLongitude = data.getExtras().getDouble("longitude");
				mendPlace.setText(endAddressDetail); // 收货址
			}
			break;
		}
	}

	/**
	 *立即确认发布
	 */
	private void toSure() {
		// The order JSON and access token go as form fields with a 15 second timeout.
		String orderJson = initJsonData();
		final AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(15000);
		RequestParams params = new RequestParams();
		params.put("orderJson", orderJson);
		params.put("accessToken", loginEntry.getAccess_token());
		client.post(BuildConfig.SERVER + "/Arrive/orderController/publishOrderWithoutAudio", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						hideProgressDialog();
						String result = null;
						try {
							result=new String(responseBody, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						System.out.println("帮我送发布查询数据=" + result);
						JSONObject respJson =null;
						try {
							respJson=new JSONObject(result);
							// State 0 means published: the success screen opens and this one
							// finishes; 501 and any other state show a toast with the code
							// appended, such as a message ending in 501.
							if(respJson.getInt("state") ==0){
								try {
									Intent successTipIntent = new Intent(MaiNoAudioFillActivity.this, SuccessTipActivity.class);
									startActivity(successTipIntent);
									finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else if(respJson.getInt("state")==501){
							    Toast.makeText(MaiNoAudioFillActivity.this, "发布失败，账号已在别处登陆，请重新登陆！"+respJson.getInt("state"), Toast.LENGTH_SHORT).show();
							}else{
							    Toast.makeText(MaiNoAudioFillActivity.this, "发布失败，请检查填报内容是否正确！"+respJson.getInt("state"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// Reached when the body is not a JSON object or lacks an integer
							// state.
							e.printStackTrace();
							showShortToast("发布失败！");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						hideProgressDialog();
						showShortToast("发布失败，请检查网络！");
					}
				});
	}

	/**
	 * Builds booker from the login entry, then remark with both coordinate pairs and the remark
	 * text, then the order bean, which embeds booker as an object and remark as a JSON string;
	 * remark must come first because the bean reads remarkJson. A failing put is printed and
	 * skipped.
	 */
	private String initJsonData() {
		// 下单人对象信息初始化
		JSONObject booker = new JSONObject();
		try {
			booker.put("id", loginEntry.getId());
			booker.put("account", loginEntry.getAccount());
			booker.put("password",loginEntry.getPassword());
			booker.put("payPassword", loginEntry.getPayPassword());
			booker.put("roleType",loginEntry.getRoleType());
			booker.put("verifyStatus",loginEntry.getVerifyStatus());
			booker.put("freeze", loginEntry.isFreeze());
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		// remark对象信息初始化
		JSONObject remark = new JSONObject();
		try {
		    remark.put("start_la", latitude);
		    remark.put("start_lo", longitude);
		    remark.put("end_la", endLatitude);
		    remark.put("end_lo", endLongitude);
		    remark.put("remark", mremark.getText().toString());
		    remarkJson = remark.toString();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		JSONObject bean = new JSONObject();
		try {
			bean.put("bookerName", loginEntry.getAccount());
			bean.put("bookerContactTel", loginEntry.getAccount());
			bean.put("startPointProvince", "广东省");
			bean.put("startPointCity", "广州市");
			bean.put("startPointDetail", startPlace);
			bean.put("receiverContactTel", loginEntry.getAccount());
			bean.put("receiverName", loginEntry.getAccount());
			bean.put("destinationProvince", "广东省");
			bean.put("destinationCity", "广州市");
			bean.put("destinationDetail", endPlace);
			bean.put("carSize", "不限");
			bean.put("goodsName", mgoodName.getText().toString());
			bean.put("weight", 1.0);
			bean.put("carType", "");
			bean.put("volume", 20000);
			bean.put("insuranceFee", 0);
			bean.put("number", 1);
			bean.put("dateOfArrival", "接单后1小时内送达");
			bean.put("remark", remarkJson);
			bean.put("booker", booker);
			bean.put("orderType", "BUY");
			bean.put("appointmentType", "IMMEDIATELY");
			// Epoch milliseconds at submit time, matching the immediate appointment type.
			bean.put("appointmentDate", System.currentTimeMillis());
			bean.put("latitude", latitude);
			bean.put("longitude", longitude);
			// Price is twice the slider value: progress 30 gives 60.0; the 0.5 floor gives 1.0.
			bean.put("price", numbers * 2);
			bean.put("needHomeDelivery",false);
			bean.put("needPickUp", false);
			bean.put("payWay", "PAY_ONLINE_WITH_ALIPAY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean.toString();
	}

	private double numbers = 0;

	private void initSeekBarProgress() {
		DisplayMetrics displaysMetrics = getResources().getDisplayMetrics();
		// Screen width minus the label width, split into 100 steps; for a 1080 px screen and an 80
		// px label, each progress unit moves the label 10 px.
		fDensity = (displaysMetrics.widthPixels - dip2px(this,getViewWidth(num_tv))) / 100.0;
		mSeekbar.setProgress((int) numbers);
		LinearLayout.LayoutParams paramsStrength = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// With numbers at 1.0 the label starts one step from the left edge and reads 2.0元.
		paramsStrength.leftMargin = (int) (numbers * fDensity);
		num_tv.setLayoutParams(paramsStrength);
		num_tv.setText(numbers * 2 + "元");

	}

	private SeekBar.OnSeekBarChangeListener mSeekChange = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Moves the price label to follow the thumb and rewrites its text as numbers doubled with
		// the 元 suffix.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			numbers = progress;
			// Progress 0 snaps the bar back to 1 and leaves numbers at 0.5, so the lowest price
			// shown and sent is 1.0元.
			if (numbers < 1) {
				mSeekbar.setProgress(1);
				numbers = 0.5;
			}
			LinearLayout.LayoutParams paramsStrength = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsStrength.leftMargin = (int) (progress * fDensity);
			num_tv.setLayoutParams(paramsStrength);
			num_tv.setText(numbers * 2 + "元");
		}
	};

	// 像素转换
	public static int px2dip(Context context, float pxValue) {
		// Rounds to the nearest dp: 61 px at density 3 gives 20.33 plus 0.5, truncated to 20.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 20 dp at density 3 gives 60.5, truncated to 60.
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * 判断当前时间是否在 19:00-次日7:00
	 */
	public boolean isInTime(){
		Calendar cal=Calendar.getInstance();
	    int hour=cal.get(Calendar.HOUR_OF_DAY);//24小时制
	    int minute=cal.get(Calendar.MINUTE);
	    // Minutes since midnight; both ends are inclusive, so 19:00 (1140) and 07:00 (420) return
	    // true, while 07:01 (421) returns false.
	    int sum=hour*60+minute;
		if(sum>=19*60 ||sum<=7*60){
			return true;
		}
		return false;
	}
	
	public  BDLocationListener myListener = new MyLocationListener();
	public LocationClient mLocationClient = null;
	//定位
	public   void position() {
		// A new client is created on each call and registers the shared listener; it requests
		// bd09ll coordinates with an address, repeating every 500 ms until the listener stops it.
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		 option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType("bd09ll");
		option.setOpenGps(true);
		option.setScanSpan(500);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		mLocationClient.setLocOption(option);
		mLocationClient.requestLocation();
		mLocationClient.start();
	}
	
	public class MyLocationListener implements BDLocationListener {
    	
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null result or a criteria or network error type stops the client, closes the
			// dialog and aborts the submission.
			if (null == location
					|| location.getLocType() == BDLocation.TypeCriteriaException
					|| location.getLocType() == BDLocation.TypeNetWorkException) {
				System.out.println("定位失败");
          		mLocationClient.stop();
          		hideProgressDialog();
          		showShortToast("定位失败,请检查网络和定位权限是否开启!");
          		return;
          	}
				longitude = location.getLongitude();
				latitude =location.getLatitude();
				String locAddress = location.getAddrStr();
				// Double.MIN_VALUE coordinates or an empty address count as no fix, and nothing is
				// sent.
				if (longitude == Double.MIN_VALUE || latitude == Double.MIN_VALUE|| longitude == Double.MIN_VALUE|| TextUtils.isEmpty(locAddress)) {
	          		mLocationClient.stop();
	          		hideProgressDialog();
	          		showShortToast("定位失败,请检查网络和定位权限是否开启!");
				}else{
					// toSure reads the latitude and longitude stored just above; stopping
					// afterwards ends the periodic updates.
					toSure();
					mLocationClient.stop();
				}
			
          	
		}
    }
}
