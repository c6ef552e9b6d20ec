/*
 * Collects the sender and receiver contacts, a goods category and an optional extra fee for a
 * delivery order, then publishes it. The route, coordinates, weight, value, time, vehicle choice
 * and base price all arrive as Intent extras. Submitting is a chain: onClick validates the form
 * and calls position(), the location listener calls toSure once it gets a usable fix, and toSure
 * posts the JSON from initJsonData and then opens SuccessTipActivity or shows a toast. Two bottom
 * dialogs share mDialog; their results (GoodWay, addprice) sit in fields that initJsonData reads
 * when the order is built.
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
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
 * Handles its own button clicks through the single onClick switch, dispatching on view id.
 */
public class SongDetailActivity extends BaseActivity implements OnClickListener {
	
	private EditText mStartName,mStartPhone,mEndName,mEndPhone,mRemark;
	private TextView mGood, mPrice,maddprice;
	private AlertDialog mDialog;
	private TextView good_tv_1,good_tv_2,good_tv_3,good_tv_4,
					 good_tv_5,good_tv_6,good_tv_7;
	private String username;
	private String telphone;
	/**
	 * Starts empty and changes only when a category chip is tapped in the goods dialog; mGood
	 * shows it only after that dialog is confirmed.
	 */
	private String GoodWay = "";
	private String startProvince;
	private String startCity;
	private String startAddressDetail;
	private String endProvince;
	private String endCity;
	private String endAddressDetail;
	/**
	 * String extras. HeightNum is parsed as an integer by getPrice and as a double by
	 * initJsonData; Value may be empty, and both readers then treat it as zero.
	 */
	private String time,HeightNum,Value,songWay;
	/**
	 * Base price from the extras. It is shown as is until the fee dialog adds addprice, and it is
	 * sent as price + addprice.
	 */
	private double price;
	private double startLatitude;
	private double startLongitude;
	private double endLatitude;
	private double endLongitude;
	private double AllPrice;
	LoginEntry loginEntry = LoginEntry.Instance();
	/**
	 * Trimmed snapshots of the four contact fields, taken in onClick just before publishing;
	 * initJsonData reads these, so they must be set before toSure runs. remarkJson is filled by
	 * initJsonData itself.
	 */
	private String StartName,StartPhone,EndName,EndPhone,remarkJson;
	private int payWay = 1;
	/** 定位 */
    private double longitude;
	private double latitude;
	/**
	 * Replaced by a fresh client on every position() call; the listener instance is shared across
	 * them.
	 */
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_song_detail);
		initView();
	}

	/**
	 * Expects the launching Intent to carry extras; getExtras() is dereferenced directly on every
	 * line. A missing string key reads as null and a missing double key as 0.0.
	 */
	private void initView() {
		startProvince = getIntent().getExtras().getString("startProvince");
		startCity = getIntent().getExtras().getString("startCity");
		startAddressDetail = getIntent().getExtras().getString("startAddressDetail");
		endProvince = getIntent().getExtras().getString("endProvince");
		endCity = getIntent().getExtras().getString("endCity");
		endAddressDetail = getIntent().getExtras().getString("endAddressDetail");
		time = getIntent().getExtras().getString("time");
		HeightNum = getIntent().getExtras().getString("HeightNum");
		Value = getIntent().getExtras().getString("Value");
		songWay = getIntent().getExtras().getString("songWay");
		
		startLatitude = getIntent().getExtras().getDouble("startLatitude");
		startLongitude = getIntent().getExtras().getDouble("startLongitude");
		endLatitude = getIntent().getExtras().getDouble("endLatitude");
		endLongitude = getIntent().getExtras().getDouble("endLongitude");
		price = getIntent().getExtras().getDouble("price");
		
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
		
		// Shows only the base price here; the extra fee is added to this label when the fee dialog
		// is confirmed.
		mPrice.setText(price + "元");
	}
	
	/**
	 * Tiered tariff. Distance: up to 3000 gives 5 and up to 5000 gives 10; beyond that, 3 is added
	 * per started 3000 block, so 11000 gives ceil(6000/3000)=2 and 10+6=16. Weight: 8 gives
	 * (8-5)*2=6 and 25 gives 30+5*5=55. Value: 1500 gives 1. The sum is kept in AllPrice. A
	 * HeightNum or non-empty Value that is not an integer throws NumberFormatException.
	 */
	private void getPrice() {
		double distanceRice = 0;
		double HeightNumRice = 0; 
		double ValueRice = 0;
		double distance = getDistance(startLongitude,startLatitude,endLongitude,endLatitude);
		if(distance!=-1){
			if(distance <= 3000){
				distanceRice = 5;
			}else if(distance > 3000 && distance <= 5000){
				distanceRice = 10;
			}else if(distance > 5000){
				// The division is done in double, so any overshoot counts as a whole block: 5001
				// gives ceil(0.0003)=1 and a result of 13.
				int extraSegments = (int) Math.ceil((distance-5000)/3000);
				distanceRice = 10+extraSegments*3;
			}
			if(Integer.valueOf(HeightNum)<=5){
				HeightNumRice = 0;
			}else if(Integer.valueOf(HeightNum)>5 && Integer.valueOf(HeightNum)<20){
				int extraWeight = Integer.valueOf(HeightNum) - 5;
				HeightNumRice = 0+extraWeight*2;
			}else if(Integer.valueOf(HeightNum)>20){
				int overWeight = Integer.valueOf(HeightNum) - 20;
				HeightNumRice = 30+overWeight*5;
			}
			if(!TextUtils.isEmpty(Value)){
				if(Integer.valueOf(Value) <= 1000){
					ValueRice = 0; 
				}else if(Integer.valueOf(Value)>1001 && Integer.valueOf(Value)<=2000){
					ValueRice = 1; 
				}else if(Integer.valueOf(Value)>2001 && Integer.valueOf(Value)<=3000){
					ValueRice = 2; 
				}else if(Integer.valueOf(Value)>3001 && Integer.valueOf(Value)<=4000){
					ValueRice = 3; 
				}else if(Integer.valueOf(Value)>4001 && Integer.valueOf(Value)<=5000){
					ValueRice = 4; 
				}else{
					ValueRice = 4; 
				}
			}
			AllPrice = distanceRice+HeightNumRice+ValueRice;
			mPrice.setText(price + "元");
		}else{
			mPrice.setText("无法计算价格");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sure://发布
			if(loginEntry.isLogin()){
				if(TextUtils.isEmpty(loginEntry.getPayPassword())){
					showShortToast("请先设置支付密码！");
				}else{
					StartName = mStartName.getText().toString().trim();
					StartPhone = mStartPhone.getText().toString().trim();
					EndName = mEndName.getText().toString().trim();
					EndPhone = mEndPhone.getText().toString().trim();
					if(TextUtils.isEmpty(StartName)){
						showShortToast("发货人名称不能为空！");
					}else if(TextUtils.isEmpty(StartPhone)){
						showShortToast("发货人电话不能为空！");
					}else if(TextUtils.isEmpty(EndName)){
						showShortToast("收货人名称不能为空！");
					}else if(TextUtils.isEmpty(EndPhone)){
						showShortToast("收货人电话不能为空！");
					}else{
						// The progress dialog stays up across the asynchronous location request
						// and the HTTP post; the listener's failure paths or toSure's callbacks
						// hide it.
						showProgressDialog("正在发布，请稍后...");
						position();
					}
				}
			}else{
				showShortToast("请先登录！");
			}
			break;
		// Request codes 0 and 1 tell onActivityResult whether the picked contact fills the sender
		// or the receiver fields.
		case R.id.tongxulu1:
			Intent intent1 = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent1, 0);
			break;
		case R.id.tongxulu2:
			Intent intent2 = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent2, 1);
			break;
		case R.id.goodRL:
			// mDialog is shared by both dialogs, so this guard keeps a second dialog from being
			// stacked on one that is already showing.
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

		default:
			break;
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//获取联系人姓名和号码方法
		if(requestCode == 0){  
			if(data == null){
				  return;  
			}  
			ContentResolver contentResolver = getContentResolver();  
			Uri contactData = data.getData();  
			//查询就是先从contactData中查询，查询的结果放在 cursor中  
			Cursor cursor = managedQuery(contactData, null, null, null, null);  
			// Reads the display name and contact id from the picked row; the id then selects that
			// contact's rows in the phone data table.
			cursor.moveToFirst();  
			username = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));  
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));  
			  
			//获得DATA表中的电话号码，条件为联系人ID  
			telphone = null;
			Cursor phone =  contentResolver.query(  
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  
				null,   
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID +   
				" = ?",   
				new String[] { contactId },   
				null);  
			 // Every matching number overwrites the previous one, so the last row wins; a contact
			 // with no number leaves telphone null.
			 while (phone.moveToNext()) {  
				 telphone = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));  
			 }  
			phone.close();
			mStartName.setText(username);
			mStartPhone.setText(telphone);
		 }  
		if(requestCode == 1){  
			if(data == null){
				  return;  
			}  
			ContentResolver contentResolver = getContentResolver();  
			Uri contactData = data.getData();  
			//查询就是先从contactData中查询，查询的结果放在 cursor中  
			Cursor cursor = managedQuery(contactData, null, null, null, null);  
			// The same lookup as for code 0, but the result fills the receiver fields.
			cursor.moveToFirst();  
			//获得联系人姓名  
			username = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));  
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));  
			  
			//获得DATA表中的电话号码，条件为联系人ID  
			telphone = null;
			Cursor phone =  contentResolver.query(  
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  
				null,   
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID +   
				" = ?",   
				new String[] { contactId },   
				null);  
			 // As above, the last phone row wins and telphone stays null if none exists.
			 while (phone.moveToNext()) {  
				 telphone = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));  
			 }  
			phone.close();
			mEndName.setText(username);
			mEndPhone.setText(telphone);
		 }  
	}
	
	/**
	 * Called from the location listener, after latitude and longitude are set, so the order
	 * carries the device position. The order JSON travels as a form field next to the access
	 * token, with a 15 second timeout.
	 */
	private void toSure() {
		
		final String orderJson = initJsonData();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(15000);
		RequestParams params = new RequestParams();
		params.put("orderJson", orderJson);
		params.put("accessToken", loginEntry.getAccess_token());
		client.post(BuildConfig.SERVER + "/Arrive/orderController/publishOrderWithoutAudio", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						hideProgressDialog();
						showShortToast("请求失败！");
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						hideProgressDialog();
						String responseContent = null;
						try {
							// If decoding fails, responseContent stays null and the JSON parse
							// below fails.
							responseContent = new String(arg2, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						System.out.println("帮我送发布查询数据=" + responseContent);
						JSONObject respJson;
						try {
							respJson = new JSONObject(responseContent);

							// State 0 means published and leaves for the success screen; 501 means
							// the session was taken over elsewhere. Any other state is shown with
							// its code appended to the message.
							if (respJson.getInt("state") == 0) {
								try {
									Intent intent = new Intent(SongDetailActivity.this, SuccessTipActivity.class);
									startActivity(intent);
									finish();
								} catch (Exception e) {
									e.printStackTrace();
								}

							} else if (respJson.getInt("state") == 501) {
								Toast.makeText(
										SongDetailActivity.this, "发布失败，账号已在别处登陆，请重新登陆！" + respJson.getInt("state"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										SongDetailActivity.this, "发布失败，请检查填报内容是否正确！" + respJson.getInt("state"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// An unparsable body is reported the same way as a network failure.
							showShortToast("请求失败！");
						}
					}
				});
		
	}
		
	
	
	/**
	 * show() runs before the custom view is installed because the dialog builds its own content
	 * when first shown, which would replace a view set earlier. A fresh view is inflated on each
	 * call, while GoodWay keeps the previous selection.
	 */
	private void showGoodDialod() {
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
		mDialog.show();
		View view = getLayoutInflater().inflate(R.layout.dialog_custom_layout3, null);
		
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_buttom_in_out); // 出入动画效果

		good_tv_1 =(TextView) view.findViewById(R.id.good_tv_1);
		good_tv_2 =(TextView) view.findViewById(R.id.good_tv_2);
		good_tv_3 =(TextView) view.findViewById(R.id.good_tv_3);
		good_tv_4 =(TextView) view.findViewById(R.id.good_tv_4);
		good_tv_5 =(TextView) view.findViewById(R.id.good_tv_5);
		good_tv_6 =(TextView) view.findViewById(R.id.good_tv_6);
		good_tv_7 =(TextView) view.findViewById(R.id.good_tv_7);
		// Each of the seven chips follows the same pattern: a repeat tap on the current choice
		// does nothing; otherwise GoodWay takes the chip's category and the chip is highlighted
		// while the other six are reset.
		good_tv_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!GoodWay.equals("休闲食品")){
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
			@Override
			public void onClick(View v) {
				if(!GoodWay.equals("生鲜果蔬")){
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
			@Override
			public void onClick(View v) {
				if(!GoodWay.equals("办公/居家")){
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
			@Override
			public void onClick(View v) {
				if(!GoodWay.equals("其它")){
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
			@Override
			public void onClick(View v) {
				if(!GoodWay.equals("鲜花")){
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
			@Override
			public void onClick(View v) {
				if(!GoodWay.equals("蛋糕")){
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
			@Override
			public void onClick(View v) {
				if(!GoodWay.equals("大件物品")){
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
		// Closes without updating mGood, though any chip tapped meanwhile has already changed
		// GoodWay.
		mCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		TextView mSure = (TextView) view.findViewById(R.id.sure);
		mSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the selection into the visible label, which is what initJsonData actually
				// sends as goodsName; with no chip tapped this is the empty string.
				mDialog.dismiss();
				mGood.setText(GoodWay);
			}
		});
	}
	/**
	 * Builds three objects. booker is nested as an object, but the coordinate-and-remark object is
	 * sent as a JSON string inside bean. Each block catches its own exceptions, so a failure in
	 * one still lets the later ones run.
	 */
	private String initJsonData() {
		int defaultNumber = 0;
		JSONObject booker = new JSONObject();
		try {
			booker.put("id", loginEntry.getId());
			booker.put("account", loginEntry.getAccount());
			booker.put("roleType", loginEntry.getRoleType());
			booker.put("verifyStatus", loginEntry.getVerifyStatus());
			booker.put("freeze", loginEntry.isFreeze());
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONObject remark = new JSONObject();
		try {
			remark.put("start_la",startLatitude);
			remark.put("start_lo",startLongitude);
			remark.put("end_la",endLatitude);
			remark.put("end_lo",endLongitude);
			remark.put("remark",mRemark.getText().toString());
			remarkJson = remark.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		JSONObject bean = new JSONObject();
		try {
			bean.put("bookerName",StartName);
			bean.put("bookerContactTel",StartPhone);
			bean.put("startPointProvince",startProvince);
			bean.put("startPointCity",startCity);
			bean.put("startPointDetail",startAddressDetail);
			bean.put("receiverContactTel",EndPhone);
			bean.put("receiverName",EndName);
			bean.put("destinationProvince",endProvince);
			bean.put("destinationCity",endCity);
			bean.put("destinationDetail", endAddressDetail);
			bean.put("goodsName", mGood.getText().toString());
			bean.put("weight", Double.valueOf(HeightNum).doubleValue());
			bean.put("carSize", "不限");
			// Any songWay other than the three listed leaves carType out of the JSON entirely.
			if(songWay.equals("不限")){
				bean.put("carType", "");
			}else if(songWay.equals("电瓶车")){
				bean.put("carType", "DPC");
			}else if(songWay.equals("驾车")){
				bean.put("carType", "JC");
			}
			
			bean.put("volume", 10000);
			bean.put("insuranceFee", 0);
			// A value string such as "1500.9" becomes 1500; a blank one falls back to 0.
			bean.put("number", !TextUtils.isEmpty(Value) ? Double.valueOf(Value).intValue() : defaultNumber);
			bean.put("dateOfArrival", time);
			bean.put("remark", remarkJson);
			bean.put("booker", booker);
			bean.put("orderType", "BULKLOAD");
			bean.put("appointmentType", "IMMEDIATELY");
			bean.put("appointmentDate",System.currentTimeMillis());
			bean.put("latitude",latitude);
			bean.put("longitude",longitude);
			// Example: base 12 and a slider at 15 give addprice 30 and a total price of 42, with
			// 30 also reported separately as the delivery fee.
			bean.put("price",price + addprice);
			bean.put("homeDeliveryFee",addprice);
			bean.put("needHomeDelivery",false);
			bean.put("needPickUp",false);
			bean.put("payWay","PAY_ONLINE_WITH_ALIPAY");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean.toString();
	}
	
	/**
	 * Takes longitude before latitude, the reverse of LatLng's argument order, and returns the
	 * straight-line distance in metres that getPrice's tiers compare against; -1 marks "cannot
	 * compute".
	 */
	public double getDistance(double longitude1,double latitude1,double longitude2,double latitude2) {
		if (TextUtils.isEmpty(longitude2 + "") || TextUtils.isEmpty(longitude1 + ""))
			return -1;
		LatLng latLng1 = new LatLng(latitude1, longitude1);
		LatLng latLng2 = new LatLng(latitude2, longitude2);
		return DistanceUtil.getDistance(latLng1, latLng2);
	}

	/**
	 * Battery-saving mode with a 500 ms scan span produces repeated callbacks until the client is
	 * stopped; the listener stops it after its first decision. An address is requested because the
	 * listener rejects fixes without one.
	 */
	public void position() {
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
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
	 * Failure paths stop the client and close the progress dialog themselves; on success the
	 * dialog stays open for toSure's HTTP callbacks to close.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Receive Location
			if (location == null || location.getLocType() == BDLocation.TypeCriteriaException || location.getLocType() == BDLocation.TypeNetWorkException) {
				System.out.println("定位失败");
				mLocationClient.stop();
				hideProgressDialog();
				showShortToast("定位失败,请检查网络和定位权限是否开启!");
			} else {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
				String locAddress = location.getAddrStr();
				// Double.MIN_VALUE is treated as "no coordinate"; an empty address string counts
				// as a failed fix too.
				if (longitude == Double.MIN_VALUE || latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE
						|| TextUtils.isEmpty(locAddress)) {
					mLocationClient.stop();
					hideProgressDialog();
					showShortToast("定位失败,请检查网络和定位权限是否开启!");
				} else {
					// Publishes once, then stops the client so later periodic callbacks do not
					// post the order again.
					toSure();
					mLocationClient.stop();
				}
			}
		}

	}
	/**
	 * numbers is the live slider progress; addprice is numbers*2 and is updated only when the fee
	 * dialog is confirmed. fDensity is the label offset in pixels per progress step.
	 */
	private double numbers = 0;
	private double addprice = 0;
	private SeekBar mSeekbar;
	private TextView num_tv;
	private double fDensity;
	/**
	 * Same show-then-install order as the goods dialog. The slider starts from the last dragged
	 * position because numbers survives between openings, even when that dialog was cancelled.
	 */
	private void addPriceDialod() {
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
		mDialog.show();
		View view = getLayoutInflater().inflate(R.layout.dialog_add_price, null);
		
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_buttom_in_out); // 出入动画效果

		mSeekbar = (SeekBar) view.findViewById(R.id.seekbar);
		num_tv = (TextView) view.findViewById(R.id.num_tv);
		initSeekBarProgress();
		mSeekbar.setOnSeekBarChangeListener(mSeekChange);


		TextView mCancel = (TextView) view.findViewById(R.id.cancel);
		mCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		TextView mSure = (TextView) view.findViewById(R.id.sure);
		mSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// Example: progress 15 gives addprice 30.0. With a base price of 12 the label
				// becomes "42.0元", because the sum is evaluated before the string concatenation.
				addprice = numbers*2;
				maddprice.setText(addprice+"");
				mPrice.setText(price+addprice + "元");
			}
		});
	}
	/**
	 * 初始化 滑动的进度条
	 */
	private void initSeekBarProgress() {
		// Spreads 100 progress steps over the screen width minus the label's width (the
		// getViewWidth result is taken as dp). Example: 1080 px wide and an 80 px label give 10 px
		// per step, so progress 15 puts the label 150 px from the left.
		DisplayMetrics dm2 = getResources().getDisplayMetrics(); 
		//获得屏幕的宽度
		int screenWidth = dm2.widthPixels;
		int w = dip2px(this,getViewWidth(num_tv));
		fDensity = ((screenWidth-w)/100.0);    //每个进度单位对应的像素
		mSeekbar.setProgress((int)numbers); //初始化进度条

		//"移动的距离"需要和现在的进度相乘
		// 通过左边距移动num_tv
		LayoutParams paramsStrength = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsStrength.leftMargin = (int)(numbers*fDensity);
		num_tv.setLayoutParams(paramsStrength);
		num_tv.setText(numbers*2+"元");
	}

	/**
	 * 根据手机分辨率从 px(像素) 转成为 dp  
	 */
	public static int px2dip(Context context, float pxValue) {
		// Adding 0.5 before truncation rounds to the nearest value: 301 px at density 3 is 100.33,
		// which becomes 100.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 根据手机分辨率从 dp 转成为 px(像素)  
	 */
	public static int dip2px(Context context, float dpValue) {
		// Rounds the same way: 40 dp at density 2.75 is 110.0, plus 0.5 is 110.5, which truncates
		// to 110.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * 滑动的监听
	 */
	private OnSeekBarChangeListener mSeekChange = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Keeps the same margin and label formula as initSeekBarProgress so the label tracks
			// the thumb. The shown amount is only a preview until the dialog's confirm button
			// copies it into addprice.
			numbers = progress;

			//"移动的距离"需要和现在的进度相乘
			// 通过左边距移动num_tv
			LayoutParams paramsStrength = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			paramsStrength.leftMargin = (int)(progress*fDensity);
			num_tv.setLayoutParams(paramsStrength);
			//给TextView赋值
			num_tv.setText(numbers*2+"元");

		}
	};

}
