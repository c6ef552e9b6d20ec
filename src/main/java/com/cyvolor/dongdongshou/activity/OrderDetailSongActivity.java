/*
 * Shows one delivery order from Intent extras and drives its next step through a single action
 * button whose label follows the order status. initView copies the extras into fields, fills the
 * views and calls refreshOrderStatus. That method sets the button label and which rows are
 * visible, and for most statuses it fetches the order's receivers from the server. onClick
 * dispatches on the button's current label: republishing posts to the server, while choosing a
 * courier and paying open child screens whose RESULT_OK results advance status in
 * onActivityResult. Status can also change through a local broadcast, and leaving with back sends
 * a refresh broadcast.
 */
package com.cyvolor.dongdongshou.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.adapter.ImageGridViewAdapter;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.entry.OrderReceiverEntry;
import com.cyvolor.dongdongshou.entry.OrderStatus;
import com.cyvolor.dongdongshou.util.ImageLoadHelper;
import com.cyvolor.dongdongshou.view.NoScrollGridView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailSongActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds one of the OrderStatus values and is compared with equals in refreshOrderStatus, so it
	 * must be non-null whenever that method runs.
	 */
	private String status;// 状态
	private String orderId;// 订单ID
	private String time;// 时间
	private String remark;// 备注
	/**
	 * Raw JSON from the "remark" extra; initView parses it and stores its "remark" property in
	 * remark.
	 */
	private String remarkJson;
	private String price;// 价格
	/**
	 * Filled from the "homeDeliveryFee" extra and shown beside the price only when it is non-empty
	 * and not "0".
	 */
	private String tip;// 小费
	private String startName;
	private String startAddress;
	private String endName;
	private String endAddress;
	private String goodName;
	private String value;
	private String weight;
	/**
	 * Empty is shown as no restriction, the codes DPC and JC get fixed labels, and any other value
	 * is shown as it is.
	 */
	private String songWay;//送货方式
	/**
	 * Comma-separated image URLs. The arrays below come from splitting them, and the grid click
	 * listeners index those arrays by cell position, so each adapter must be built from the same
	 * array its listener reads.
	 */
	private String pickUpImgs;
	private String orderFinishImgs;//送达照片
	private String[] pickUpImageUrl;
	private String[] FinishImageUrl;

	/**
	 * Number dialed by the telphone row. It defaults to "" and may be replaced by the account
	 * returned from the courier chooser.
	 */
	private String account;

	/**
	 * Shared login state; its id and access token go with every server request here.
	 */
	LoginEntry loginEntry = LoginEntry.Instance();
	private ImageLoadHelper imageloadhelper;

	/**
	 * Its text also serves as state: onClick compares it with the labels set in
	 * refreshOrderStatus, so a label changed in one place must change in the other.
	 */
	private TextView msure;// 确认按钮
	private TextView morderId;// 订单ID
	private TextView mtime;// 时间
	private TextView mremark;// 备注
	private TextView mprice;// 价格
	private TextView mstartName;
	private TextView mstartAddress;
	private TextView mendName;
	private TextView mendAddress;
	private TextView mgoodName;
	private TextView mvalue;
	private TextView mweight;
	private TextView mdriverName;
	private ImageView mdriverHeadImage;
	private TextView msongWay;//送货方式

	/**
	 * Tells onActivityResult which child screen is returning a result.
	 */
	public static final int REQUSETCODE_CHOOSE_COURIER = 0;
	public static final int REQUSETCODE_PAY = 1;

	/**
	 * Shared by both dialog builders; it always references the dialog created last.
	 */
	private AlertDialog mDialog;
	/**
	 * Written by the password dialog's confirm button and read by surePay, so it must be set
	 * before surePay runs.
	 */
	private String payPassword;

	/**
	 * Starts as an empty entry so the courierMessage click has an object to check before the fetch
	 * returns; GetOrderReceiver replaces it with parsed server data.
	 */
	private OrderReceiverEntry orderReceiverListData = new OrderReceiverEntry();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_detail_song);

		initView();
		// Registered here and unregistered in onDestroy, so status broadcasts reach this screen
		// for its whole lifetime.
		registerBoradcastReceiver();
	}

	private void initView() {
		imageloadhelper = ImageLoadHelper.Instance(this);
		Intent intent = getIntent();
		// Assumes the launching Intent carries extras. Extras read without a default come back
		// null when absent; only account and orderFinishImgs default to "".
		status = intent.getExtras().getString("status");
		orderId = intent.getExtras().getString("orderId");
		time = intent.getExtras().getString("time");
		price = intent.getExtras().getString("price");
		remarkJson = intent.getExtras().getString("remark");
		startName = intent.getExtras().getString("startName");
		startAddress = intent.getExtras().getString("startAddress");
		endName = intent.getExtras().getString("endName");
		endAddress = intent.getExtras().getString("endAddress");
		goodName = intent.getExtras().getString("goodName");
		value = intent.getExtras().getString("value");
		weight = intent.getExtras().getString("weight");
		songWay = intent.getExtras().getString("songWay");
		account = intent.getExtras().getString("account", "");
		pickUpImgs = intent.getExtras().getString("pickUpImgs");
		orderFinishImgs = intent.getExtras().getString("orderFinishImgs", "");
		tip = intent.getExtras().getString("homeDeliveryFee");

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.telphone).setOnClickListener(this);
		findViewById(R.id.courierMessage).setOnClickListener(this);
		findViewById(R.id.cancelOrder).setOnClickListener(this);

		msure = (TextView) findViewById(R.id.sure);
		msure.setOnClickListener(this);
		morderId = (TextView) findViewById(R.id.orderId);
		mtime = (TextView) findViewById(R.id.time);
		mprice = (TextView) findViewById(R.id.price);
		mremark = (TextView) findViewById(R.id.remark);
		mstartName = (TextView) findViewById(R.id.startName);
		mstartAddress = (TextView) findViewById(R.id.startAddress);
		mendName = (TextView) findViewById(R.id.endName);
		mendAddress = (TextView) findViewById(R.id.endAddress);
		mgoodName = (TextView) findViewById(R.id.goodName);
		mvalue = (TextView) findViewById(R.id.value);
		mweight = (TextView) findViewById(R.id.weight);
		msongWay = (TextView) findViewById(R.id.songWay);
		mdriverName = (TextView) findViewById(R.id.driverName);
		mdriverHeadImage = (ImageView) findViewById(R.id.driverHeadImage);
		
		try {
			// If remarkJson cannot be parsed, the exception is only printed, remark stays null and
			// the label shows the prefix followed by null.
			remark = new JSONObject(remarkJson).optString("remark");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		morderId.setText("订单编号：" + orderId);
		mtime.setText(time);
		// For example, price "20" with tip "5" shows "20元(含5小费)", while tip "0", empty or absent
		// shows just "20元".
		if (!TextUtils.isEmpty(tip) && !tip.equals("0")) {
			mprice.setText(price + "元" + "(含" + tip + "小费)");
		} else {
			mprice.setText(price + "元");
		}

		mtime.setText(time);
		mremark.setText("备注：" + remark);
		mstartName.setText(startName);
		mstartAddress.setText(startAddress);
		mendName.setText(endName);
		mendAddress.setText(endAddress);
		mgoodName.setText(goodName);
		mvalue.setText(value);
		mweight.setText(weight + "kg");

		if (TextUtils.isEmpty(songWay)) {
			msongWay.setText("不限");
		} else if (songWay.equals("DPC")) {//电瓶车
			msongWay.setText("电瓶车");
		} else if (songWay.equals("JC")) {//驾车
			msongWay.setText("驾车");
		} else {
			msongWay.setText(songWay);
		}
		// Runs before the image grids are set up and may start an asynchronous receiver fetch that
		// fills the driver views later.
		refreshOrderStatus();

		System.out.println("pickUpImgs=" + pickUpImgs);

		// The pickup section appears only when URLs exist; for "a.jpg,b.jpg" the split gives two
		// cells, and tapping cell 1 opens b.jpg.
		if (!TextUtils.isEmpty(pickUpImgs)) {// 取货照片
			findViewById(R.id.pickupLL).setVisibility(View.VISIBLE);
			NoScrollGridView mNoScrollGridView = (NoScrollGridView) findViewById(R.id.pickup_gridview);
			mNoScrollGridView.setFocusable(false);
			mNoScrollGridView.setOnItemClickListener(new mPickUpOnItemClickListener());
			pickUpImageUrl = pickUpImgs.split(",");
			ImageGridViewAdapter mImageGridViewAdapter = new ImageGridViewAdapter(this, pickUpImageUrl);
			mNoScrollGridView.setAdapter(mImageGridViewAdapter);
		} else {
			findViewById(R.id.pickupLL).setVisibility(View.GONE);
		}
		// The extra defaults to "", so a missing finish-photo list hides this section instead of
		// failing.
		if (!TextUtils.isEmpty(orderFinishImgs)) {// 送达照片
			findViewById(R.id.finishLL).setVisibility(View.VISIBLE);
			NoScrollGridView mNoScrollGridView = (NoScrollGridView) findViewById(R.id.finish_gridview);
			mNoScrollGridView.setFocusable(false);
			mNoScrollGridView.setOnItemClickListener(new mFinishOnItemClickListener());
			FinishImageUrl = orderFinishImgs.split(",");
			ImageGridViewAdapter mImageGridViewAdapter = new ImageGridViewAdapter(this, FinishImageUrl);
			mNoScrollGridView.setAdapter(mImageGridViewAdapter);
		} else {
			findViewById(R.id.finishLL).setVisibility(View.GONE);
		}
	}

	/**
	 * Maps status to the button label and the visibility of the call, courier and cancel rows.
	 * Every status except ORDER_REQUESTED and WAIT_FOR_CHOICE also calls GetOrderReceiver. A
	 * status matching no branch leaves the views as they were.
	 */
	private void refreshOrderStatus() {
		if (status.equals(OrderStatus.ORDER_REQUESTED)) {// 待处理
			msure.setText("重新发布");
			findViewById(R.id.telphoneLL).setVisibility(View.GONE);
			findViewById(R.id.courierMessageLL).setVisibility(View.GONE);
			findViewById(R.id.cancelOrder).setVisibility(View.VISIBLE);
		} else if (status.equals(OrderStatus.WAIT_FOR_CHOICE)) {// 待选择
			msure.setText("选择快递员");
			findViewById(R.id.telphoneLL).setVisibility(View.VISIBLE);
			findViewById(R.id.courierMessageLL).setVisibility(View.GONE);
			findViewById(R.id.cancelOrder).setVisibility(View.VISIBLE);
		} else if (status.equals(OrderStatus.WAIT_FOR_PAY)) {// 待支付
			msure.setText("马上付款");
			findViewById(R.id.telphoneLL).setVisibility(View.VISIBLE);
			findViewById(R.id.courierMessageLL).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelOrder).setVisibility(View.VISIBLE);
			GetOrderReceiver();
		} else if (status.equals(OrderStatus.ORDER_PAIED)) {// 已支付
			// This label and the next status's label match no branch in onClick, so tapping the
			// button in these states does nothing.
			msure.setText("提货中");
			findViewById(R.id.telphoneLL).setVisibility(View.VISIBLE);
			findViewById(R.id.courierMessageLL).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelOrder).setVisibility(View.GONE);
			GetOrderReceiver();
		} else if (status.equals(OrderStatus.ORDER_PICK_UP)) {// 已提货
			msure.setText("已提货");
			findViewById(R.id.telphoneLL).setVisibility(View.VISIBLE);
			findViewById(R.id.courierMessageLL).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelOrder).setVisibility(View.GONE);
			GetOrderReceiver();
		} else if (status.equals(OrderStatus.ORDER_ACCOMPLISHED)) {// 已完成
			msure.setText("订单已完成");
			// The three final states grey the button; their labels also match nothing in onClick,
			// so it becomes inert.
			msure.setBackgroundColor(0xffdcdcdc);
			findViewById(R.id.telphoneLL).setVisibility(View.GONE);
			findViewById(R.id.courierMessageLL).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelOrder).setVisibility(View.GONE);
			GetOrderReceiver();
		} else if (status.equals(OrderStatus.ORDER_OVERDUE)) {// 已过期
			msure.setText("订单已过期");
			msure.setBackgroundColor(0xffdcdcdc);
			findViewById(R.id.telphoneLL).setVisibility(View.GONE);
			findViewById(R.id.courierMessageLL).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelOrder).setVisibility(View.GONE);
			GetOrderReceiver();
		} else if (status.equals(OrderStatus.ORDER_BEEN_CANCELED)) {// 已取消
			msure.setText("订单已取消");
			msure.setBackgroundColor(0xffdcdcdc);
			findViewById(R.id.telphoneLL).setVisibility(View.GONE);
			findViewById(R.id.courierMessageLL).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelOrder).setVisibility(View.GONE);
			GetOrderReceiver();
		}
	}

	@Override
	public void onClick(View v) {

		// Back sends the refresh broadcast before finishing, so listeners reload the order list.
		switch (v.getId()) {
		case R.id.back:
			sendOrderRefreshBroadCast();
			finish();
			break;

		case R.id.sure:
			// Picks the action from the visible label rather than from status, so the two must
			// stay in step through refreshOrderStatus.
			String btString = msure.getText().toString();
			if (btString.equals("重新发布")) {
				rePublic();
			} else if (btString.equals("选择快递员")) {
				Intent intent = new Intent(this, ChooseCourierListActivity.class);
				intent.putExtra("orderId", orderId);
				this.startActivityForResult(intent, REQUSETCODE_CHOOSE_COURIER);
			} else if (btString.equals("马上付款")) {
				Intent intent = new Intent(this, PayActivity.class);
				intent.putExtra("orderId", orderId);
				intent.putExtra("price", price);
				this.startActivityForResult(intent, REQUSETCODE_PAY);
			}
			break;
		case R.id.cancelOrder://取消订单
			showCancelOrderDialod();
			break;
		case R.id.courierMessage://订单接收表信息
			// Opens the receiver screen only after a fetch has produced at least one staff entry.
			if (orderReceiverListData != null && orderReceiverListData.getStaffs().size() > 0) {
				Intent intent = new Intent(this, OrderReceiverActivity.class);
				intent.putExtra("orderReceiverListData", orderReceiverListData);
				startActivity(intent);
			}
			break;
		case R.id.telphone:
			// An empty account skips the call; ACTION_CALL dials at once instead of showing the
			// dialer.
			if (!TextUtils.isEmpty(account)) {
				Intent intent = new Intent();
				intent.setData(Uri.parse("tel:" + account));
				intent.setAction(Intent.ACTION_CALL);
				startActivity(intent);
			}
			break;
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A non-OK result from either child screen leaves status unchanged.
		switch (requestCode) {
		case REQUSETCODE_CHOOSE_COURIER:
			if (resultCode == RESULT_OK) {
				// Choosing a courier moves the order to WAIT_FOR_PAY, which refreshes the views
				// and fetches receivers. It then takes the returned account if present and opens
				// the pay screen at once, exactly as tapping pay would.
				status = OrderStatus.WAIT_FOR_PAY;
				refreshOrderStatus();
				if (data != null) {
					account = data.getExtras().getString("account", "");
				}

				Intent intent = new Intent(this, PayActivity.class);
				intent.putExtra("orderId", orderId);
				intent.putExtra("price", price);
				this.startActivityForResult(intent, REQUSETCODE_PAY);
			}
			break;
		case REQUSETCODE_PAY:
			if (resultCode == RESULT_OK) {
				// A successful payment moves the order to ORDER_PAIED, which hides cancel and
				// refetches receivers.
				status = OrderStatus.ORDER_PAIED;
				refreshOrderStatus();
			}
			break;
		
		}
	}
	
	private void showPasswordDialod() {
		mDialog = new AlertDialog.Builder(OrderDetailSongActivity.this).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		// The AlertDialog's window is populated only after show(), so the custom content view is
		// set after this call.
		mDialog.show();
		View view = getLayoutInflater().inflate(R.layout.dialog_custom_layout5, null);
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_center_enter_exit);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the password EditText raise the soft keyboard inside
		// an AlertDialog window.
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		TextView mSure = (TextView) view.findViewById(R.id.sure);
		TextView mCancel = (TextView) view.findViewById(R.id.cancel);
		final EditText mpayPassword = (EditText) view.findViewById(R.id.payPassword);

		mSure.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty password keeps the dialog open with a toast. Otherwise the dialog
				// closes and surePay reads the stored field.
				payPassword = mpayPassword.getText().toString();
				if (!TextUtils.isEmpty(payPassword)) {
					mDialog.dismiss();
					surePay();
				} else {
					showShortToast("支付密码不能为空！");
				}
			}
		});

		mCancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}

	/**
	 * Posts the account id, token and order id with a 30 second timeout. A network failure only
	 * hides the progress dialog. Success with state 0 shows a toast but leaves status and views
	 * unchanged.
	 */
	private void rePublic() {// 重新发布
		showProgressDialog("正在发布，请稍后...");
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(30000);
		RequestParams params = new RequestParams();
		params.put("accountId", loginEntry.getId());
		params.put("accessToken", loginEntry.getAccess_token());
		params.put("orderId", orderId);

		httpClient.post(BuildConfig.SERVER + "/Arrive/orderController/rePublishOrder", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
				hideProgressDialog();
				String result = null;
				try {
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The raw response is printed before parsing.
				System.out.println("重新发布订单返回数据=" + result);
				JSONObject respJson;
				try {
					respJson = new JSONObject(result);
					// State 0 means success, 501 gets the logged-in-elsewhere message, and any
					// other state shows a failure toast with its code appended. A body that is not
					// JSON is only printed.
					if (respJson.getInt("state") == 0) {
						try {
							showShortToast("订单已重新发布！");
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (respJson.getInt("state") == 501) {
						Toast.makeText(OrderDetailSongActivity.this, "发布失败，账号已在别处登陆，请重新登陆！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(OrderDetailSongActivity.this, "请求失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same request pattern as rePublic, plus the password. Unlike rePublic, a network failure also
	 * shows a toast.
	 */
	private void surePay() {
		showProgressDialog("正在确认，请稍后...");
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(30000);
		RequestParams params = new RequestParams();
		params.put("accountId", loginEntry.getId());
		params.put("accessToken", loginEntry.getAccess_token());
		params.put("orderId", orderId);
		params.put("payPassword", payPassword);

		httpClient.post(BuildConfig.SERVER + "/Arrive/payController/enSurePay", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				hideProgressDialog();
				showShortToast("请求失败！");
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
				hideProgressDialog();
				String result = null;
				try {
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				System.out.println("确认支付返回数据=" + result);
				JSONObject respJson;
				try {
					respJson = new JSONObject(result);
					if (respJson.getInt("state") == 0) {
						try {
							showShortToast("确认支付成功！");
							// A confirmed payment jumps straight to ORDER_ACCOMPLISHED; the
							// refresh greys the button and fetches receivers again.
							status = OrderStatus.ORDER_ACCOMPLISHED;
							refreshOrderStatus();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (respJson.getInt("state") == 501) {
						Toast.makeText(OrderDetailSongActivity.this, "发布失败，账号已在别处登陆，请重新登陆！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(OrderDetailSongActivity.this, "请求失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * GETs the receiver table with orderId and token in the query string and a 15 second timeout.
	 * Several calls can be in flight after repeated refreshes, and each response that parses
	 * replaces orderReceiverListData, so the last one to arrive wins.
	 */
	private void GetOrderReceiver() {
		// 获取订单接收人信息表

		String baseUrl = BuildConfig.SERVER + "/Arrive/orderController/getOrderReceiver?orderId=" + orderId + "&accessToken=" + loginEntry.getAccess_token();

		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(15000);
		httpClient.get(baseUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] responseBody) {
				String result = null;
				try {
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject respJson = new JSONObject(result);
					if (respJson.getInt("state") == 0) {
						// Gson maps the "response_data_key" object into OrderReceiverEntry. Only
						// the first staff member's driver name and head image are displayed.
						JSONObject receiverJson = respJson.optJSONObject("response_data_key");

						Gson gson = new Gson();
						if (receiverJson != null) {
							 orderReceiverListData = gson.fromJson(receiverJson.toString(), new TypeToken<OrderReceiverEntry>() {
							 }.getType());
							 if (orderReceiverListData != null) {
								 if (orderReceiverListData.getStaffs().size() > 0) {
									 mdriverName.setText(orderReceiverListData.getStaffs().get(0).getDriver().getDriverName());
									 imageloadhelper.displayImage2(orderReceiverListData.getStaffs().get(0).getDriver().getHeadImg(), mdriverHeadImage);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Uses the same dialog setup as the password dialog but with a confirmation layout. Confirming
	 * dismisses it and then calls cancelOrder.
	 */
	private void showCancelOrderDialod() {
		mDialog = new AlertDialog.Builder(OrderDetailSongActivity.this).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		mDialog.show();
		View view = getLayoutInflater().inflate(R.layout.dialog_sure_tip, null);
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_center_enter_exit);
		TextView mSure = (TextView) view.findViewById(R.id.sure);
		TextView mCancel = (TextView) view.findViewById(R.id.cancel);
		TextView mMessage = (TextView) view.findViewById(R.id.message);
		mMessage.setText("确定要取消订单吗？");

		mSure.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				cancelOrder();
			}
		});

		mCancel.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}
	/**
	 * Posts the account id, token and order id with a 15 second timeout. On state 0 it shows a
	 * toast and closes the screen directly, without sending the refresh broadcast that back
	 * navigation sends.
	 */
	private void cancelOrder() {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(15000);
		RequestParams params = new RequestParams();
		params.put("accountId", loginEntry.getId());
		params.put("accessToken", loginEntry.getAccess_token());
		params.put("orderId", orderId);
		httpClient.post(BuildConfig.SERVER + "/Arrive/orderController/cancelOrder", params, new AsyncHttpResponseHandler() {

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
				System.out.println("取消订单返回数据=" + result);
				JSONObject respJson;
				try {
					respJson = new JSONObject(result);
					if (respJson.getInt("state") == 0) {
						try {
							showShortToast("取消订单成功！");
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (respJson.getInt("state") == 501) {
						Toast.makeText(OrderDetailSongActivity.this, "账号已在别处登陆，请重新登陆！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(OrderDetailSongActivity.this, "请求失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key sends the refresh broadcast and finishes, and the event still passes on to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendOrderRefreshBroadCast();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process with
	 * that action get it.
	 */
	private void sendOrderRefreshBroadCast() {
		Intent intent = new Intent();
		intent.setAction("Broadcast_OrderRefresh_callBack");
		intent.putExtra("message", "refresh");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("Broadcast_OrderStatus_callBack");
		// 注册广播
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * Takes the new status from the "Status" extra (capital S) and reapplies it through
	 * refreshOrderStatus, which may also start another receiver fetch.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("Broadcast_OrderStatus_callBack")) {
				status = intent.getExtras().getString("Status");
				refreshOrderStatus();

			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so the receiver stops holding this activity once
		// it is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}
	/**
	 * Maps the tapped cell's position to the same index in pickUpImageUrl and opens that URL in
	 * the large-image screen.
	 */
	private class mPickUpOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			Intent intent = new Intent(OrderDetailSongActivity.this, BigImageShowActivity.class);
			intent.putExtra("imageUrl", pickUpImageUrl[position]);
			startActivity(intent);
		}
	}

	/**
	 * Same as the pickup listener, but reads FinishImageUrl, which only exists when the finish
	 * section was shown.
	 */
	private class mFinishOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			Intent intent = new Intent(OrderDetailSongActivity.this, BigImageShowActivity.class);
			intent.putExtra("imageUrl", FinishImageUrl[position]);
			startActivity(intent);
		}
	}
}
