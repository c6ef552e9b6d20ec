/*
 * Publishes a voice-request delivery order: it plays back a recorded audio file passed in by the
 * caller, lets the user pick a destination address and a tip amount, then uploads the audio plus
 * an order JSON. Pressing sure runs the login, pay-password and address checks, shows a progress
 * dialog and calls position(). The location listener stores the current coordinates and city, then
 * calls toSure(), which builds the JSON through initJsonData() and posts it. The seek bar state
 * (numbers), the destination fields and the located coordinates are shared fields read when the
 * JSON is built.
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

/*
 *  描述：发布语音订单
 */
public class HelpHasAudioFillActivity extends BaseActivity implements View.OnClickListener {
	LoginEntry loginEntry = LoginEntry.Instance();

	private SeekBar mSeekbar;
	private TextView num_tv;
	private TextView mendPlace;
	private EditText mremark;

	/**
	 * Pixels of left margin per seek-bar step, set once in initSeekBarProgress() and read on every
	 * progress change to slide the amount label along the bar.
	 */
	private double fDensity;// 坐标轴的比例

	/**
	 * Seek-bar steps; the displayed and submitted price is always twice this value.
	 */
	private double numbers = 0; // 小费金额数

	private String filePath;

	private MediaPlayer mPlayer = null;// 播放器

	public static final int REQUSETCODE_END_PLACE = 1;

	private String endPlace; // 收货地址
	private double endLatitude; // 收货地点纬度
	private double endLongitude;// 收货地点经度
	private String endProvince; // 收货地点省
	private String endCity; // 收货地点市

	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	private double latitude;
	private double longitude;
	private String locProvince = "广东省";
	private String locCity = "广州市";
	private String remarkJson; // 备注加上目的地经纬度的json数据

