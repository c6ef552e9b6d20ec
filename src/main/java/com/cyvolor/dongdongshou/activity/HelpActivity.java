/*
 * Lets the user ask for help by voice. onCreate locates the device through the Baidu
 * LocationClient. MyLocationListener stops the client after the first result; when that result has
 * coordinates and an address, getAroundDrivers asks the server for nearby couriers and writes
 * their count into mnearPerson. Separately, MyOnTouchListener records an MP3 into ROOT while the
 * startAudio view is held and, on release, opens HelpHasAudioFillActivity with the recording's
 * path. mLocationClient is created in position, used by the listener and stopped again in
 * onDestroy.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.buihha.audiorecorder.Mp3Recorder;
import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.LocationEntry;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout mstartAudio;
	private LinearLayout maudioDialog;
	private TextView mnearPerson;
	private Mp3Recorder recorder;
	/**
	 * Set on ACTION_DOWN and read on ACTION_UP, so it names the file of the press that has just
	 * ended.
	 */
	private String filePath;
	LoginEntry loginEntry = LoginEntry.Instance();
	/**
	 * Recordings are written under this folder; initView creates it before the first press.
	 */
	private String ROOT = Environment.getExternalStorageDirectory().getPath()+"/dongdongshou/record/";
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * Filled by MyLocationListener from the fix it receives and passed on to getAroundDrivers.
	 */
	private double longitude;
	private double latitude;
	private List<LocationEntry> listData = new ArrayList<LocationEntry>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		initView();
		position();
	}
	private void initView() {
		recorder = new Mp3Recorder();
		findViewById(R.id.back).setOnClickListener(this);
		mstartAudio=(LinearLayout) findViewById(R.id.startAudio);
		maudioDialog=(LinearLayout) findViewById(R.id.audioDialog);
		mnearPerson=(TextView) findViewById(R.id.nearPerson);
		mstartAudio.setOnTouchListener(new MyOnTouchListener());
		mkdir(ROOT);
	}

	/**
	 * 检测的文件夹是否存在，不存在则创建
	 */
	public static void mkdir(String dir_str) {
		// mkdirs also creates any missing parent folders, and an existing folder is left as it is.
		File file = new File(dir_str);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			default:
				break;
		}
	}
	
	public void position(){		
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationMode.Battery_Saving);//设置定位模式
		option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
		option.setOpenGps(true);
		// Results would repeat every 500 ms, but the listener stops the client after the first
		// result it receives.
		option.setScanSpan(500);//设置发起定位请求的间隔时间为500ms
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);//设置定位结果包含手机机头的方向
		mLocationClient.setLocOption(option);
		mLocationClient.requestLocation();
		mLocationClient.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops locating when the screen goes away, covering the case where no result has arrived
		// yet; position runs in onCreate, so the client exists here.
		mLocationClient.stop();
	}

	/**
	 * 实现BDLocationListener接口,BDLocationListener为结果监听接口，异步获取定位结果
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null location, or a criteria or network error type, ends locating with only a
			// console message and no toast.
			if (location == null||location.getLocType() == BDLocation.TypeCriteriaException||location.getLocType() == BDLocation.TypeNetWorkException) {
				System.out.println("定位失败");
				mLocationClient.stop();
				return;
			}
			longitude = location.getLongitude();
			latitude = location.getLatitude();
			String locAddress = location.getAddrStr();
			// Coordinates equal to Double.MIN_VALUE, or an empty address, are treated as no fix,
			// and the user gets a toast instead of a courier count.
			if (longitude != Double.MIN_VALUE && latitude != Double.MIN_VALUE &&
					longitude != Double.MIN_VALUE && !TextUtils.isEmpty(locAddress)) {
				getAroundDrivers(longitude, latitude);
				// 获取到位置之后要关闭定位
				mLocationClient.stop();
			} else {
				// 获取不到经纬度
				mLocationClient.stop();
				showShortToast("定位失败,请检查网络和定位权限是否开启!");
			}
		}
	}
	public void getAroundDrivers(double longitude, double latitude) {
		// The query sends the bd09ll coordinates requested in position and the access token, but
		// no account id.
		String urlKey = BuildConfig.SERVER + "/Arrive/locationController/getAroundDrivers?latitude=" + latitude+"&longitude=" + longitude + "&accessToken="+ loginEntry.getAccess_token();
		AsyncHttpClient client = new AsyncHttpClient();
		 client.setTimeout(15000);
		client.get(urlKey, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = null;
				try {
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject respJson = new JSONObject(result);
					if (respJson.getInt("state") == 0) {

						try {
							JSONArray arr = respJson.getJSONArray("response_data_key");
							Gson gson = new Gson();
							listData = gson.fromJson(arr.toString(),
									new TypeToken<List<LocationEntry>>() {
									}.getType());
							// The text shows the size of the returned list; for example, 7 entries
							// give 周围有超过7位自由快递人为您帮忙.
							mnearPerson.setText("周围有超过"+listData
									.size()+"位自由快递人为您帮忙");

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (respJson.getInt("state") == 501) {
						Toast.makeText(
								HelpActivity.this,
								"账号已在别处登陆，请重新登陆！"
										+ respJson.getInt("state"),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(HelpActivity.this, "请求失败！"
								+ respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private class MyOnTouchListener implements OnTouchListener{  
  
        @Override  
        public boolean onTouch(View v, MotionEvent event) {  
        	// Returning true below consumes ACTION_DOWN, which is what lets this view receive the
        	// matching ACTION_UP or ACTION_CANCEL.
        	switch (event.getAction()) {  
            	case MotionEvent.ACTION_DOWN:  
            		maudioDialog.setVisibility(View.VISIBLE);
                // A millisecond timestamp gives each press its own file name.
                filePath = ROOT + "help_record_" + System.currentTimeMillis() + ".mp3";
                try {
                    recorder.startRecording(filePath);
                } catch (IOException e) {
                    Log.d("HelpActivity", "Start error");
                }
                break;
              case MotionEvent.ACTION_UP:
            	  maudioDialog.setVisibility(View.GONE);
                try {
                    recorder.stopRecording();
                } catch (IOException e) {
                    Log.d("MaiActivity", "Stop error");
                }
                // Only a normal release hands the file on; ACTION_CANCEL below stops the recorder
                // but opens nothing. Recorder errors are only logged, so this screen opens even if
                // starting or stopping the recorder failed.
                Intent intnet = new Intent(HelpActivity.this,
                        HelpHasAudioFillActivity.class);
                intnet.putExtra("filePath",filePath);
                startActivity(intnet);
                break;  
              case MotionEvent.ACTION_CANCEL:
            	  maudioDialog.setVisibility(View.GONE);
                try {
                    recorder.stopRecording();
                } catch (IOException e) {
                    Log.d("HelpActivity", "Stop error");
                }
                break;
              default:
                break;
	        }  
			return true;
        }

	}
}
