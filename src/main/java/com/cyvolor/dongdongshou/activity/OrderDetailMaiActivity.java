/*
 * Shows one order's details to the person who placed it, using the fields passed in the launching
 * intent, and lets them act on the order according to its status. refreshOrderStatus turns the
 * status string into a label for the main button and shows or hides the panels. onClick then
 * branches on that same label text, so the two must stay in step. The status changes in four
 * places: activity results, the local "Broadcast_OrderStatus_callBack" broadcast, a successful
 * payment confirmation and the initial extras; each one sets status and then calls
 * refreshOrderStatus. A voice note is downloaded by a background thread that polls
 * FileDownloadThread workers and posts to mHandler, which plays the file through the shared
 * mPlayer. The volatile isfinished flag, set in onDestroy, ends that polling.
 */
package com.cyvolor.dongdongshou.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.adapter.ImageGridViewAdapter;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.base.MethodCommon;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.entry.OrderReceiverEntry;
import com.cyvolor.dongdongshou.entry.OrderStatus;
import com.cyvolor.dongdongshou.util.FileDownloadThread;
import com.cyvolor.dongdongshou.util.ImageLoadHelper;
import com.cyvolor.dongdongshou.view.NoScrollGridView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 描述：订单详情
 *
 */
public class OrderDetailMaiActivity extends BaseActivity implements OnClickListener{

	/**
	 * Request codes that onActivityResult uses to tell results apart. A successful courier choice
	 * opens payment straight away under REQUSETCODE_PAY.
	 */
	public static final int REQUSETCODE_CHOOSE_COURIER = 0;
	public static final int REQUSETCODE_PAY = 1;
	private TextView msure;
	private String startAddress;
	private String endAddress;
	private TextView mstartAddress;
	private TextView mendAddress;
	/**
	 * JSON text from the "remark" extra. It carries the remark plus start and end coordinates,
	 * which initView parses into the fields below.
	 */
	private String remarkJson;
	private TextView morderId;
	private TextView mtime;
	private TextView mprice;
	private TextView mremark;
	private String orderId;
	private String status;
	private String time;
	private String price;
	private String remark;
	private String account;
	private AlertDialog mDialog;
	private String payPassword;
	private ImageView maudioIcon;
	private String fileUrl;
	private ProgressBar mprogressbar;
	private String localFilePath;
	private LinearLayout maudioLL;
	private String pickUpImgs;
	/**
	 * Built by splitting pickUpImgs on commas. The grid's click listener indexes it by position,
	 * so its order must match the adapter's.
	 */
	private String[] pickUpImageUrl;
	/**
	 * Stays 0.0 if the remark JSON fails to parse. org.json's optDouble gives NaN for a key that
	 * is missing.
	 */
	private double start_la;
	private double start_lo;
	private double end_la;
	private double end_lo;
	private String[] FinishImageUrl;
	private String orderFinishImgs;
	private TextView mdriverName;
	private ImageView mdriverHeadImage;
	private ImageLoadHelper imageloadhelper;
	private String tip;
	LoginEntry loginEntry = LoginEntry.Instance();
	