	private ImageView mplayIcon; // 播放图标

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help_has_audio_fill);
		initView();
		initSeekBarProgress();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		findViewById(R.id.playAudio).setOnClickListener(this); // 播放语音按钮
		mSeekbar = (SeekBar) findViewById(R.id.seekbar);// 滑动条
		num_tv = (TextView) findViewById(R.id.num_tv);
		mendPlace = (TextView) findViewById(R.id.endPlace);
		mplayIcon = (ImageView) findViewById(R.id.playIcon);
		mremark = (EditText) findViewById(R.id.remark);
		mSeekbar.setOnSeekBarChangeListener(mSeekChange);
		mendPlace.setOnClickListener(this);
		// Default of one step, which initSeekBarProgress() then shows as 2.0元.
		numbers = 1;// 默认为1

		Intent intnet = getIntent();
		// Reads the extras without a null check, so the caller must always pass filePath.
		filePath = intnet.getExtras().getString("filePath");
		mPlayer = new MediaPlayer();
		// Stopping and resetting on completion returns the player to the idle state and restores
		// the stopped icon; playAudio resets again before each play anyway.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.stop();
				mp.reset();
				mplayIcon.setImageResource(R.drawable.z_noicestop);
			}
		});
	}

	private SeekBar.OnSeekBarChangeListener mSeekChange = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Each step is worth 2 yuan, e.g. progress 10 gives the label "20.0元".
			numbers = progress;
			// Progress below 1 is pushed back to 1 and numbers ends at 0.5, so the label reads
			// 1.0元 and the margin uses the original progress of 0.
			if (numbers < 1) {
				mSeekbar.setProgress(1);
				numbers = 0.5;
			}
			LinearLayout.LayoutParams paramsStrength = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Moves the label with the thumb, e.g. progress 10 with fDensity 9.0 gives a 90 px
			// left margin.
			paramsStrength.leftMargin = (int) (progress * fDensity);
			num_tv.setLayoutParams(paramsStrength);
			num_tv.setText(numbers * 2 + "元");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.sure:
			// Checks run in order: logged in, then pay password set, then a non-empty destination;
			// only when all pass does location start.
			if (loginEntry.isLogin()) {
				if (TextUtils.isEmpty(loginEntry.getPayPassword())) {
					showShortToast("请先设置支付密码！");
					return;
				}
				endPlace = mendPlace.getText().toString().trim();
				if (TextUtils.isEmpty(endPlace)) {
					showShortToast("收货地点不能为空！");
					return;
				}
				showProgressDialog("正在发布，请稍后...");
				// Publishing is not done here; toSure() is only reached from the location callback
				// once a valid fix arrives.
				position();
			} else {
				showShortToast("请先登录！");
			}

			break;
		case R.id.playAudio:// 播放语音
			mplayIcon.setImageResource(R.drawable.z_noicestart);
			try {
				// reset() lets the same player be prepared again after an earlier play or a tap
				// during playback; prepare() is synchronous and reads the local file.
				mPlayer.reset();
				mPlayer.setDataSource(filePath);
				mPlayer.prepare();
				mPlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case R.id.endPlace: // 收货地点
			Intent intent = new Intent(this, AddressStartActivity.class);
			intent.putExtra("titleName", "收货地址");
			startActivityForResult(intent, REQUSETCODE_END_PLACE);
			break;
		}
	}

	/**
	 * 获取Activity返回的数据
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked; any non-null data for this request code overwrites the
		// destination fields.
		switch (requestCode) {
		case REQUSETCODE_END_PLACE:
			if (data != null) {
				endProvince = data.getExtras().getString("province");
				endCity = data.getExtras().getString("city");
				String endAddressDetail = data.getExtras().getString("addressDetail");// 取到详细地址
				endLatitude = data.getExtras().getDouble("latitude");
				endLongitude = data.getExtras().getDouble("longitude");
				// 显示在TextView上
				mendPlace.setText(endAddressDetail);
			}
			break;
		}
	}

	/**
	 * Sends orderJson, the audio file and the access token as one multipart POST; the progress
	 * dialog shown by onClick is hidden in both callbacks.
	 */
	private void toSure() {
		File audioFile = new File(filePath);
		String orderJson = initJsonData();
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(15000);
		RequestParams params = new RequestParams();
		params.put("orderJson", orderJson);
		try {
			// If the file is missing, the exception is only logged and the request still goes out
			// without the audio part.
			params.put("audioFile", audioFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		params.put("accessToken", loginEntry.getAccess_token());
		// 需要上传语音文件
		httpClient.post(BuildConfig.SERVER + "/Arrive/orderController/publishOrder", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						hideProgressDialog();
						String result = null;
						try {
							result = new String(responseBody, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						System.out.println("帮我送发布查询数据=" + result);
						try {
							JSONObject respJson = new JSONObject(result);
							// State 0 opens the success screen and closes this one; 501 and any
							// other state keep the user here with the code appended to the toast.
							if (respJson.getInt("state") == 0) {
								try {
									Intent intent = new Intent(HelpHasAudioFillActivity.this,SuccessTipActivity.class);
									startActivity(intent);
									finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if(respJson.getInt("state") == 501){
								Toast.makeText(
										HelpHasAudioFillActivity.this,
										"发布失败，账号已在别处登陆，请重新登陆！"
												+ respJson.getInt("state"),
										Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(
										HelpHasAudioFillActivity.this,
										"发布失败，请检查填报内容是否正确！"
												+ respJson.getInt("state"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showShortToast("发布失败！");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						hideProgressDialog();
						showShortToast("发布失败，请检查网络！");
					}
				});
	}

	/**
	 * 拼接Json格式数据
	 */
	private String initJsonData() {
		JSONObject booker = new JSONObject();
		try {
			booker.put("id", loginEntry.getId());
			booker.put("account", loginEntry.getAccount());
			booker.put("password", loginEntry.getPassword());
			booker.put("payPassword", loginEntry.getPayPassword());
			booker.put("roleType", loginEntry.getRoleType());
			booker.put("verifyStatus", loginEntry.getVerifyStatus());
			booker.put("freeze", loginEntry.isFreeze());
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONObject remark = new JSONObject();
		try {
			remark.put("start_la", latitude); // 发货地点纬度
			remark.put("start_lo", longitude);// 发货地点经度
			remark.put("end_la", endLatitude); // 收货地点纬度
			remark.put("end_lo", endLongitude);// 收货地点经度
			remark.put("remark", mremark.getText().toString());// 备注
			// The coordinates and remark travel as a serialized JSON string inside the order's
			// "remark" field, not as a nested object.
			remarkJson = remark.toString();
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
			bean.put("goodsName", "帮我忙语音订单");
			bean.put("weight", 1.0);
			bean.put("carType", "");
			bean.put("volume", 40000);
			bean.put("insuranceFee", 0);
			bean.put("number", 1);
			bean.put("dateOfArrival", "接单后1小时内送达");
			bean.put("remark", remarkJson);
			bean.put("booker", booker);
			bean.put("orderType", "WHOLE");
			bean.put("appointmentType", "IMMEDIATELY");
			bean.put("appointmentDate", System.currentTimeMillis());
			bean.put("latitude", latitude);
			bean.put("longitude", longitude);
			// Same doubling as the label, e.g. 5 steps submit a price of 10.0.
			bean.put("price", numbers * 2);

			bean.put("needHomeDelivery", false);
			bean.put("needPickUp", false);
			bean.put("payWay", "PAY_ONLINE_WITH_ALIPAY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean.toString();
	}

	/**
	 * 根据slideBar刻度改变TextView位置
	 */
	private void initSeekBarProgress() {
		DisplayMetrics displaysMetrics = getResources().getDisplayMetrics();
		int num_wight = getViewWidth(num_tv);// 控件宽度
		// Spreads the free width, screen width minus the label width, over 100 steps; e.g. 1080 px
		// wide and a 60 dp label at density 3 gives (1080 − 180) / 100 = 9.0.
		fDensity = (displaysMetrics.widthPixels - dip2px(this, num_wight)) / 100.0;
		// setProgress may fire the listener, which recomputes the same margin and text as the
		// lines below.
		mSeekbar.setProgress((int) numbers);

		LinearLayout.LayoutParams paramsStrength = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsStrength.leftMargin = (int) (numbers * fDensity);
		num_tv.setLayoutParams(paramsStrength);
		num_tv.setText(numbers * 2 + "元");
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating to round to nearest, e.g. 21 px at density 2.0 gives 11 dp.
		return (int) (pxValue / scale + 0.5f);
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding, e.g. 10 dp at density 2.0 gives 20 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 判断是否是夜间出货时间 上午7：00---下午7：00：返回false否则返回true；
	 */
	public boolean isInTime() {
		Calendar cal = Calendar.getInstance(); // 获得当前时间
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int minuteOfDay = hour * 60 + minute;
		final int start = 7 * 60 + 0;// 结束时间7：00
		final int end = 19 * 60 + 0;// 开始时间19：00
		// Both bounds are exclusive, so exactly 7:00 and 19:00 return true while 7:01 through
		// 18:59 return false.
		if (minuteOfDay < end && minuteOfDay > start) {
			return false;
		} else {
			return true;
		}
	}

	public void position() {
		// A new client and listener registration are made on every publish attempt.
		mLocationClient = new LocationClient(this.getApplicationContext());
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度，默认值gcj02
		option.setOpenGps(true);
		// A 500 ms scan span makes the client report repeatedly until stop() is called in the
		// listener.
		option.setScanSpan(500);// 设置发起定位请求的间隔时间为500ms
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		mLocationClient.setLocOption(option);
		mLocationClient.requestLocation();
		mLocationClient.start();
	}

	/**
	 * 实现定位
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// 判断定位是否成功
			if (location == null || location.getLocType() == BDLocation.TypeNetWorkException
					|| location.getLocType() == BDLocation.TypeCriteriaException) {
				System.out.println("定位失败");
				mLocationClient.stop();
				hideProgressDialog();
				showShortToast("定位失败,请检查网络和定位权限是否开启!");
			} else {
				longitude = location.getLongitude();// 经度
				latitude = location.getLatitude();// 纬度
				// Province and city replace the defaults and become the order's start point.
				locProvince = location.getProvince();// 省
				locCity = location.getCity();// 市
				String locAddress = location.getAddrStr();// 详细地址
				// Double.MIN_VALUE coordinates or an empty address are treated as an unusable fix
				// and end the attempt the same way as a failed one.
				if (longitude == Double.MIN_VALUE || latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE
						|| TextUtils.isEmpty(locAddress)) {
					mLocationClient.stop();
					hideProgressDialog();
					showShortToast("定位失败,请检查网络和定位权限是否开启!");
					return;
				}
				// The order is posted before locating stops, so it is sent with the coordinates
				// from this callback.
				toSure();
				mLocationClient.stop();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the player's native resources; nulling it prevents a second release.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
}
