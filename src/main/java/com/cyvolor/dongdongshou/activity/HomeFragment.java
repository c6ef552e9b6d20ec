/*
 * Builds the home screen: after inflating the layout it shows a city name, then starts three
 * independent background jobs. The first fetches adverts and adds a scrolling image pager, the
 * second silently logs in again with credentials saved in preferences, and the third asks the
 * location client for the current city. A successful login fills LoginEntry, sends a local
 * broadcast and then asks the server for a newer app version, which may open a download dialog.
 * The city label, the preferences and LoginEntry are shared by these paths, and a city the user
 * picked always takes priority over the located one.
 */
package com.cyvolor.dongdongshou.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseFragment;
import com.cyvolor.dongdongshou.entry.AdvertEntry;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.security.TripleDES;
import com.cyvolor.dongdongshou.service.UpdateService;
import com.cyvolor.dongdongshou.util.SharedPreferencesUtil;
import com.cyvolor.dongdongshou.view.ScrollImagePager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
	private TextView mCityName;
	private LinearLayout advertContainer;
	/**
	 * Request code that onActivityResult matches to recognise the city picker's result.
	 */
	public static final int REQUSETCODE_CITY = 0;
	private SharedPreferencesUtil sp;
	/**
	 * Read for the fallback city and for the update request's token; the location listener writes
	 * coordinates and the city into it.
	 */
	LoginEntry loginEntry = LoginEntry.Instance();
	/**
	 * Replaced wholesale by the parsed list before the pager is built; addAdvertView runs only
	 * after a successful parse, so the initial empty list is never shown.
	 */
	private List<AdvertEntry> advertData = new ArrayList<AdvertEntry>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		// Must run first: it creates sp, which login() reads, and binds mCityName, which the
		// location listener writes.
		initView(view);
		loadAdvertData();
		login();
		position();
		return view;
	}

	private void initView(View view) {
		sp = new SharedPreferencesUtil(getActivity());
		advertContainer = (LinearLayout) view.findViewById(R.id.linearContainer);
		mCityName = ((TextView) view.findViewById(R.id.activity$home$city));
		mCityName.setOnClickListener(this);
		view.findViewById(R.id.activity$home$song).setOnClickListener(this);
		view.findViewById(R.id.activity$home$mai).setOnClickListener(this);
		view.findViewById(R.id.activity$home$yun).setOnClickListener(this);
		view.findViewById(R.id.activity$home$help).setOnClickListener(this);
		// A city the user saved earlier wins; otherwise the label falls back to the city the
		// location listener last stored in LoginEntry.
		if (!TextUtils.isEmpty(sp.getString("cityName", ""))) {
			mCityName.setText(sp.getString("cityName", ""));
		} else {
			mCityName.setText(loginEntry.getLocCity());
		}
	}

	/**
	 * 
	 * 广告滚动控件
	 */
	private void addAdvertView() {
		// Builds the pager from the current advertData, so it must run after that list has been
		// replaced; each call adds another pager to the container.
		ScrollImagePager publicNoticeView = new ScrollImagePager(getActivity(), advertData);
		advertContainer.addView(publicNoticeView);
	}

	private void loadAdvertData() {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("spaceid", 1);
		httpClient.get(BuildConfig.SERVER + "/Arrive/advertisementController/getAdvertisement?client=0",
				new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = null;
				try {
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				System.out.println("广告查询数据=" + result);
				JSONObject respJson;
				try {
					respJson = new JSONObject(result);
					// State 0 means success; any other state shows the server's errmsg text as a
					// toast.
					if (respJson.getInt("state") == 0) {
						try {
							JSONArray arr = respJson.getJSONArray("response_data_key");
							Gson gson = new Gson();
							// Gson maps each element of the response_data_key array onto
							// AdvertEntry fields by name.
							advertData = gson.fromJson(arr.toString(), new TypeToken<List<AdvertEntry>>() {
							}.getType());
							addAdvertView();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(getActivity(), respJson.getString("errmsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity$home$city:
			Intent intent = new Intent(getActivity(), CityListActivity.class);
			intent.putExtra("from", "HomeFragment");
			// The result comes back through onActivityResult under REQUSETCODE_CITY, and the from
			// extra carries this caller's name.
			startActivityForResult(intent, REQUSETCODE_CITY);
			break;
		case R.id.activity$home$song:
			intent = new Intent(getActivity(), SongActivity.class);
			startActivity(intent);
			break;
		case R.id.activity$home$mai:
			intent = new Intent(getActivity(), MaiActivity.class);
			startActivity(intent);
			break;
		case R.id.activity$home$yun:
			intent = new Intent(getActivity(), YunActivity.class);
			startActivity(intent);
			break;
		case R.id.activity$home$help:
			intent = new Intent(getActivity(), HelpActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUSETCODE_CITY:
			// Null data leaves the label unchanged. Only a non-empty name is saved, together with
			// cityId, and the saved name then overrides the located city in initView and in the
			// location listener.
			if (data != null) {
				String cityName = data.getExtras().getString("cityName");
				int cityId = data.getExtras().getInt("cityId");
				if (!TextUtils.isEmpty(cityName)) {
					mCityName.setText(cityName);
					sp.saveString("cityName", cityName);
					sp.saveInt("cityId", cityId);
				}
			}
			break;

		default:
			break;
		}
	}

	/*********************************************
	 * 登录
	 ***********************************************/
	private void login() {
		// Auto-login runs only when both the stored username and the stored password are
		// non-empty.
		if (!TextUtils.isEmpty(sp.getString("username", "")) && !TextUtils.isEmpty(sp.getString("password", ""))) {
			String password;
			// The stored value is the encrypted form that toLogin writes after a success, so it is
			// decrypted before it is sent.
			password = TripleDES.decryptIfNotEmptyStr(sp.getString("password", ""));
			String username = sp.getString("username", "");
			toLogin(username, password);
		}
	}

	private void toLogin(final String username, final String password) {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("account", username);
		params.put("password", password);
		httpClient.post(BuildConfig.SERVER + "/Arrive/accountController/userLogin", params,
				new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				hideProgressDialog();
				String result = null;
				try {
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				JSONObject respJson;
				try {
					respJson = new JSONObject(result);
					// Success needs both state 0 and an object under response_data_key; anything
					// else shows a toast with the state code appended.
					if (respJson.getInt("state") == 0 && respJson.optJSONObject("response_data_key") != null) {
						try {
							// The password is re-encrypted and the credentials are persisted so
							// that login() can repeat them on the next start.
							String PWencode = TripleDES.encryptIfNotEmptyStr(password);
							sp.saveString("username", username);
							sp.saveString("password", PWencode);
							String access_token = respJson.optString("access_token");
							// Account fields come from response_data_key.account, while headImg is
							// read from response_data_key itself. If the account object is
							// missing, these chained reads throw, and the catch-all below swallows
							// the exception.
							String id = respJson.optJSONObject("response_data_key").optJSONObject("account")
									.optString("id");
							String account = respJson.optJSONObject("response_data_key").optJSONObject("account")
									.optString("account");
							// This local shadows the password parameter, so LoginEntry receives
							// the server's password field, not the typed one.
							String password = respJson.optJSONObject("response_data_key").optJSONObject("account")
									.optString("password");
							String payPassword = respJson.optJSONObject("response_data_key").optJSONObject("account")
									.optString("payPassword");
							String roleType = respJson.optJSONObject("response_data_key").optJSONObject("account")
									.optString("roleType");
							String headImg = respJson.optJSONObject("response_data_key").optString("headImg");
							String verifyStatus = respJson.optJSONObject("response_data_key").optJSONObject("account")
									.optString("verifyStatus");
							boolean freeze = respJson.optJSONObject("response_data_key").optJSONObject("account")
									.optBoolean("freeze");
							String siteAccount = respJson.optJSONObject("response_data_key").optJSONObject("account")
									.optString("siteAccount");
							LoginEntry loginEntry = LoginEntry.Instance();
							loginEntry.setLogin(true);
							loginEntry.setAccess_token(access_token);
							loginEntry.setId(id);
							loginEntry.setAccount(account);
							loginEntry.setPassword(password);
							loginEntry.setPayPassword(payPassword);
							loginEntry.setRoleType(roleType);
							loginEntry.setHeadImg(headImg);
							loginEntry.setVerifyStatus(verifyStatus);
							loginEntry.setFreeze(freeze);
							loginEntry.setSiteAccount(siteAccount);
							// The intent goes through LocalBroadcastManager, so only receivers
							// inside this app process get the BroadCast_Logout action.
							Intent intent = new Intent();
							intent.setAction("BroadCast_Logout");
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
							// The version check sends the token, so it runs only when one was
							// returned.
							if (!TextUtils.isEmpty(loginEntry.getAccess_token())) {
								update();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(getActivity(), "登录失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**************************************************
	 * 
	 * 百度地点
	 ***************************************************/
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();

	/**
	 * Called once from onCreateView; each call builds a new client and registers the shared
	 * listener on it.
	 */
	public void position() {
		// 定位初始化
		mLocationClient = new LocationClient(getActivity().getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setOpenGps(true); // 打开gps
		// A 500 ms scan span asks for repeated fixes, but the listener stops the client in every
		// branch of its first callback, so in practice only one fix is used.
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
			// 62、63 为定位失败的类型
			if (null != location && location.getLocType() != BDLocation.TypeCriteriaException && location.getLocType() != BDLocation.TypeNetWorkException) {

			} else {
				System.out.println("定位失败");
				mLocationClient.stop();
				return;
			}
			double longitude = location.getLongitude(); // 获取经度信息
			double latitude = location.getLatitude(); // 获取纬度信息
			String locAddress = location.getAddrStr(); // 全称
			// A coordinate equal to Double.MIN_VALUE is treated as "no coordinate", and an empty
			// address also counts as a failed fix.
			if (longitude == Double.MIN_VALUE || latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE
					|| TextUtils.isEmpty(locAddress)) {
				mLocationClient.stop();
				showShortToast("定位失败,请检查网络和定位权限是否开启!");
			} else {
				loginEntry.setLatitude(latitude);
				loginEntry.setLongitude(longitude);
				loginEntry.setLocCity(location.getCity());
				// The label shows the located city only while the user has not picked one.
				if (TextUtils.isEmpty(sp.getString("cityName", ""))) {
					mCityName.setText(location.getCity());
				}
				System.out.println("百度定位的经纬度=" + latitude + "," + longitude);
				mLocationClient.stop();
			}
		}

	}

	/********************************************
	 * 更新
	 *****************************************/
	private AlertDialog mDialog;

	/**
	 * The token is sent in the query string, and requests time out after 15 seconds.
	 */
	private void update() {
		String baseUrl = BuildConfig.SERVER + "/Arrive/versionController/getConsumerAppVersion?accessToken="
				+ loginEntry.getAccess_token();
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(15000);
		httpClient.get(baseUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = null;
				try {
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				JSONObject respJson;
				try {
					respJson = new JSONObject(result);
					if (respJson.getInt("state") == 0) {
						try {
							JSONObject versionJson = respJson.optJSONObject("response_data_key");
							int versionCode = versionJson.optInt("versionCode");
							final String versionName = versionJson.optString("versionName");
							final String downloadURL = versionJson.optString("downloadURL");
							// The server's versionCode is compared with the installed one. For
							// example, 12 against 11 opens the dialog, while an equal or lower
							// value does nothing. If response_data_key is absent, versionJson is
							// null and the resulting exception is caught below.
							if (versionCode > getVersionCode()) {
								showUpdateDialog(downloadURL, versionName);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (respJson.getInt("state") == 501) {
						Toast.makeText(getActivity(), "账号已在别处登陆，请重新登陆！" + respJson.getInt("state"), Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(getActivity(), "请求失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}

		});
	}

	private void showUpdateDialog(final String downloadURL, String versionName) {
		// show() comes before setContentView so that the custom layout replaces the dialog's
		// content rather than being overwritten when the dialog is first created.
		mDialog = new AlertDialog.Builder(getActivity()).create();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		mDialog.show();
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_version_update_tip, null);
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_center_enter_exit);
		TextView mSure = (TextView) view.findViewById(R.id.sure);
		TextView mCancel = (TextView) view.findViewById(R.id.cancel);
		TextView mmessage = (TextView) view.findViewById(R.id.message);
		mmessage.setText("版本号：" + versionName);
		mSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// UpdateService receives the download link as the apkURL extra.
				Intent intent = new Intent(getActivity(), UpdateService.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("apkURL", downloadURL);
				getActivity().startService(intent);
				mDialog.dismiss();
			}
		});
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				getActivity().finish();
			}
		});
	}

	/**
	 * Returns 0 if the package lookup fails, so any positive server versionCode then opens the
	 * update dialog.
	 */
	public int getVersionCode() {
		int i = 0;
		try {
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			i = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

}