	/**
	 * External-storage folder that holds downloaded voice files. initView creates it before any
	 * download can write there.
	 */
	private String ROOT  = Environment.getExternalStorageDirectory().getPath()+"/dongdongshou/downloadRecord/";
	/**
	 * Volatile because onDestroy writes it on the UI thread while the downloadTask thread reads it
	 * in its polling loop.
	 */
	private volatile boolean isfinished = false;
	/**
	 * The one player shared by the completion listener and mHandler. It is null after onDestroy,
	 * and mHandler checks for that before playing.
	 */
	private MediaPlayer mPlayer = null;
	/**
	 * Starts empty and is replaced by GetOrderReceiver. The courier-info click reads it.
	 */
	private OrderReceiverEntry orderReceiverListData = new OrderReceiverEntry();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_order_detail_mai);
		initView();
		// Paired with unregisterReceiver in onDestroy.
		registerBoradcastReceiver();
	}
	private void initView() {
		imageloadhelper = ImageLoadHelper.Instance(this);
		
		Intent intent =getIntent();
		// Assumes the extras exist and that "status" is present, because refreshOrderStatus calls
		// status.equals and would throw on null.
		status=intent.getExtras().getString("status");
		orderId = intent.getExtras().getString("orderId");
		time = intent.getExtras().getString("time");
		price = intent.getExtras().getString("price");
		remarkJson = intent.getExtras().getString("remark");
		startAddress = intent.getExtras().getString("startAddress");
		endAddress = intent.getExtras().getString("endAddress");
		fileUrl = intent.getExtras().getString("fileUrl");
		account = intent.getExtras().getString("account","");
		pickUpImgs=intent.getExtras().getString("pickUpImgs");
		orderFinishImgs = intent.getExtras().getString("orderFinishImgs","");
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
		mstartAddress = (TextView) findViewById(R.id.startAddress);
		mendAddress = (TextView) findViewById(R.id.endAddress);
		maudioIcon = (ImageView)findViewById(R.id.audio_icon);
		mprogressbar = (ProgressBar)findViewById(R.id.progressBar);
		maudioLL =(LinearLayout) findViewById(R.id.audioLL);
		maudioLL.setOnClickListener(this);
		mremark = (TextView) findViewById(R.id.remark);
		mdriverName = (TextView) findViewById(R.id.driverName);
		mdriverHeadImage = (ImageView) findViewById(R.id.driverHeadImage);
		
		// If parsing fails, remark stays null and the label reads "备注：null"; the coordinates stay
		// 0.0.
		try {
			JSONObject respJson = new JSONObject(remarkJson);
			remark =respJson.optString("remark");
			start_la =respJson.optDouble("start_la");
			start_lo =respJson.optDouble("start_lo");
			end_la =respJson.optDouble("end_la");
			end_lo =respJson.optDouble("end_lo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(TextUtils.isEmpty(fileUrl)){
			maudioLL.setVisibility(View.GONE);
		}
		
		mremark.setText("备注："+remark);
		morderId.setText("订单编号："+orderId);
		mtime.setText(time);
		// The tip is shown only when it is non-empty and not exactly "0". For example, price "20"
		// with tip "5" gives "20元(含5小费)".
		if(!TextUtils.isEmpty(tip)&&!tip.equals("0")){
			mprice.setText(price+"元"+"(含"+tip+"小费)");
		}else{
			mprice.setText(price+"元");
		}
		mstartAddress.setText(startAddress);
		mendAddress.setText(endAddress);
		
		// Runs after every view lookup, because it changes visibilities and the button label.
		refreshOrderStatus();
		
		mkdir(ROOT);
		mPlayer = new MediaPlayer();
		//播放完成后
		mPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.stop();
				mp.reset();
				maudioIcon.setImageResource(R.drawable.z_noicestop);
			}
		});
		
		if (!TextUtils.isEmpty(pickUpImgs)) {
			findViewById(R.id.pickupLL).setVisibility(View.VISIBLE);
			NoScrollGridView mNoScrollGridView = (NoScrollGridView) findViewById(R.id.pickup_gridview);
			mNoScrollGridView.setFocusable(false);
			mNoScrollGridView.setOnItemClickListener(new mPickUpOnItemClickListener());
			// For example, "a.jpg,b.jpg" gives two cells. The grid is built only when the string
			// is non-empty.
			pickUpImageUrl = pickUpImgs.split(",");
			ImageGridViewAdapter mImageGridViewAdapter = new ImageGridViewAdapter(
					this, pickUpImageUrl);
			mNoScrollGridView.setAdapter(mImageGridViewAdapter);
		}else{
			findViewById(R.id.pickupLL).setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(orderFinishImgs)) {
			findViewById(R.id.finishLL).setVisibility(View.VISIBLE);
			NoScrollGridView mNoScrollGridView = (NoScrollGridView) findViewById(R.id.finish_gridview);
			mNoScrollGridView.setFocusable(false);
			mNoScrollGridView.setOnItemClickListener(new mFinishOnItemClickListener());
			FinishImageUrl = orderFinishImgs.split(",");
			ImageGridViewAdapter mImageGridViewAdapter = new ImageGridViewAdapter(
					this, FinishImageUrl);
			mNoScrollGridView.setAdapter(mImageGridViewAdapter);
		}else{
			findViewById(R.id.finishLL).setVisibility(View.GONE);
		}
		
	}
	/**
	 * Maps the status to a button label and decides which of the phone, courier-info and cancel
	 * views are visible. For every status from waiting-for-payment onward, it also fetches the
	 * assigned courier. A status that matches no branch leaves the screen as it was. onClick
	 * compares against these exact labels.
	 */
	private void refreshOrderStatus() {
		if(status.equals(OrderStatus.ORDER_REQUESTED)){
			msure.setText("重新发布");
			findViewById(R.id.telphoneLL).setVisibility(View.GONE);
			findViewById(R.id.courierMessageLL).setVisibility(View.GONE);
			findViewById(R.id.cancelOrder).setVisibility(View.VISIBLE);
		}else if(status.equals(OrderStatus.WAIT_FOR_CHOICE)){
			msure.setText("选择快递员");
			findViewById(R.id.telphoneLL).setVisibility(View.VISIBLE);
			findViewById(R.id.courierMessageLL).setVisibility(View.GONE);
			findViewById(R.id.cancelOrder).setVisibility(View.VISIBLE);
		}else if(status.equals(OrderStatus.WAIT_FOR_PAY)){
			msure.setText("马上付款");
			findViewById(R.id.telphoneLL).setVisibility(View.VISIBLE);
			findViewById(R.id.courierMessageLL).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelOrder).setVisibility(View.VISIBLE);
			GetOrderReceiver();
		}else if(status.equals(OrderStatus.ORDER_PAIED)){
			
			msure.setText("提货中");
			findViewById(R.id.telphoneLL).setVisibility(View.VISIBLE);
			findViewById(R.id.courierMessageLL).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelOrder).setVisibility(View.GONE);
			GetOrderReceiver();
			
		}else if(status.equals(OrderStatus.ORDER_PICK_UP)){
			
			msure.setText("已提货");
			findViewById(R.id.telphoneLL).setVisibility(View.VISIBLE);
			findViewById(R.id.courierMessageLL).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelOrder).setVisibility(View.GONE);
			GetOrderReceiver();
			
		}else if(status.equals(OrderStatus.ORDER_ACCOMPLISHED)){
			msure.setText("订单已完成");
			// A grey background marks the final states: accomplished, overdue and cancelled.
			msure.setBackgroundColor(0xFFDCDCDC);
			findViewById(R.id.telphoneLL).setVisibility(View.GONE);
			findViewById(R.id.courierMessageLL).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelOrder).setVisibility(View.GONE);
			GetOrderReceiver();
		}else if(status.equals(OrderStatus.ORDER_OVERDUE)){
			msure.setText("订单已过期");
			msure.setBackgroundColor(0xFFDCDCDC);
			findViewById(R.id.telphoneLL).setVisibility(View.GONE);
			findViewById(R.id.courierMessageLL).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelOrder).setVisibility(View.GONE);
			GetOrderReceiver();
		}else if(status.equals(OrderStatus.ORDER_BEEN_CANCELED)){
			msure.setText("订单已取消");
			msure.setBackgroundColor(0xFFDCDCDC);
			findViewById(R.id.telphoneLL).setVisibility(View.GONE);
			findViewById(R.id.courierMessageLL).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelOrder).setVisibility(View.GONE);
			GetOrderReceiver();
		}
	}
	/**
	 * 创建本地文件夹
	 * @param string
	 */
	public static void mkdir(String string) {
		File dir = new File(string);
		if (!dir.exists()) {// 判断文件目录是否存在
			dir.mkdirs();
		}
	}
	/**
	 * Appending "" to a double never yields an empty string, so the check always passes. The
	 * distance is rounded to one decimal: 2500.0 m gives "2.5km", and anything up to 1000 m gives
	 * "小于1km". Note that the parameters come longitude first, while LatLng takes latitude first.
	 */
	public String getDistance(double myLongitude, double myLatitude,double longitude, double latitude) {
		String result = null;
		if (!TextUtils.isEmpty(longitude + "")
				&& !TextUtils.isEmpty(myLongitude + "")) {
			LatLng p1 = new LatLng(myLatitude, myLongitude);
			LatLng p2 = new LatLng(latitude, longitude);
			double distance = MethodCommon.round(DistanceUtil.getDistance(p1, p2), 1);
			
			if(distance>1000){
				result = (distance/1000)+"km";
			}else{
				result = "小于1km";
			}
		}
		return result;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Finishes and then sends the refresh broadcast, the same pair onKeyDown uses for the
			// hardware back key.
			finish();
			sendOrderRefreshBroadCast();
			break;
			case R.id.sure:
				// Branches on the label that refreshOrderStatus set. Labels for later statuses
				// fall through and do nothing.
				String btString= msure.getText().toString();
				if(btString.equals("重新发布")){
					rePublic();
				}else if(btString.equals("选择快递员")){
					Intent intent = new Intent(this,ChooseCourierListActivity.class);
					intent.putExtra("orderId", orderId);
					startActivityForResult(intent, REQUSETCODE_CHOOSE_COURIER);
				}else if(btString.equals("马上付款")){
					Intent intent = new Intent(this,PayActivity.class);
					intent.putExtra("orderId", orderId);
					intent.putExtra("price", price);
					startActivityForResult(intent, REQUSETCODE_PAY);
				}
				break;
			case R.id.cancelOrder:
				showCancelOrderDialod();
				break;
				case R.id.courierMessage:
					// Opens the courier page only after GetOrderReceiver has filled the staff
					// list.
					if(orderReceiverListData!=null&&orderReceiverListData.getStaffs().size()>0){
					Intent intent = new Intent(this,OrderReceiverActivity.class);
					intent.putExtra("orderReceiverListData", orderReceiverListData);
					startActivity(intent);
					}
					break;
			case R.id.audioLL:
				playAudio() ;
				break;
			// The account string is dialled as a phone number. ACTION_CALL places the call
			// directly, which needs the CALL_PHONE permission.
			case R.id.telphone:
				if(!TextUtils.isEmpty(account)){
					Intent intent =new Intent();  
        			intent.setData(Uri.parse("tel:"+account));  
        			intent.setAction(Intent.ACTION_CALL);  
        			startActivity(intent);
				}
				break;
		default:
			break;
		}
	}

	/**
	 * Starts a fresh five-thread download on every tap and swaps the icon for the progress bar
	 * until mHandler swaps them back. The file name is the last path segment, so ".../v/abc.amr"
	 * is saved as ROOT + "abc.amr".
	 */
	private void playAudio() {
		if(TextUtils.isEmpty(fileUrl)){
			showShortToast("没有语音！");
		}else{
		mprogressbar.setVisibility(View.VISIBLE);
		maudioIcon.setVisibility(View.GONE);
			String downloadUrl = fileUrl;//下载路径
			String filename= fileUrl.substring(fileUrl.lastIndexOf("/") + 1,fileUrl.length());//截取文件名
			int threadNum=5;
			localFilePath =ROOT + filename; //文件保存路径，要带上文件名 下载过之后的存在本地的路径
			downloadTask task = new downloadTask(downloadUrl,threadNum,localFilePath);
			task.start();
		}
		
	}
	
	/**
	 * Splits one file into threadNum blocks handled by FileDownloadThread workers. It then polls
	 * them until all are done or the activity is destroyed.
	 */
	class downloadTask extends Thread{

		private String downloadUrl;
		private  int threadNum;
		private  String filePath;
		private  int blockSize;
		
		public downloadTask(String downloadUrl,int threadNum,String fileptah) {
			this.downloadUrl = downloadUrl;
			this.threadNum = threadNum;
			this.filePath = fileptah;
		}
		
		@Override
		public void run() {
			FileDownloadThread[] threads = new FileDownloadThread[threadNum];
			try {
				URL url = new URL(downloadUrl);
				URLConnection conn = url.openConnection();
				// getContentLength returns -1 when the size is unknown. Only a positive size
				// starts the workers; otherwise nothing plays and the progress bar stays visible.
				int fileSize = conn.getContentLength();//根据响应获取文件大小
				
				if (fileSize > 0) {//判断文件是否可以被正确读取
					 //计算每条线程下载的数据长度
					blockSize = (fileSize % threadNum) == 0 ? fileSize/ threadNum : fileSize / threadNum + 1;
					File file = new File(filePath);
					for(int i = 0;i < threads.length;i ++){
						//启动线程，分别下载每个线程需要下载的部分
						threads[i] =  new FileDownloadThread(url, file, blockSize, (i+1));
						threads[i].setName("Thread:"+i);
						threads[i].start();
					}
					
					isfinished =false;
					boolean allCompleted = false;//定义标志，判断是否全部完成
					// The loop runs until every worker reports completion or onDestroy sets
					// isfinished.
					while(!isfinished && !allCompleted){
						allCompleted = true;
						int downloadedAllSize = 0;//当前所有线程下载总量
							for(int i=0;i<threads.length;i++){
							downloadedAllSize += threads[i].getDownloadLength();
							//判断所有线程是否完成
							if(!threads[i].isCompleted()){
								allCompleted = false;
							}
						}
						// Plays only when the byte total equals the content length. If all workers
						// finish but the totals differ, the loop still ends, no message is sent
						// and the progress bar stays up.
						if(allCompleted && downloadedAllSize == fileSize){//下载完成，通过Handler更新状态
							Message message= Message.obtain();
							message.obj="1";
							mHandler.sendMessage(message);
						}
						// Polls every 500 ms. The sleep also runs once after the message is sent,
						// before the loop condition ends the loop.
						Thread.sleep(500);
					}
				}else{
					System.out.println("读取文件失败");
				}
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views. The mPlayer null check skips playback once onDestroy has released the player.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String type=(String)(msg.obj);
			if (type.equals("1") && mPlayer != null) {
				mprogressbar.setVisibility(View.GONE);
				maudioIcon.setImageResource(R.drawable.z_noicestart);
				maudioIcon.setVisibility(View.VISIBLE);
				try {
					System.out.println("localFilePath="+localFilePath);
					// reset comes first because setDataSource is only valid from the idle state,
					// and a previous play may have left the player elsewhere. prepare is
					// synchronous and blocks the UI thread while the local file loads.
					mPlayer.reset();
					mPlayer.setDataSource(localFilePath);//下载音频路径
					mPlayer.prepare();
					mPlayer.start();//开始播放
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	@Override
	public void onDestroy(){
		// Releases the player, stops any polling download and unregisters the status receiver
		// registered in onCreate.
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		isfinished =true;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUSETCODE_CHOOSE_COURIER:
			if (resultCode == Activity.RESULT_OK) {
				// Choosing a courier moves the order to waiting-for-payment, takes the courier's
				// account for the phone button, then chains straight into PayActivity.
				status = OrderStatus.WAIT_FOR_PAY;
				refreshOrderStatus();
				if(data!=null){
				account =data.getExtras().getString("account","");
				}
				Intent intent = new Intent(this,PayActivity.class);
				intent.putExtra("orderId", orderId);
				intent.putExtra("price", price);
				startActivityForResult(intent, REQUSETCODE_PAY);
			}
			break;
		case REQUSETCODE_PAY:
			if (resultCode == Activity.RESULT_OK) {
				// A payment result with RESULT_OK marks the order paid locally. The server is not
				// asked again.
				status = OrderStatus.ORDER_PAIED;
				refreshOrderStatus();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens the full-size picture for the tapped cell, using the URL at the same index as the grid
	 * position.
	 */
	private class mPickUpOnItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(OrderDetailMaiActivity.this,
					BigImageShowActivity.class);
			intent.putExtra("imageUrl", pickUpImageUrl[position]);
			OrderDetailMaiActivity.this.startActivity(intent);
		}

	}
	private class mFinishOnItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(OrderDetailMaiActivity.this,
					BigImageShowActivity.class);
			intent.putExtra("imageUrl", FinishImageUrl[position]);
			OrderDetailMaiActivity.this.startActivity(intent);
		}

	}
	/**
	 * The content view is set after show() because the dialog's window only gets its decor once
	 * shown. Clearing FLAG_ALT_FOCUSABLE_IM lets the password field bring up the soft keyboard.
	 */
	private void showPasswordDialod() {
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.setCanceledOnTouchOutside(false);// 点击屏幕不消失
		mDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		mDialog.show();
		View view = getLayoutInflater().inflate(R.layout.dialog_custom_layout5,null);
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_center_enter_exit);
		mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);// 让输入框可以弹出软键盘
		TextView mSure = (TextView) view.findViewById(R.id.sure);
		TextView mCancel = (TextView) view.findViewById(R.id.cancel);
		final EditText  mpayPassword = (EditText) view.findViewById(R.id.payPassword);
	
		mSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored in a field because surePay reads payPassword rather than taking it as a
				// parameter. An empty entry keeps the dialog open.
				payPassword =mpayPassword.getText().toString();
				if(!TextUtils.isEmpty(payPassword)){
				mDialog.dismiss();
				surePay();
				}else{
					showShortToast("支付密码不能为空！");
				}

			}
		});
		mCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}
	
	/**
	 * Asks the server to publish the order again, sending credentials from LoginEntry with a 30 s
	 * timeout. Only toasts report the outcome: state 0 is success, 501 means the account is logged
	 * in elsewhere, and any other state is shown with its code. The local status is not changed.
	 */
	private void rePublic() {
		showProgressDialog("正在发布，请稍后...");
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(30000);
		RequestParams params = new RequestParams();
		params.put("accountId", loginEntry.getId());
		params.put("accessToken", loginEntry.getAccess_token());
		params.put("orderId", orderId);
		httpClient.post(BuildConfig.SERVER + "/Arrive/orderController/rePublishOrder", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						hideProgressDialog();
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						hideProgressDialog();
						String result = null;
						try {
							result = new String(arg2, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						System.out.println("重新发布订单返回数据="+result);
						try {
							JSONObject respJson = new JSONObject(result);
							if (respJson.getInt("state") == 0) {

								try {
									showShortToast("订单已重新发布！");

								} catch (Exception e) {
									e.printStackTrace();
								}
							}else if (respJson.getInt("state") == 501) {
								Toast.makeText(OrderDetailMaiActivity.this,
										"发布失败，账号已在别处登陆，请重新登陆！"
												+ respJson.getInt("state"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(OrderDetailMaiActivity.this,
										"请求失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}
	
	/**
	 * Sends the password stored by the dialog. When the server returns state 0, the order is
	 * marked accomplished and the screen refreshes, so the button turns grey.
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
		httpClient.post(BuildConfig.SERVER + "/Arrive/payController/enSurePay", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						hideProgressDialog();
						showShortToast("请求失败！");
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						hideProgressDialog();
						String result = null;
						try {
							result = new String(arg2, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						System.out.println("确认支付返回数据="+result);
						try {
							JSONObject respJson = new JSONObject(result);
							if (respJson.getInt("state") == 0) {

								try {
									showShortToast("确认支付成功！");
									   status = OrderStatus.ORDER_ACCOMPLISHED;
		                               refreshOrderStatus();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else if (respJson.getInt("state") == 501) {
								Toast.makeText(OrderDetailMaiActivity.this,
										"发布失败，账号已在别处登陆，请重新登陆！"
												+ respJson.getInt("state"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(OrderDetailMaiActivity.this,
										"请求失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}
	
	private void GetOrderReceiver() {
		// The order id and token go in the query string of a GET, unlike the POST calls, which
		// send them as form parameters.
		String baseUrl =BuildConfig.SERVER + "/Arrive/orderController/getOrderReceiver"+"?orderId="+orderId+"&accessToken="+loginEntry.getAccess_token();
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(15000);
		httpClient.get(baseUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String result = null;
				try {
					result = new String(arg2, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject respJson = new JSONObject(result);
					// On state 0 the "response_data_key" object is mapped by Gson into
					// OrderReceiverEntry. The first staff member's driver name and head image fill
					// the courier row; with no staff, the row stays unchanged.
					if (respJson.getInt("state") == 0) {
						JSONObject receiverJson = respJson.optJSONObject("response_data_key");
						Gson gson = new Gson();
						if (receiverJson != null) {
							orderReceiverListData = gson
								.fromJson(receiverJson.toString(),new TypeToken<OrderReceiverEntry>() {}.getType());
							if(orderReceiverListData!=null&&orderReceiverListData.getStaffs().size()>0){
								mdriverName.setText(orderReceiverListData.getStaffs().get(0).getDriver().getDriverName());
								imageloadhelper.displayImage2(orderReceiverListData.getStaffs().get(0).getDriver().getHeadImg(), mdriverHeadImage);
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
	 * Confirming closes the dialog before cancelOrder runs, so the request goes out with no dialog
	 * on screen.
	 */
	private void showCancelOrderDialod() {
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.setCanceledOnTouchOutside(false);// 点击屏幕不消失
		mDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		mDialog.show();
		View view = getLayoutInflater().inflate(R.layout.dialog_sure_tip,null);
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_center_enter_exit);
		TextView mSure = (TextView) view.findViewById(R.id.sure);
		TextView mCancel = (TextView) view.findViewById(R.id.cancel);
		TextView mshowTip = (TextView) view.findViewById(R.id.message);
		mshowTip.setText("确定要取消订单吗？");
	
		mSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				cancelOrder();
				}
		});
		mCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}
	
	/**
	 * On state 0 the activity finishes. Unlike the back paths, it does not send the refresh
	 * broadcast. Failure and other states only show a toast.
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
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						hideProgressDialog();
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						hideProgressDialog();
						String result = null;
						try {
							result = new String(arg2, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						System.out.println("取消订单返回数据="+result);
						try {
							JSONObject respJson = new JSONObject(result);
							if (respJson.getInt("state") == 0) {
								try {
									showShortToast("取消订单成功！");
									finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else if (respJson.getInt("state") == 501) {
								Toast.makeText(OrderDetailMaiActivity.this,
										"账号已在别处登陆，请重新登陆！"
												+ respJson.getInt("state"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(OrderDetailMaiActivity.this,
										"请求失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sends the refresh broadcast and finishes, then still passes the key on to the base
		// class.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			sendOrderRefreshBroadCast();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Tells in-process listeners for "Broadcast_OrderRefresh_callBack" to reload their order data.
	 */
	private void  sendOrderRefreshBroadCast(){
		Intent intent = new Intent();
		intent.setAction("Broadcast_OrderRefresh_callBack");
		intent.putExtra("message", "refresh");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	//广播接收
	private BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("Broadcast_OrderStatus_callBack")){
				status = intent.getExtras().getString("Status");
				refreshOrderStatus();
			}
		}
	};
	
	
	/**
	 * Registers through LocalBroadcastManager, so only broadcasts sent inside this app reach the
	 * receiver.
	 */
	public void registerBoradcastReceiver(){  
        IntentFilter myIntentFilter = new IntentFilter();  
         myIntentFilter.addAction("Broadcast_OrderStatus_callBack");
         LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, myIntentFilter);  
    }
}
