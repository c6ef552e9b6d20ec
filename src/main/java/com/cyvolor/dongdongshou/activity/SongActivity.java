/*
 * Collects a delivery order on one screen and shows a running estimate before passing everything
 * on. The start and end addresses come back from AddressStartActivity through onActivityResult,
 * the height count changes with the plus and minus buttons, the declared value is typed into an
 * EditText, and the pickup time and delivery mode are chosen in bottom dialogs. The price shown is
 * always distancePrice + heightPrice + valuePrice. Each input handler recomputes only its own part
 * and then redraws the total. The confirm button checks that both address labels are filled and
 * sends all fields as extras to SongDetailActivity.
 */
package com.cyvolor.dongdongshou.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.util.TimeUtil;

import java.math.BigDecimal;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class SongActivity extends BaseActivity implements OnClickListener {

	/**
	 * Request codes given to startActivityForResult; onActivityResult switches on them to decide
	 * whether the start or the end fields are filled.
	 */
	public static final int REQUSETCODE_START_PLACE = 0;
	public static final int REQUSETCODE_END_PLACE = 1;
	
	private TextView mStartPlace;
	private TextView mEndPlace;
	private ImageView mReduce;
	private ImageView mAdd;
	private TextView mHeightNum;
	private TextView mTime;
	private TextView mSongWay;
	private EditText mValue;
	private TextView mdaodaTime;
	private TextView mprice;

	private WheelView mWday;
	private WheelView mWhour;
	private WheelView mWmin;
	
	/**
	 * Holds whichever dialog was created last (login, time or mode); onClick checks isShowing on
	 * it so repeated taps don't stack a second dialog on top.
	 */
	private AlertDialog mDialog;


	LoginEntry loginEntry = LoginEntry.Instance();
	//1为不限;2为电瓶车;3为驾车
	private int songWay = 1;

	/**
	 * Filled from the address picker's result extras; getTimeAndPrice treats non-empty
	 * startAddressDetail and endAddressDetail as the sign that both ends are chosen.
	 */
	private String startProvince;
	private String startCity;
	private String startAddressDetail;
	private double startLatitude;
	private double startLongitude;
	private String endProvince;
	private String endCity;
	private String endAddressDetail;
	private double endLatitude;
	private double endLongitude;
	
	/**
	 * Wheel labels. refreshHourData matches day index 0 by its text. hourData and minData are
	 * replaced wholesale by refreshHourData and refreshMinData, so a new adapter must be built
	 * after each refresh.
	 */
	private String[] dayData = new String[] { "今天", "明天", "后天" };
	private String[] hourData = new String[] { "00点", "01点", "02点","03点", "04点", "05点","06点", "07点", "08点","09点", "10点", "11点","12点", "13点", "14点", "15点", "16点", "17点", "18点","19点", "20点", "21点", "22点", "23点" };
	private String[] minData = new String[] { "00分", "15分", "30分", "45分" };

	//距离计费
	private double distancePrice = 0;
	//高度计费
	private double heightPrice = 0;
	//价值计费
	private double valuePrice = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; the framework rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_song);
		initView();
	}

	/**
	 * Wires every click target to this activity's onClick and keeps the views that later show
	 * results; a logged-out user gets the login dialog at once.
	 */
	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.timeRL).setOnClickListener(this);
		findViewById(R.id.songWayRL).setOnClickListener(this);
		findViewById(R.id.startPlaceRL).setOnClickListener(this);
		findViewById(R.id.endPlaceRL).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);

		mStartPlace = (TextView) findViewById(R.id.startPlace);
		mEndPlace = (TextView) findViewById(R.id.endPlace);
		mReduce = (ImageView) findViewById(R.id.reduce);
		mReduce.setOnClickListener(this);
		mAdd = (ImageView) findViewById(R.id.add);
		mAdd.setOnClickListener(this);
		mHeightNum = (TextView) findViewById(R.id.heightNum);
		mTime = (TextView) findViewById(R.id.time);
		mSongWay = (TextView) findViewById(R.id.songWay);

		mValue = (EditText) findViewById(R.id.value);
		
		mdaodaTime = (TextView) findViewById(R.id.daodaTime);
		mprice = (TextView) findViewById(R.id.price);

		// The watcher is a field initialised at construction, so it already exists when onCreate
		// reaches here.
		mValue.addTextChangedListener(ValueChanceTextWarcher);

		if (!loginEntry.isLogin()) {
			showLoginDialod();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Confirm: the two address labels are the only required inputs; time, height and value are
		// sent as whatever their views currently show.
		case R.id.sure:
			if (TextUtils.isEmpty(mStartPlace.getText().toString())) {
				showShortToast("发货地址不能为空！");
			}else if (TextUtils.isEmpty(mEndPlace.getText().toString())) {
				showShortToast("收货地址不能为空！");
			}else {
				Intent intent = new Intent(this,SongDetailActivity.class);
				intent.putExtra("startProvince", startProvince);
				intent.putExtra("startCity", startCity);
				intent.putExtra("startAddressDetail", startAddressDetail);
				intent.putExtra("startLatitude",startLatitude);
				intent.putExtra("startLongitude", startLongitude);
				intent.putExtra("endProvince",endProvince);
				intent.putExtra("endCity", endCity);
				// Same sum that the price label displays, so the detail screen receives the
				// estimate the user last saw.
				intent.putExtra("price", distancePrice+heightPrice+valuePrice);
				intent.putExtra("endAddressDetail", endAddressDetail);
				intent.putExtra("endLatitude", endLatitude);
				intent.putExtra("endLongitude", endLongitude);
				intent.putExtra("time", mTime.getText().toString());
				intent.putExtra("HeightNum", mHeightNum.getText().toString());
				intent.putExtra("Value", mValue.getText().toString());
				// Turns the numeric mode into the same label text the mode dialog writes to
				// mSongWay.
				if (songWay == 1) {
					intent.putExtra("songWay", "不限");
				} else if (songWay == 2) {
					intent.putExtra("songWay", "电瓶车");
				} else if (songWay == 3) {
					intent.putExtra("songWay", "驾车");
				}
				startActivity(intent);
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.startPlaceRL:
			// Both address rows open the same picker; only the title extra and the request code
			// tell the two apart.
			Intent intent = new Intent(this,AddressStartActivity.class);
			intent.putExtra("titleName", "发货地址");
			startActivityForResult(intent, REQUSETCODE_START_PLACE);
			break;
		case R.id.endPlaceRL:
			Intent intent1 = new Intent(this,AddressStartActivity.class);
			intent1.putExtra("titleName", "收货地址");
			startActivityForResult(intent1, REQUSETCODE_END_PLACE);
			break;
		case R.id.timeRL:
			// mDialog is null until the first dialog is created, so the first tap always opens
			// one.
			if (mDialog == null || !mDialog.isShowing()) {
				showTimeDialod();
			}
			break;
		case R.id.reduce:
			reduce();
			break;
		case R.id.add:
			add();
			break;
		case R.id.songWayRL:
			if (mDialog == null || !mDialog.isShowing()) {
				showSongWayDialod();
			}
			break;
		}
	}

	/**
	 * Reads the count back from its label, with 100 as the ceiling. At 100 the add icon turns
	 * disabled and the count stays. Otherwise, for example 5 becomes 6, minus is re-enabled and
	 * resetPrice sets heightPrice to 2.
	 */
	private void add() {
		int heightNum = Integer.valueOf(mHeightNum.getText().toString().trim());
		if (heightNum == 100) {
			mAdd.setImageResource(R.drawable.button_add_disable);
		} else {
			mAdd.setImageResource(R.drawable.button_add_enable);
			heightNum += 1;
			mHeightNum.setText(heightNum + "");
			mReduce.setImageResource(R.drawable.button_subtract_enable);
			resetPrice();
		}
	}

	/**
	 * The floor is 1; a tap at 1 does nothing. Reaching 1, for example from 2, switches the minus
	 * icon to its disabled image.
	 */
	private void reduce() {
		int heightNum = Integer.valueOf(mHeightNum.getText().toString().trim());
		if (heightNum != 1) {
			heightNum -= 1;
			mHeightNum.setText(heightNum + "");
			mAdd.setImageResource(R.drawable.button_add_enable);
			resetPrice();
			if (heightNum == 1) {
				mReduce.setImageResource(R.drawable.button_subtract_disable);
			} else {
				mReduce.setImageResource(R.drawable.button_subtract_enable);
			}
		}
	}

	/**
	 * Tapping one of the three options changes songWay at once and highlights only that option's
	 * icon. The screen label mSongWay changes only on Sure, and Cancel restores the mode held
	 * before opening.
	 */
	private void showSongWayDialod() {
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
		mDialog.show();
		final View view = getLayoutInflater().inflate(R.layout.dialog_custom_layout2, null);
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_buttom_in_out);
		
		view.findViewById(R.id.song_way1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (songWay != 1) {
					songWay = 1;
					view.findViewById(R.id.song_way_icon1).setBackgroundResource(R.drawable.icon_unlimited_s);
					view.findViewById(R.id.song_way_icon2).setBackgroundResource(R.drawable.icon_tram);
					view.findViewById(R.id.song_way_icon3).setBackgroundResource(R.drawable.icon_car);
				}
			}
		});
		
		view.findViewById(R.id.song_way2).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (songWay != 2) {
					songWay = 2;
					view.findViewById(R.id.song_way_icon1).setBackgroundResource(R.drawable.icon_unlimited);
					view.findViewById(R.id.song_way_icon2).setBackgroundResource(R.drawable.icon_tram_s);
					view.findViewById(R.id.song_way_icon3).setBackgroundResource(R.drawable.icon_car);
				}
			}
		});
		
		view.findViewById(R.id.song_way3).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (songWay != 3) {
					songWay = 3;	
					view.findViewById(R.id.song_way_icon1).setBackgroundResource(R.drawable.icon_unlimited);
					view.findViewById(R.id.song_way_icon2).setBackgroundResource(R.drawable.icon_tram);
					view.findViewById(R.id.song_way_icon3).setBackgroundResource(R.drawable.icon_car_s);
				}
			}
		});
		
		// Cancel puts back the mode confirmed before the dialog opened.
		final int confirmedWay = songWay;
		TextView mCancel= (TextView) view.findViewById(R.id.cancel);
		mCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				songWay = confirmedWay;
				mDialog.dismiss();
			}
		});

		TextView mSure = (TextView) view.findViewById(R.id.sure);
		mSure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sure only copies the chosen mode to the screen label; songWay already holds it.
				mDialog.dismiss();
				if (songWay == 1) {
					mSongWay.setText("不限");
				} else if (songWay == 2) {
					mSongWay.setText("电瓶车");
				} else if (songWay == 3) {
					mSongWay.setText("驾车");
				}
			}
		});
		
	}
	
	/**
	 * Builds day, hour and minute wheels. Scrolling the day wheel rebuilds the hour and minute
	 * lists, and scrolling the hour wheel rebuilds the minute list. Sure formats the chosen time
	 * into mTime.
	 */
	private void showTimeDialod() {
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
		mDialog.show();
		final View view = getLayoutInflater().inflate(R.layout.dialog_custom_layout, null);
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_buttom_in_out);
		
		// 设置日、时、分滑动选择器
		mWday = (WheelView) view.findViewById(R.id.province);
		mWday.setVisibleItems(5); // Number of items
		mWday.setWheelBackground(R.drawable.wheel_bg);
		mWday.setWheelForeground(R.drawable.wheel_val);
		mWday.setShadowColor(0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
		DayAdapter dayAdapter = new DayAdapter(this, dayData);
		mWday.setViewAdapter(dayAdapter);
		mWday.setCurrentItem(0);
		mWday.addScrollingListener(dayScrollingListener);
		
		mWhour = (WheelView) view.findViewById(R.id.city);
		mWhour.setVisibleItems(5); // Number of items
		mWhour.setWheelBackground(R.drawable.wheel_bg);
		mWhour.setWheelForeground(R.drawable.wheel_val);
		mWhour.setShadowColor(0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
		// The day wheel starts at today, so the hour list is built for today before its adapter.
		// Hour index 0 is then 立即, which makes refreshMinData(0) produce blank minute labels.
		refreshHourData(0);
		HourAdapter hourAdapter = new HourAdapter(this, hourData);
		mWhour.setViewAdapter(hourAdapter);
		mWhour.setCurrentItem(0);
		mWhour.addScrollingListener(hourScrollingListener);

		mWmin = (WheelView) view.findViewById(R.id.area);
		mWmin.setVisibleItems(5); // Number of items
		mWmin.setWheelBackground(R.drawable.wheel_bg);
		mWmin.setWheelForeground(R.drawable.wheel_val);
		mWmin.setShadowColor(0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
		refreshMinData(0);
		MinAdapter minAdapter = new MinAdapter(this, minData);
		mWmin.setViewAdapter(minAdapter);
		mWmin.setCurrentItem(0);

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
				// Reads labels at the current indices. The day word becomes a date string from
				// TimeUtil (today, +1, +2). 立即 sets the text 立即 and ignores the blank minute.
				// Otherwise, for example, 明天, 09点 and 30分 give "<tomorrow's date> 09:30".
				mDialog.dismiss();
				String day = dayData[mWday.getCurrentItem()];
				String hour = hourData[mWhour.getCurrentItem()];
				String min = minData[mWmin.getCurrentItem()].replace("分", "");
				System.out.println("选择日期=" + day + "," + hour + "," + min);
				if (day.equals("今天")) {
					day = TimeUtil.getStringDateShort();
				} else if (day.equals("明天")) {
					day = TimeUtil.getNextDay(TimeUtil.getStringDateShort(), "1");
				} else if (day.equals("后天")) {
					day = TimeUtil.getNextDay(TimeUtil.getStringDateShort(), "2");
				}
				if (hour.equals("立即")) {
					mTime.setText("立即");
				} else {
					hour = hour.replace("点", "");
					mTime.setText(day + " " + hour + ":" + min);
				}
			}
		});
		
	}

	/**
	 * Adapter for strings
	 */
	private class DayAdapter extends AbstractWheelTextAdapter {
		/**
		 * Array captured at construction; later reassigning the activity's hourData or minData
		 * does not reach this adapter, which is why the scroll listeners create fresh adapters.
		 */
		private String listData[] = null;

		/**
		 * Constructor
		 */
		protected DayAdapter(Context context, String[] days) {
			// Each item is inflated from the time item layout, and getItemText fills its city_name
			// text view.
			super(context, R.layout.wheel_layout_time_item, 0);
			setItemTextResource(R.id.city_name);
			listData = days;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return listData.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return listData[index];
		}
	}

	private class HourAdapter extends AbstractWheelTextAdapter {
		/**
		 * Same pattern as DayAdapter, holding the hour labels current when it was built.
		 */
		private String listData[] = null;

		/**
		 * Constructor
		 */
		protected HourAdapter(Context context, String[] hours) {
			super(context, R.layout.wheel_layout_time_item, 0);
			setItemTextResource(R.id.city_name);
			listData = hours;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return listData.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return listData[index];
		}
	}

	private class MinAdapter extends AbstractWheelTextAdapter {

		/**
		 * Same pattern, holding the four minute labels (blank when the hour is 立即).
		 */
		private String listData[] = null;

		/**
		 * Constructor
		 */
		protected MinAdapter(Context context, String[] minutes) {
			super(context, R.layout.wheel_layout_time_item, 0);
			setItemTextResource(R.id.city_name);
			listData = minutes;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return listData.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return listData[index];
		}
	}
	
	/**
	 * When the day wheel stops, the hour list is rebuilt for that day. For example, at 20 o'clock
	 * today gives 立即, 21点, 22点, 23点; an hour index of 10 carried over from another day is clamped
	 * to 3.
	 */
	OnWheelScrollListener dayScrollingListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}

		public void onScrollingFinished(WheelView wheel) {
			refreshHourData(wheel.getCurrentItem());
			HourAdapter hourAdapter = new HourAdapter(SongActivity.this, hourData);
			mWhour.setViewAdapter(hourAdapter);
			// Today's list is shorter, so the hour index is kept within it.
			mWhour.setCurrentItem(Math.min(mWhour.getCurrentItem(), hourData.length - 1));

			// Minutes follow the possibly clamped hour index and go blank if that index now shows
			// 立即.
			refreshMinData(mWhour.getCurrentItem());
			MinAdapter minAdapter = new MinAdapter(SongActivity.this, minData);
			mWmin.setViewAdapter(minAdapter);
		}
	};

	OnWheelScrollListener hourScrollingListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}

		public void onScrollingFinished(WheelView wheel) {
			// Only the minute list depends on the hour, so the day and hour lists are left alone.
			refreshMinData(wheel.getCurrentItem());
			MinAdapter minAdapter = new MinAdapter(SongActivity.this, minData);
			mWmin.setViewAdapter(minAdapter);
		}
	};
	
	/**
	 * For today the list has 24 − h entries, where h is the current hour from TimeUtil. The
	 * current hour itself is replaced by 立即, followed by the later hours zero-padded: h = 20 gives
	 * 立即, 21点, 22点, 23点, and h = 23 gives only 立即. Other days get all 24 hours.
	 */
	protected void refreshHourData(int position) {
		if (dayData[position].equals("今天")) {
			String nowHour = TimeUtil.getHour();
			int newHour = Integer.valueOf(nowHour);
			System.out.println("newHour="+newHour);
			hourData = new String[24-Integer.valueOf(nowHour)];
			for (int i = 0; i < 24-Integer.valueOf(nowHour); i++) {
				if (i == 0) {
					hourData[0] = "立即";
				}else {
					newHour++;
					if (newHour<10) {
						hourData[i] = "0"+newHour+"点";
					}else {
						hourData[i] = newHour+"点";
					}
				}
			}
		}else {
			hourData = new String[] { "00点", "01点", "02点","03点", "04点", "05点","06点", "07点", "08点","09点", "10点", "11点","12点", "13点", "14点", "15点", "16点", "17点", "18点","19点", "20点", "21点", "22点", "23点" };
		}
	}

	protected void refreshMinData(int position) {
		// 立即 has no minute choice; four blank labels keep the wheel at four items, so an earlier
		// minute index stays valid.
		if (hourData[position].equals("立即")) {
			minData = new String[] { "", "", "", "" };
		}else {
			minData = new String[] { "00分", "15分", "30分", "45分" };
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result leaves the previous address untouched. Otherwise province, city, detail
		// and coordinates are stored, the label shows the detail, and the estimate is recomputed,
		// which needs both ends.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUSETCODE_START_PLACE:
			if (data != null) {
				startProvince = data.getExtras().getString("province");
				startCity = data.getExtras().getString("city");
				startAddressDetail = data.getExtras().getString("addressDetail");
				startLatitude = data.getExtras().getDouble("latitude");
				startLongitude = data.getExtras().getDouble("longitude");

				mStartPlace.setText(startAddressDetail);
				// 得到时间和价格
				getTimeAndPrice();
			}
			break;
		case REQUSETCODE_END_PLACE:
			if (data != null) {
				endProvince = data.getExtras().getString("province");
				endCity = data.getExtras().getString("city");
				endAddressDetail = data.getExtras().getString("addressDetail");
				endLatitude = data.getExtras().getDouble("latitude");
				endLongitude = data.getExtras().getDouble("longitude");

				mEndPlace.setText(endAddressDetail);
				// 得到时间和价格
				getTimeAndPrice();
			}
			break;
		}
	}

	/**
	 * Sure closes this screen entirely, while Cancel only dismisses the dialog and keeps the order
	 * form usable.
	 */
	private void showLoginDialod() {
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		mDialog.show();
		View view = getLayoutInflater().inflate(R.layout.dialog_custom_layout4, null);
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_center_enter_exit);

		TextView mSure = (TextView) view.findViewById(R.id.sure);
		TextView mCancel= (TextView) view.findViewById(R.id.cancel);
		mSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 退出
				finish();
				mDialog.dismiss();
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
	 * 距离计费：3km以内（含3km）5元；3到5km（含5km）10元；
	 * 5km以上，10元加超过5km部分每3km（不足按3km）3元。
	 * 预估时间：每5km（不足按5km）30分钟。
	 */
	private void getTimeAndPrice() {
		// Runs only once both addresses are set. For example, 11,200 m gives ceil(6200/3000) = 3
		// extra units, so the price is 10 + 9 = 19, and timeFlag = ceil(11200/5000) = 3 for 1.5
		// hours. 2,000 m gives 5 and 0.5 hours. A distance of −1 leaves everything unchanged.
		if (!TextUtils.isEmpty(startAddressDetail) && !TextUtils.isEmpty(endAddressDetail)) {
			//得到两地的距离
			double distance = getDistance(startLongitude, startLatitude, endLongitude, endLatitude);
			System.out.println("distance="+distance);
			//时间乘数
			double timeFlag = 1;
			if (distance != -1) {
				if (distance <= 3000) {
					distancePrice = 5;
					timeFlag =1;
				}else if (distance <= 5000) {
					distancePrice = 10;
					timeFlag =1;
				}else if (distance > 5000) {
					double extraDistanceUnits = Math.ceil((distance - 5000)/3000); 
					distancePrice = 10 + extraDistanceUnits*3;
					timeFlag =  Math.ceil(distance/5000);
					System.out.println("a="+extraDistanceUnits+",timeFlag="+timeFlag);
				}
				// The time-and-price row becomes visible on the first estimate from any source:
				// distance, height or value.
				findViewById(R.id.timeAndPriceLL).setVisibility(View.VISIBLE);
				//时间
				mdaodaTime.setText((30*timeFlag/60)+"小时");
				mprice.setText((distancePrice + heightPrice + valuePrice)+"元");
			}
		}
	}
	
	/**
	 * Height tiers join up at 20: 12 gives 2 × 7 = 14, 20 gives 2 × 15 = 30, 21 gives 30 + 5 = 35
	 * and 25 gives 55.
	 */
	private void resetPrice() {
		//高度计费：高度1-5，免费；6-20，每多一个单位+2元；21+，以30为底价，每多一个单位+5元
		String HeightNum = mHeightNum.getText().toString();
		if (Integer.valueOf(HeightNum) <= 5) {
			heightPrice = 0;
		}else if (Integer.valueOf(HeightNum) > 5 && Integer.valueOf(HeightNum) <= 20) {
			int extraHeight = Integer.valueOf(HeightNum)-5;
			heightPrice = 0 + (2 * extraHeight);
		}else if (Integer.valueOf(HeightNum) > 20) {
			int extraHeight = Integer.valueOf(HeightNum)-20;
			heightPrice = 30 + (5 * extraHeight);
		}
		findViewById(R.id.timeAndPriceLL).setVisibility(View.VISIBLE);
		mprice.setText((distancePrice + heightPrice + valuePrice)+"元");
	}
	
	/**
	 * LatLng takes latitude first, so the arguments are reordered from this method's
	 * longitude-first parameters. The caller reads the result as metres and treats −1 as no
	 * distance.
	 */
	public double getDistance(double myLongitude, double myLatitude,double longitude, double latitude) {
		double distance = -1;
		if (!TextUtils.isEmpty(longitude+"") && !TextUtils.isEmpty(myLongitude+"")) {
			LatLng p1 = new LatLng(myLatitude,myLongitude);
			LatLng p2 = new LatLng(latitude,longitude);
			distance = DistanceUtil.getDistance(p1, p2);
		}
		return distance;
	}
	
	/**
	 * onTextChanged maps the value to a fee in 1000 steps (800 → 0, 2500 → 2, 5000 → 4; empty → 0)
	 * and redraws the total. afterTextChanged enforces the 5000 ceiling.
	 */
	private TextWatcher ValueChanceTextWarcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			String Value = s.toString();
			if (!TextUtils.isEmpty(Value)) {
				// Above 5000 no branch matches and valuePrice keeps its old tier; afterTextChanged
				// then trims the text, and the rerun sets the right tier.
				if (Double.valueOf(Value) <= 1000) {
					valuePrice = 0;
				}else if (Double.valueOf(Value) > 1000 && Double.valueOf(Value) <= 2000) {
					valuePrice = 1;
				}else if (Double.valueOf(Value) > 2000 && Double.valueOf(Value) <= 3000) {
					valuePrice = 2;
				}else if (Double.valueOf(Value) > 3000 && Double.valueOf(Value) <= 4000) {
					valuePrice = 3;
				}else if (Double.valueOf(Value) > 4000 && Double.valueOf(Value) <= 5000) {
					valuePrice = 4;
				}
				findViewById(R.id.timeAndPriceLL).setVisibility(View.VISIBLE);
				mprice.setText((distancePrice + heightPrice + valuePrice)+"元");
			} else {
				valuePrice = 0;
				mprice.setText((distancePrice + heightPrice + valuePrice)+"元");
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		@Override
		public void afterTextChanged(Editable edt) {
			String temp = edt.toString();

			if (!TextUtils.isEmpty(temp)) {
				// Rounding to 2 places comes first, so 5000.004 rounds to 5000.0 and is kept.
				// Typing 50001 deletes the last digit, which fires the watcher again with 5000.
				double value = round(Double.parseDouble(temp), 2);
				if (value > 5000) {
					edt.delete(temp.length() - 1, temp.length());
					showShortToast("最大只接受价值在5000以下的订单！");
				}
			}
		}
	};
	
	/**
	 * The double goes through its decimal text into BigDecimal, so the printed digits are rounded
	 * half-up: 2.345 gives 2.35. Null counts as 0 and a negative scale throws.
	 */
	public static double round(Double v, int scale) {  
        if (scale < 0) {  
            throw new IllegalArgumentException("The scale must be a positive integer or zero");  
        }  
        BigDecimal b; 
        if (v == null) {
        	b = new BigDecimal("0.0");
        } else {
        	b = new BigDecimal(Double.toString(v));  
        }
        BigDecimal one = new BigDecimal("1");  
        // Dividing by one is what applies the scale and the rounding mode.
        return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue(); 
    }

}
