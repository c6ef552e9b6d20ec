/*
 * Collects sender and receiver contact details, a goods category and an optional surcharge for a
 * delivery order. The order's addresses, coordinates, option flags and base price arrive as intent
 * extras. Pressing confirm checks login and the four contact fields, shows a progress dialog and
 * starts a location request. Only when MyLocationListener receives a usable fix does toSure run:
 * it builds the order JSON in initJsonData, including that fix, and posts it. Two bottom dialogs
 * share mDialog: one writes a category into GoodWay, the other sets numbers through a SeekBar and
 * turns it into addprice on confirm.
 */
package com.cyvolor.dongdongshou.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own view clicks through onClick; the dialog buttons, category labels and SeekBar use
 * anonymous listeners instead.
 */
public class YunDetailActivity extends BaseActivity implements OnClickListener{

	private EditText mStartName;
	private EditText mStartPhone;
	private EditText mEndName;
	private EditText mEndPhone;
	private TextView mGood;
	private EditText mRemark;
	private TextView mPrice;
	/**
	 * Shows the surcharge chosen in the price dialog as a bare number, without the currency suffix
	 * used by mPrice.
	 */
	private TextView maddprice;
	
	LoginEntry loginEntry = LoginEntry.Instance();
	 private int payWay = 1;
	 private String GoodWay = ""; // 物品种类
	 private TextView good_tv_1,good_tv_2,good_tv_3,good_tv_4,good_tv_5,good_tv_6,good_tv_7;
	 /**
	  * Shared by the goods dialog and the surcharge dialog and holds whichever was opened last;
	  * onClick checks it so a second dialog never opens over a visible one.
	  */
	 private AlertDialog mDialog;
	 
	 private String startProvince;//出发地址省
	 private String startCity;//出发地址市
	 private String startAddressDetail;//出发地址详细地址
	 private String endProvince;//到达地址省
	 private String endCity;//到达地址市
	 private String endAddressDetail;//到达地址详细地址
	 private String time;//到达时间
	 private String HeightNum;//重量
	 private String Value;//数量
	 private String songWay;//送货方式
	 private double startLatitude;//出发地址的纬度
	 private double startLongitude;//出发地址的经度 
	 private double endLatitude;//到达地址的纬度
	 private double endLongitude;//到达地址的经度 
	/**
	 * Created anew on every position() call and stopped by the listener once its callback has
	 * handled a fix or a failure.
	 */
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();

