/*
 * Lets a user publish a voice-based buy order: it plays back a recorded audio file, takes a
 * delivery address from AddressStartActivity, and sets a price with a slider. Pressing confirm
 * checks login, pay password and address, then starts a Baidu location request. The location
 * listener stores the start coordinates, province and city in fields, and then calls toSure.
 * toSure builds the order JSON from those fields plus the destination fields set in
 * onActivityResult, and uploads it with the audio file. A delivery address must therefore be
 * chosen before confirming, and publishing happens only after a usable location fix.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MaiHasAudioFillActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Created in initView and reused for every playback; the completion listener resets it, and
	 * onDestroy releases it.
	 */
	private MediaPlayer mPlayer = null;
	private ImageView mplayIcon;
	//地址选择
	public static final int REQUSETCODE_END_PLACE = 1;
	private SharedPreferencesUtil sp;
	private TextView mlocCity;
	private TextView mendPlace;
	private EditText mremark;
	private String endPlace;
	private String remark;
	/**
	 * Serialized start/end coordinates and remark, built in initJsonData and embedded as a string,
	 * not a nested object, under the order's "remark" key.
	 */
	private String remarkJson;
	private String filePath;
	//定位
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * Start coordinates written by MyLocationListener just before toSure runs; until a fix arrives
	 * they stay 0.
	 */
	private double longitude;
	private double latitude;
	private double endLongitude;
	private double endLatitude;
	/**
	 * Default start province and city, replaced by each location fix before the order is built.
	 */
	private String locProvince="广东省";
	private String locCity="广州市";
	private String endProvince;
	private String endCity;
	/** 单例获取用户登录信息 */
	LoginEntry loginEntry = LoginEntry.Instance();
	private SeekBar mSeekbar;
	private TextView num_tv;
	/**
	 * Slider value; the order price and label are numbers * 2 yuan, so the value of 1 set in
	 * initView shows "2.0元".
	 */
	private double numbers=0;
	/**
	 * Pixel offset of the price label per slider step, computed in initSeekBarProgress and used by
	 * mSeekChange.
	 */
	private double fDensity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mai_has_audio_fill);
		initView();
		initSeekBarProgress();
	}
	/**
	 * 初始化view
	 */
	private void initView() {
		sp=new SharedPreferencesUtil(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		findViewById(R.id.playAudio).setOnClickListener(this);
		mSeekbar=(SeekBar) findViewById(R.id.seekbar);
		num_tv=(TextView) findViewById(R.id.num_tv);
		mendPlace=(TextView) findViewById(R.id.endPlace);
		mremark=(EditText) findViewById(R.id.remark);
		mplayIcon=(ImageView) findViewById(R.id.playIcon);
		mlocCity=(TextView) findViewById(R.id.locCity);
		// A saved city name takes priority; the logged-in user's city is only the fallback when
		// none is stored.
		if(!TextUtils.isEmpty(sp.getString("cityName", "")))
		{
			mlocCity.setText(sp.getString("cityName", ""));
		}else{
			mlocCity.setText(loginEntry.getLocCity());
		}
		mSeekbar.setOnSeekBarChangeListener(mSeekChange);
		mendPlace.setOnClickListener(this);
		numbers=1;
		Intent intnet=getIntent();
		// The audio path must arrive as the "filePath" extra; it is read again on every playback
		// and by toSure for upload.
		filePath=intnet.getExtras().getString("filePath");
		//播放音频
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Stopping and resetting returns the player to its idle state, so the next play
				// click can set a data source again.
				mp.stop();
				mp.reset();
				mplayIcon.setImageResource(R.drawable.z_noicestop);

			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sure:
			// Checks run in order: login, then pay password, then a non-empty address; only when
			// all pass does the progress dialog open and positioning start.
			if(loginEntry.isLogin())
			{
				if(TextUtils.isEmpty(loginEntry.getPayPassword()))
				{
					showShortToast("请先设置支付密码！");
				}else{
						endPlace=mendPlace.getText().toString().trim();
						remark=mremark.getText().toString().trim();
						if(TextUtils.isEmpty(endPlace))
						{
							showShortToast("收货地点不能为空！");
						}else{
								//先定位然后发布单
						        showProgressDialog("正在发布，请稍后...");
						        // Publishing is not done here: position() starts location, and the
						        // listener calls toSure once a usable fix arrives. The dialog is
						        // hidden on location failure or on the HTTP result.
						        position();
						}
				}
			}else{
				showShortToast("请先登录！");
			}
			break;
		case R.id.playAudio:
			mplayIcon.setImageResource(R.drawable.z_noicestart);
			try {
				// 重复点击时先回到初始状态，才能重新设置数据源
				mPlayer.reset();
				// prepare() is synchronous, so playback starts on this thread; an I/O error only
				// prints a trace and leaves the start icon showing.
				mPlayer.setDataSource(filePath);
				mPlayer.prepare();
				mPlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.endPlace:
			Intent intent = new Intent(this, AddressStartActivity.class);
			intent.putExtra("titleName", "收货地址");
			startActivityForResult(intent, REQUSETCODE_END_PLACE);
			break;
		default:
			break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUSETCODE_END_PLACE:
			// Any returned Intent overwrites the destination fields, whatever the resultCode. The
			// detail text shown here becomes endPlace, which the confirm check requires to be
			// non-empty.
			if (data != null) {
				// 数据回传
				endProvince = data.getExtras().getString("province");
				endCity = data.getExtras().getString("city");
				String endAddressDetail = data.getExtras().getString(
						"addressDetail");
				 endLatitude = data.getExtras().getDouble("latitude");
				 endLongitude = data.getExtras().getDouble("longitude");

				mendPlace.setText(endAddressDetail);
			}
			break;
		default:
			break;
		}

	}
	/**
	 * 选择点击确定
	 */
	private void toSure() {
		File audioFile = new File(filePath);
		String orderJson=initJsonData();
		AsyncHttpClient client = new AsyncHttpClient();
		// Timeout is 30 seconds for the multipart upload.
		client.setTimeout(30 * 1000);
		RequestParams params = new RequestParams();
		params.put("orderJson", orderJson);
		try {
			// If the file is missing, the exception is only printed and the request is still sent
			// without the audio part.
			params.put("audioFile", audioFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		params.put("accessToken",loginEntry.getAccess_token());
		client.post(BuildConfig.SERVER + "/Arrive/orderController/publishOrder", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						hideProgressDialog();
						showShortToast("发布失败，请检查网络！");
					}
					@Override
					public void onSuccess(int states, Header[] headers, byte[] body) {
						hideProgressDialog();
						String result = null;
						try {
							// The body is decoded as UTF-8 before parsing; the "state" field
							// decides the outcome: 0 opens SuccessTipActivity and closes this
							// screen, 501 shows the logged-in-elsewhere message, and any other
							// code is appended to a generic failure toast.
							result = new String(body, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						System.out.println("帮我送发布查询数据=" + result);
						try {
							JSONObject respJson = new JSONObject(result);
							if (respJson.getInt("state")== 0) {
								try {
									Intent intent=new Intent(MaiHasAudioFillActivity.this, SuccessTipActivity.class);
									startActivity(intent);
									finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if(respJson.getInt("state")== 501){
								Toast.makeText(MaiHasAudioFillActivity.this,
										"发布失败，账号已在别处登陆，请重新登陆！"+respJson.getInt("state"),
										Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(MaiHasAudioFillActivity.this,
										"发布失败，请检查填报内容是否正确！"+respJson.getInt("state"),
										Toast.LENGTH_SHORT).show();
								
							}

						} catch (JSONException e) {
							e.printStackTrace();
							showShortToast("发布失败！");
						}
					}
				});
	}
	/**
	 * 初始化Json数据
	 */
	private String initJsonData() {
		// Booker object embedded in the order, copied field by field from the LoginEntry
		// singleton.
		JSONObject loginjson = new JSONObject();
		try {
		
			loginjson.put("id", loginEntry.getId());
			loginjson.put("account", loginEntry.getAccount());
			loginjson.put("password", loginEntry.getPassword());
			loginjson.put("payPassword", loginEntry.getPayPassword());
			loginjson.put("roleType", loginEntry.getRoleType());
			loginjson.put("verifyStatus", loginEntry.getVerifyStatus());
			loginjson.put("freeze",loginEntry.isFreeze());
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject remarkjson = new JSONObject();
		try {
			// Start coordinates come from the latest location fix; end coordinates come from the
			// address result, and stay 0 if none was returned.
			remarkjson.put("start_la", latitude);
			remarkjson.put("start_lo", longitude);
			remarkjson.put("end_la", endLatitude);
			remarkjson.put("end_lo", endLongitude);
			remarkjson.put("remark", mremark.getText().toString());
			remarkJson = remarkjson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject bean = new JSONObject();
		try {
			bean.put("bookerName", loginEntry.getAccount());
			bean.put("bookerContactTel", loginEntry.getAccount());
			bean.put("startPointProvince", locProvince);
			bean.put("startPointCity", locCity);
			bean.put("startPointDetail", "无要求"); 
			bean.put("receiverContactTel", loginEntry.getAccount());
			bean.put("receiverName", loginEntry.getAccount());
			bean.put("destinationProvince", endProvince);
			bean.put("destinationCity", endCity);
			bean.put("destinationDetail", endPlace);
			bean.put("carSize", "不限");
			bean.put("goodsName", "帮我买语音订单");
			bean.put("weight", 1.0);
			bean.put("carType", "");
			bean.put("volume", 50000);
			bean.put("insuranceFee", 0);
			bean.put("number", 1);
			bean.put("dateOfArrival", "接单后1小时内送达"); 
			// remarkJson is set in the block above; if that block failed, the value from a
			// previous call, or null, is used.
			bean.put("remark", remarkJson);
			bean.put("booker", loginjson);
			bean.put("orderType", "BUY");
			bean.put("appointmentType", "IMMEDIATELY");
			bean.put("appointmentDate", System.currentTimeMillis());
			bean.put("latitude", latitude);
			bean.put("longitude", longitude);
			// Price is twice the slider value, e.g. slider 5 gives 10.0.
			bean.put("price", numbers * 2);
			bean.put("needHomeDelivery", false);
			bean.put("needPickUp", false);
			bean.put("payWay", "PAY_ONLINE_WITH_ALIPAY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean.toString();
	}

	private void initSeekBarProgress()
	{
		DisplayMetrics dm =this.getResources().getDisplayMetrics();    
		// The screen width minus the label width (converted by dip2px) is spread over 100 steps.
		// For example, with 1080 px and a converted label width of 120, each step is 9.6 px, so
		// progress 10 gives a left margin of 96.
		fDensity = (dm.widthPixels-dip2px(this, getViewWidth(num_tv)))/100.0;
		mSeekbar.setProgress((int) numbers);
		LinearLayout.LayoutParams paramsStrength=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		// Places the label for the starting value, matching the placement mSeekChange applies on
		// later changes.
		paramsStrength.leftMargin =(int) (numbers*fDensity);

		num_tv.setLayoutParams(paramsStrength);

		num_tv.setText((numbers*2)+"元");
	}
	  /** 
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
     */  
    public static int px2dip(Context context, float pxValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        // Adding 0.5 before truncation rounds to the nearest integer for positive values; e.g. 31
        // px at density 2.0 is 15.5 + 0.5 = 16.
        return (int) (pxValue / scale + 0.5f);  
    }  

    /** 
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
     */  
    public static int dip2px(Context context, float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        // Same rounding in the other direction: 10 dp at density 1.5 is 15 + 0.5 = 15.5, which
        // truncates to 15.
        return (int) (dpValue * scale + 0.5f);  
    }  
	private SeekBar.OnSeekBarChangeListener mSeekChange=new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				numbers=progress;
				// Progress 0 snaps the bar back to 1, which calls this method again with 1. The
				// outer call then finishes with numbers = 0.5 and progress 0, so the label shows
				// "1.0元" at margin 0.
				if(numbers<1)
				{
					mSeekbar.setProgress(1);
					numbers=0.5;
				}
				LinearLayout.LayoutParams paramsStrength=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

				// The margin follows the raw progress, not numbers, so the label moves with the
				// thumb position.
				paramsStrength.leftMargin =(int) (progress*fDensity);

				num_tv.setLayoutParams(paramsStrength);

				num_tv.setText((numbers*2)+"元");
			}
		};

		/**
		 * 是否在夜间时段
		 */
		public boolean isInTime() {
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			// Minutes since midnight. The result is true from 19:00 (1140) through 07:00 (420)
			// inclusive; for example, 07:01 is 421, which gives false.
			int nowtime = hour * 60 + minute;
			return nowtime >= 19 * 60
					|| nowtime <= 7 * 60;

		}
		/**
		 * 定位SDK监听函数
		 */
		public class MyLocationListener implements BDLocationListener {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Receive Location
				if (location == null
						|| location.getLocType() == BDLocation.TypeCriteriaException
						|| location.getLocType() == BDLocation.TypeNetWorkException){
					System.out
							.println("定位失败");
					// On a null or error fix, the client stops and the dialog closes, so the user
					// can press confirm again.
					mLocationClient.stop();
					hideProgressDialog();
					showShortToast("定位失败,请检查网络和定位权限是否开启!");
					return;
				}

				longitude = location.getLongitude(); // 获取经度
				latitude = location.getLatitude(); // 获取纬度

				locProvince = location.getProvince(); // 获取省份
				locCity = location.getCity(); // 获取城市
				String locAddress = location.getAddrStr(); // 获取详细地址

				// 是否获取到相关信息
				if (longitude != Double.MIN_VALUE
						&& latitude != Double.MIN_VALUE
						&& longitude != Double.MIN_VALUE
						&& !TextUtils.isEmpty(locAddress)) {
					// toSure reads the fields just set above; stopping the client afterwards ends
					// the repeating 500 ms requests, so no further fixes trigger another publish.
					toSure();
					mLocationClient.stop();
				} else {
					// 关闭
					mLocationClient.stop();
					hideProgressDialog();
					showShortToast("定位失败,请检查网络和定位权限是否开启!");
				}
			}
		}
		public void position()
		{
			// A new client is created and the listener registered on every confirm press.
			mLocationClient=new LocationClient(getApplicationContext());
			mLocationClient.registerLocationListener(myListener);
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving); // 设置定位模式
			option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
			option.setOpenGps(true); // 是否打开GPS
			// A nonzero scan span makes the SDK deliver fixes repeatedly until stop() is called in
			// the listener.
			option.setScanSpan(500); // 设置发起定位请求的间隔时间为500ms
			option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
			option.setNeedDeviceDirect(true); // 返回的定位结果包含手机机头的方向
			mLocationClient.setLocOption(option);
			mLocationClient.requestLocation();
			mLocationClient.start();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Releases the player's native resources; the null check and nulling guard against a
			// second release.
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
		}

}