	private SeekBar mSeekbar;
	private TextView num_tv ;
	/**
	 * Pixels of left margin per SeekBar progress step, computed in initSeekBarProgress from the
	 * screen width.
	 */
	private double fDensity; //设置针对不同分辨率的屏幕界面适应
	/**
	 * Last SeekBar progress, kept between openings of the surcharge dialog so the slider reopens
	 * where it was left; each step is worth 2 yuan.
	 */
	private double numbers =0; //seekbar的进度
	private double AllPrice;
	/**
	 * Base price from the intent; the total shown and sent is price + addprice.
	 */
	private double price;//下单的钱包中应付钱
	/**
	 * Changed only when the surcharge dialog is confirmed, as numbers * 2; e.g. progress 5 gives
	 * 10.0.
	 */
	private double addprice = 0;//额外加价
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_song_detail);
		initView();
	}
	private void initView() {
		// The launching intent must carry an extras bundle; missing string keys read as null and
		// missing double keys as 0.0, and these values go into the order JSON unchanged.
		Intent intent = getIntent();
		startProvince = intent.getExtras().getString("startProvince");
		startCity = intent.getExtras().getString("startCity");
		startAddressDetail = intent.getExtras().getString("startAddressDetail");
		endProvince = intent.getExtras().getString("endProvince");
		endCity = intent.getExtras().getString("endCity");
		endAddressDetail = intent.getExtras().getString("endAddressDetail");
		time = intent.getExtras().getString("time");
		HeightNum = intent.getExtras().getString("HeightNum");
		Value = intent.getExtras().getString("Value");
		songWay = intent.getExtras().getString("songWay");
		startLatitude = intent.getExtras().getDouble("startLatitude");
		startLongitude = intent.getExtras().getDouble("startLongitude");
		endLatitude = intent.getExtras().getDouble("endLatitude");
		endLongitude = intent.getExtras().getDouble("endLongitude");
		price = intent.getExtras().getDouble("price");
		
		// The option flags are kept as strings and copied into the remark JSON without being
		// interpreted here.
		isTake = intent.getExtras().getString("isTake");
		isComeBack = intent.getExtras().getString("isComeBack");
		isOpenTop = intent.getExtras().getString("isOpenTop");
		isAddHeight = intent.getExtras().getString("isAddHeight");
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		findViewById(R.id.goodRL).setOnClickListener(this);
		findViewById(R.id.tongxulu1).setOnClickListener(this);
		findViewById(R.id.tongxulu2).setOnClickListener(this);
		findViewById(R.id.addPriceRL).setOnClickListener(this);
		
		mStartName = (EditText) findViewById(R.id.startName);
		mStartPhone = (EditText) findViewById(R.id.startPhone);
		mEndName = (EditText) findViewById(R.id.endName);
		mEndPhone = (EditText) findViewById(R.id.endPhone);
		mRemark = (EditText) findViewById(R.id.remark);
		mGood = (TextView) findViewById(R.id.good);
		mPrice = (TextView) findViewById(R.id.price);
		maddprice = (TextView) findViewById(R.id.addprice);
		
		// Concatenating the double gives text such as "25.0元" for a price of 25.
		mPrice.setText(price+"元");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.sure:
			// The trimmed texts are stored in fields rather than locals, because initJsonData
			// reads them later, when the location callback triggers the publish.
			if (loginEntry.isLogin()) {
				// 已经登录进入验证
				StartName = mStartName.getText().toString().trim();
				StartPhone = mStartPhone.getText().toString().trim();
				EndName = mEndName.getText().toString().trim();
				EndPhone = mEndPhone.getText().toString().trim();
				if (TextUtils.isEmpty(StartName)) {
					showShortToast("发货人名称不能为空！");
				}else if (TextUtils.isEmpty(StartPhone)) {
					showShortToast("发货人电话不能为空！");
				}else if (TextUtils.isEmpty(EndName)) {
					showShortToast("收货人名称不能为空！");
				}else if (TextUtils.isEmpty(EndPhone)) {
					showShortToast("收货人电话不能为空！");
				}else{
					// Publishing waits for a location fix: position() starts the locator and
					// MyLocationListener calls toSure; the progress dialog stays up until that
					// callback or the HTTP response hides it.
					showProgressDialog("正在发布，请稍后...");
					position();
				}
				
			}else{
				showShortToast("请先登录！");
			}
			break;
		case R.id.tongxulu1:
			// Request code 0 routes the picked contact to the sender fields in onActivityResult;
			// tongxulu2 uses 1 for the receiver fields.
			Intent i = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(i,0);
			break;
		case R.id.tongxulu2:
			Intent in = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(in,1);
			break;
		case R.id.goodRL:

			// While either dialog is visible the tap is ignored.
			if (mDialog != null && mDialog.isShowing()) {

			} else {
				showGoodDialod();
			}

			break;
		case R.id.addPriceRL:
			
			if (mDialog != null && mDialog.isShowing()) {
				
			} else {
				addPriceDialod();
			}
			
			break;
		}
	}
	/**
	 * Name and number of the most recently picked contact, overwritten by each pick.
	 */
	private String username;
	private String telphone;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 0 fills the sender fields and code 1 the receiver fields; both run the same lookup.
		// Null data, as when the picker is cancelled, leaves the fields unchanged.
		if (requestCode == 0) {

			if (data == null) {
				return;
			}

			ContentResolver contentResolver = getContentResolver();

			Uri contactData = data.getData();
			// managedQuery ties this cursor to the activity lifecycle, so only the phone cursor
			// below is closed by hand.
			Cursor cursor = managedQuery(contactData, null, null, null, null);

			cursor.moveToFirst();
			// 下面就可以拿出姓名了
			username = cursor.getString(cursor
					.getColumnIndex(Phone.DISPLAY_NAME));

			// Phone._ID names the same _id column as the picked contact row, so this yields the
			// contact's id for the phone lookup.
			String contactId = cursor.getString(cursor
					.getColumnIndex(Phone._ID));
			// 获得联系人的电话号码的cursor;
			telphone = null;
			// Returns one row per phone number stored for that contact.
			Cursor phone = contentResolver.query(Phone.CONTENT_URI, null,
					Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
			// 取得电话号码(可能存在多个号码)
			while (phone.moveToNext()) {
				// Each row overwrites the last, so the final number returned wins; with no numbers
				// telphone stays null and the phone field is left empty.
				telphone = phone
						.getString(phone.getColumnIndex(Phone.NUMBER));
			}
			phone.close();
			mStartName.setText(username);
			mStartPhone.setText(telphone);
		}
		if (requestCode == 1) {
			if (data == null) {
				return;
			}

			ContentResolver contentResolver = getContentResolver();

			Uri contactData = data.getData();
			Cursor cursor = managedQuery(contactData, null, null, null, null);

			cursor.moveToFirst();
			// 下面就可以拿出姓名了
			username = cursor.getString(cursor
					.getColumnIndex(Phone.DISPLAY_NAME));

			String contactId = cursor.getString(cursor
					.getColumnIndex(Phone._ID));
			// 获得联系人的电话号码的cursor;
			telphone = null;
			Cursor phone = contentResolver.query(Phone.CONTENT_URI, null,
					Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
			// 取得电话号码(可能存在多个号码)
			while (phone.moveToNext()) {
				telphone = phone
						.getString(phone.getColumnIndex(Phone.NUMBER));
			}
			phone.close();
			mEndName.setText(username);
			mEndPhone.setText(telphone);
		}
	}
	
	/**
	 * Filled by initJsonData with the remark object rendered as text; the order carries it as a
	 * string value, not as a nested object.
	 */
	private String remarkJson;
	private void toSure() {
		//创建json数据
		String orderJson = initJsonData();
		//拿到一个httpClient来执行请求返回数据
		AsyncHttpClient httpClient = new AsyncHttpClient();
		// Fifteen-second timeout, given in milliseconds.
		httpClient.setTimeout(1000*15);
		RequestParams params = new RequestParams();
		// The whole order goes as one form field holding the JSON text, next to the login token.
		params.put("orderJson",orderJson );
		params.put("accessToken", loginEntry.getAccess_token());
		httpClient.post(BuildConfig.SERVER + "/Arrive/orderController/publishOrderWithoutAudio", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Hidden first so that every response path clears the dialog shown by the confirm
				// button.
				hideProgressDialog();
				String result = null;
				try {
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				System.out.println("帮我运发布查询数据="+result);
				try {
					JSONObject respJson = new JSONObject(result);
					// State 0 means published: it opens SuccessTipActivity and closes this screen.
					// 501 reports that the account is signed in elsewhere. Any other state is
					// appended to a generic failure message.
					if (respJson.getInt("state") == 0) {
						try {
							Intent intent = new Intent(YunDetailActivity.this, SuccessTipActivity.class);
							startActivity(intent);
							YunDetailActivity.this.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if(respJson.getInt("state") == 501) {
						Toast.makeText(YunDetailActivity.this, "发布失败，账号已在别处登陆，请重新登陆！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(YunDetailActivity.this, "发布失败，请检查填报内容是否正确！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					// A body that is not JSON, or that has no integer state, ends here with the
					// generic failure toast.
					e.printStackTrace();
					showShortToast("请求失败！");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				hideProgressDialog();
				// Network errors, timeouts and non-2xx statuses arrive here.
				showShortToast("请求失败！");
			}
		});
		
	}
	
	//展示物品种类选择框
		private void showGoodDialod() {
			// A fresh dialog and view are built on each opening; GoodWay persists between
			// openings, but the label highlights start from the layout defaults.
			mDialog = new AlertDialog.Builder(YunDetailActivity.this).create();
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.getWindow().setGravity(Gravity.BOTTOM);
			// show() comes before the window's setContentView because AlertDialog installs its own
			// content when first shown, which would replace a view set earlier.
			mDialog.show();
			View view = getLayoutInflater().inflate(R.layout.dialog_custom_layout3,
					null);
			mDialog.getWindow().setContentView(view);
			mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_buttom_in_out);
			
			
			good_tv_1 = (TextView) view.findViewById(R.id.good_tv_1);
			good_tv_2 = (TextView) view.findViewById(R.id.good_tv_2);
			good_tv_3 = (TextView) view.findViewById(R.id.good_tv_3);
			good_tv_4 = (TextView) view.findViewById(R.id.good_tv_4);
			good_tv_5 = (TextView) view.findViewById(R.id.good_tv_5);
			good_tv_6 = (TextView) view.findViewById(R.id.good_tv_6);
			good_tv_7 = (TextView) view.findViewById(R.id.good_tv_7);
			
			// Each label sets GoodWay to its category, gives itself the highlighted background and
			// gives the other six the plain one, so at most one looks selected; tapping the
			// current category changes nothing.
			good_tv_1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!GoodWay.equals("休闲食品")) {
						GoodWay = "休闲食品";
						good_tv_1.setBackgroundResource(R.drawable.corners_bg);
						good_tv_2.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_3.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_4.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_5.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_6.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_7.setBackgroundResource(R.drawable.corners_person_bt_bg);
					}
				}
			});
			good_tv_2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!GoodWay.equals("生鲜果蔬")) {
						GoodWay = "生鲜果蔬";
						good_tv_1.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_2.setBackgroundResource(R.drawable.corners_bg);
						good_tv_3.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_4.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_5.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_6.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_7.setBackgroundResource(R.drawable.corners_person_bt_bg);
					}
				}
			});
			good_tv_3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!GoodWay.equals("办公/居家")) {
						GoodWay = "办公/居家";
						good_tv_1.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_2.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_3.setBackgroundResource(R.drawable.corners_bg);
						good_tv_4.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_5.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_6.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_7.setBackgroundResource(R.drawable.corners_person_bt_bg);
					}
				}
			});
			good_tv_4.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!GoodWay.equals("其它")) {
						GoodWay = "其它";
						good_tv_1.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_2.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_3.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_4.setBackgroundResource(R.drawable.corners_bg);
						good_tv_5.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_6.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_7.setBackgroundResource(R.drawable.corners_person_bt_bg);
					}
				}
			});
			good_tv_5.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!GoodWay.equals("鲜花")) {
						GoodWay = "鲜花";
						good_tv_1.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_2.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_3.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_4.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_5.setBackgroundResource(R.drawable.corners_bg);
						good_tv_6.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_7.setBackgroundResource(R.drawable.corners_person_bt_bg);
					}
				}
			});
			good_tv_6.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!GoodWay.equals("蛋糕")) {
						GoodWay = "蛋糕";
						good_tv_1.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_2.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_3.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_4.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_5.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_6.setBackgroundResource(R.drawable.corners_bg);
						good_tv_7.setBackgroundResource(R.drawable.corners_person_bt_bg);
					}
				}
			});
			good_tv_7.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!GoodWay.equals("大件物品")) {
						GoodWay = "大件物品";
						good_tv_1.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_2.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_3.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_4.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_5.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_6.setBackgroundResource(R.drawable.corners_person_bt_bg);
						good_tv_7.setBackgroundResource(R.drawable.corners_bg);
					}
				}
			});

			TextView mCancel = (TextView) view.findViewById(R.id.cancel);
			mCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Cancel leaves GoodWay as chosen; only confirm copies it into mGood, whose
					// text initJsonData sends as goodsName.
					mDialog.dismiss();
				}
			});
			TextView mSure = (TextView) view.findViewById(R.id.sure);
			mSure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
					mGood.setText(GoodWay);
				}
			});

		}
		
		
		private String StartName;
		private String StartPhone;
		private String EndName;
		private String EndPhone;
		private String isTake;
		private String isComeBack;
		private String isOpenTop;
		private String isAddHeight;
		/**
		 * Builds three objects: booker from the login singleton, remark from the coordinates and
		 * option flags, and the order bean, which embeds booker as an object and remark as a
		 * string. A JSON error inside a block is printed, and the partly filled object is still
		 * used.
		 */
		private String initJsonData() {
			
	        //获取booker 数据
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
	        
	        //获取remark 数据
	        JSONObject remark = new JSONObject();
	        try {
	        	remark.put("start_la",startLatitude );//出发地址的纬度
	        	remark.put("start_lo",startLongitude );//出发地址的经度 
	        	remark.put("end_la",endLatitude);//到达地址的纬度
	        	remark.put("end_lo",endLongitude);//到达地址的经度 
	        	remark.put("remark", mRemark.getText().toString());
	        	remark.put("isTake", isTake);
	        	remark.put("isComeBack", isComeBack);
	        	remark.put("isOpenTop", isOpenTop);
	        	remark.put("isAddHeight", isAddHeight);
	        	// Assigned inside the try, so if a put above fails remarkJson keeps its earlier
	        	// value, which is null on the first call.
	        	remarkJson = remark.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        //获取到最终需要上传AsyncHttpClient的json数据
	        JSONObject bean = new JSONObject();
	        try {
	        	bean.put("bookerName", StartName);
	        	bean.put("bookerContactTel", StartPhone);//订货人联系电话
	            bean.put("startPointProvince", startProvince);
	            bean.put("startPointCity", startCity);
	            bean.put("startPointDetail", startAddressDetail);
	            bean.put("receiverContactTel", EndPhone);//接货人联系电话
	            bean.put("receiverName", EndName);
	            bean.put("destinationProvince", endProvince);
	            bean.put("destinationCity", endCity);
	            bean.put("destinationDetail", endAddressDetail);
	            // Empty until a category is confirmed in the goods dialog.
	            bean.put("goodsName", mGood.getText().toString());
	            // HeightNum must hold a numeric string; e.g. "12.5" is sent as 12.5.
	            bean.put("weight", Double.valueOf(HeightNum).doubleValue());
	            bean.put("carSize", "不限");
	            bean.put("carType", songWay);
	            bean.put("volume", 30000);//体积
	            bean.put("insuranceFee", 0);//保费
	            // A null or empty Value sends 0; otherwise it is parsed as a double and truncated,
	            // so "3.7" becomes 3.
	            bean.put("number",(TextUtils.isEmpty(Value)?0:Double.valueOf(Value).intValue()));
	            bean.put("dateOfArrival", time);
	            bean.put("remark", remarkJson);
	            bean.put("booker", booker);
	            bean.put("orderType","LUCK");//类型
	            bean.put("appointmentType", "IMMEDIATELY");//即时还是预约的一个标识
	            // Send time in epoch milliseconds.
	            bean.put("appointmentDate", System.currentTimeMillis());
	            // These are the device's own coordinates, stored by MyLocationListener, which is
	            // why publishing has to wait for the fix.
	            bean.put("latitude", latitude);
	            bean.put("longitude", longitude);
	            
	            // e.g. a price of 20.0 with a 10.0 surcharge sends 30.0 as price and 10.0 as
	            // homeDeliveryFee.
	            bean.put("price",price+addprice);//总下单价格
	            bean.put("homeDeliveryFee", addprice);//送货上门费
	            
	            bean.put("needHomeDelivery", false);//送货上门
	            bean.put("needPickUp", false);//上门取货
	            bean.put("payWay", "PAY_ONLINE_WITH_ALIPAY");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return bean.toString();
		}
		
		/**
		 * Device position, written by MyLocationListener just before it calls toSure, which reads
		 * it through initJsonData.
		 */
		private double longitude;
		private double latitude;
		/**
		 * Decides whether the pending publish goes ahead: a failed or incomplete fix stops the
		 * locator and reports the failure, while a usable one publishes.
		 */
		public class MyLocationListener implements BDLocationListener{

			@Override
			public void onReceiveLocation(BDLocation location) {
				
				// Null locations and the criteria and network error types count as failures; they
				// end the flow here with the progress dialog hidden.
				if (location == null || location.getLocType() == BDLocation.TypeCriteriaException || location.getLocType() == BDLocation.TypeNetWorkException) {
					System.out.println("定位失败");
					mLocationClient.stop();
					hideProgressDialog();
					showShortToast("定位失败,请检查网络和定位权限是否开启!");
					return;
				} else {
					longitude = location.getLongitude();
					latitude = location.getLatitude();
					String locAddress = location.getAddrStr();
					// Double.MIN_VALUE coordinates or an empty address also count as no fix; the
					// address can be present because position() asks for one.
					if (longitude == Double.MIN_VALUE || latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE
							|| TextUtils.isEmpty(locAddress)) {
						mLocationClient.stop();
						hideProgressDialog();
						showShortToast("定位失败,请检查网络和定位权限是否开启!");
					} else {
						//定位成功后发布订单
						toSure();
						// Stopped once the fix has been used; the next confirm creates a new
						// client in position().
						mLocationClient.stop();
					}
				}
			}
		}
		
		
		/**
		 * Returns the DistanceUtil distance between the two points, with -1 as the initial value.
		 * The parameters are longitude-first, while LatLng takes latitude first, so they are
		 * swapped when the points are built.
		 */
		public double getDistance(double myLongitude, double myLatitude, double longitude, double latitude) {
			double distance = -1;
			if (!TextUtils.isEmpty(longitude + "") && !TextUtils.isEmpty(myLongitude + "")) {

				LatLng p1 = new LatLng(myLatitude, myLongitude);
				LatLng p2 = new LatLng(latitude, longitude);
				distance = DistanceUtil.getDistance(p1, p2);
			}
			return distance;
		}
		
		
		/**
		 * Called from the confirm button after validation. It builds a new client each time,
		 * registers the shared myListener and requests a bd09ll fix with an address, so the
		 * listener's address check can pass.
		 */
		public void position() {
			mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
			mLocationClient.registerLocationListener(myListener); // 注册监听函数
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationMode.Battery_Saving);
			option.setCoorType("bd09ll");
			option.setOpenGps(true);
			option.setScanSpan(500);
			option.setIsNeedAddress(true);
			option.setNeedDeviceDirect(true);
			mLocationClient.setLocOption(option);
			mLocationClient.requestLocation();
			mLocationClient.start();
		}
		
		
		/**
		 * Like the goods dialog, it builds a fresh window on each opening; the slider is restored
		 * from numbers, and only confirm turns it into addprice.
		 */
		private void addPriceDialod() {

			mDialog = new AlertDialog.Builder(YunDetailActivity.this).create();
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.getWindow().setGravity(Gravity.BOTTOM);
			mDialog.show();
			View view = getLayoutInflater().inflate(R.layout.dialog_add_price, null);
			mDialog.getWindow().setContentView(view);
			mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_buttom_in_out);
			//滚动条控制部分
			mSeekbar = (SeekBar) view.findViewById(R.id.seekbar);
			num_tv = (TextView) view.findViewById(R.id.num_tv);
			
			initSeekBarProgress();
			mSeekbar.setOnSeekBarChangeListener(mSeekChange);

			TextView mCancel = (TextView) view.findViewById(R.id.cancel);
			mCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
			TextView mSure = (TextView) view.findViewById(R.id.sure);
			mSure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
					// Each progress step is 2 yuan: progress 5 gives addprice 10.0, and a price of
					// 20.0 is then shown as "30.0元".
					addprice = numbers*2;
					maddprice.setText(addprice+"");
					mPrice.setText((price+addprice)+"元");
				}
			});

		}
		
		private OnSeekBarChangeListener mSeekChange = new OnSeekBarChangeListener() {
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Updates numbers on every move, so a cancelled dialog still reopens at the last
				// dragged position; the label follows the thumb by progress * fDensity pixels and
				// shows the amount it would add.
				numbers = progress;
				LinearLayout.LayoutParams paramsStrength = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				paramsStrength.leftMargin = (int) (progress * fDensity);
				num_tv.setLayoutParams(paramsStrength);
				num_tv.setText(numbers*2 + "元");
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		
		/**
		 * Must run after addPriceDialod has looked up num_tv and mSeekbar.
		 */
		private void initSeekBarProgress() {
			DisplayMetrics displaysMetrics = getResources().getDisplayMetrics();
			// The label width is converted with dip2px and subtracted from the screen width, and
			// the rest is split into 100 steps. For example, a 1080 px screen and a width of 40 at
			// density 3.0 give 120 px, so fDensity is 9.6 and progress 50 sets a 480 px margin.
			fDensity = (displaysMetrics.widthPixels - dip2px(this,getViewWidth(num_tv))) / 100.0;
			// addPriceDialod attaches mSeekChange only after this method returns, so the margin
			// and text below are set by hand.
			mSeekbar.setProgress((int) numbers);
			LinearLayout.LayoutParams paramsStrength = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			paramsStrength.leftMargin = (int) (numbers * fDensity);
			num_tv.setLayoutParams(paramsStrength);

			num_tv.setText(numbers*2 + "元");

		}
		/**
		 * Divides by the display density and adds 0.5 before truncating, which rounds to the
		 * nearest value; e.g. 101 px at density 2.0 gives 51.
		 */
		public static int px2dip(Context context, float pxValue) {  
		    final float scale = context.getResources().getDisplayMetrics().density;  
		    return (int) (pxValue / scale + 0.5f);  
		} 
		/**
		 * The inverse of px2dip with the same rounding; e.g. 40 at density 3.0 gives 120.
		 */
		public static int dip2px(Context context, float dipValue)
		  {
		    float scale = context.getResources().getDisplayMetrics().density;
		    return (int)(dipValue * scale + 0.5F);
		  }
}
