/*
 * Collects a delivery order and sends it as extras to YunDetailActivity. The order holds pickup
 * and drop-off addresses chosen in AddressStartActivity, a vehicle type from a bottom dialog, a
 * pickup time from three linked wheels, a count, a declared value and four option boxes. The
 * displayed price is derived state: getTimeAndPrice rebuilds it from the straight-line distance
 * and the vehicle whenever an address or the vehicle changes, while the come-back and add-height
 * listeners adjust the shown number in place. A single AlertDialog field serves the login, vehicle
 * and time dialogs in turn. The hour and minute arrays are rebuilt from the chosen day and hour,
 * and each rebuild is followed by a new wheel adapter.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class YunActivity extends BaseActivity implements android.view.View.OnClickListener {
	/**
	 * 发货地址请求码
	 */
	public static final int REQUSETCODE_START_PLACE = 0;
	/**
	 * Request code for the drop-off picker. It must differ from the pickup code 0 because
	 * onActivityResult switches on the code to decide which set of address fields the reply fills.
	 */
	public static final int REQUSETCODE_END_PLACE = 1;
	private TextView mStartPlace;
	private TextView mEndPlace;
	private ImageView mReduce;
	private ImageView mAdd;
	/**
	 * The count edited by add and reduce lives only in this view's text. It is parsed back to an
	 * int on each press and sent as the "HeightNum" extra.
	 */
	private TextView mHeightNum;
	private TextView mTime;
	private TextView mSongWay;
	private EditText mValue;
	private TextView mdaodaTime;
	private TextView mprice;
	/**
	 * Row holding the add-height box. It is visible only after a truck option is picked, and
	 * mcheckbox4_Tv is then relabelled with that truck's weight.
	 */
	private LinearLayout mcheckboxLL4;
	private TextView mcheckbox4_Tv;
	private CheckBox misTake;
	private CheckBox misComeBack;
	private CheckBox misOpenTop;
	private CheckBox misAddHeight;
	/**
	 * Shared by the login, vehicle and time dialogs; each show method overwrites it. onClick opens
	 * a new vehicle or time dialog only when this is null or no longer showing, so two never
	 * stack.
	 */
	private AlertDialog mDialog;
	private WheelView mWday;
	private WheelView mWhour;
	private WheelView mWmin;
	// 发货地址省
	private String startProvince;
	// 发货地址市
	private String startCity;
	// 发货地址详细地址
	private String startAddressDetail;
	// 发货地址纬度
	private double startLatitude;
	// 发货地址经度
	private double startLongitude;
	// 收货地址省
	private String endProvince;
	// 收货地址市
	private String endCity;
	// 收货地址详细地址
	private String endAddressDetail;
	// 收货地址纬度
	private double endLatitude;
	// 收货地址经度
	private double endLongitude;
	/**
	 * Last come-back surcharge added to the displayed price. Unchecking come-back subtracts
	 * exactly this stored amount, not 30% of whatever is shown at that moment.
	 */
	private double comeBackPrice;
	/**
	 * Checked once in initView; when isLogin() returns false, the login dialog opens over the
	 * form.
	 */
	LoginEntry loginEntry = LoginEntry.Instance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the framework rejects a feature
		// request once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_yun);

		initView();
	}

	/**
	 * Routes every clickable row to onClick and caches the views that are later read or rewritten.
	 * It also installs the value watcher and the four option listeners, and prompts for login when
	 * needed.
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
		mcheckboxLL4 = (LinearLayout) findViewById(R.id.checkboxLL4);
		mcheckbox4_Tv = (TextView) findViewById(R.id.checkbox4_Tv);
		misTake = (CheckBox) findViewById(R.id.checkbox1);
		misComeBack = (CheckBox) findViewById(R.id.checkbox2);
		misOpenTop = (CheckBox) findViewById(R.id.checkbox3);
		misAddHeight = (CheckBox) findViewById(R.id.checkbox4);

		mValue.addTextChangedListener(ValueChanceTextWarcher);
		if (loginEntry.isLogin() == false) {
			showLoginDialod();
		}
		// isTake and isOpenTop only record state for the extras sent in onClick; they never change
		// the price.
		misTake.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 代取
				isTake = isChecked;
			}
		});
		// Come-back adds 30% of the displayed price, rounded half-up to whole units, and remembers
		// that amount. Example: 55.0 gives round(16.5, 0) = 17, so the text becomes 72.0, and
		// unchecking later subtracts 17. With no price shown yet, the box is unchecked again and a
		// toast asks for addresses and a vehicle first.
		misComeBack.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 带回
				if (TextUtils.isEmpty(mprice.getText().toString()) == false) {
					isComeBack = isChecked;
					if (isComeBack) {
						double price = Double.valueOf(mprice.getText().toString());
						// The base is the price currently shown, so an add-height surcharge
						// already applied is included: 60 + 20 = 80 gives 24.
						comeBackPrice = YunActivity.round(0.3 * price, 0);
						mprice.setText((price + comeBackPrice) + "");
					} else {
						double price = Double.valueOf(mprice.getText().toString());
						mprice.setText((price - comeBackPrice) + "");
					}
				} else {
					misComeBack.setChecked(false);
					showShortToast("请先选择装货地址、卸货地址、运送车辆");
				}
			}
		});
		misOpenTop.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 开顶
				isOpenTop = isChecked;
			}
		});
		// Add-height adds or removes a flat 20 on the shown price, e.g. 60.0 becomes 80.0, and it
		// refuses to check while no price is shown. If the box is checked when the vehicle dialog
		// picks a non-truck type, the dialog unchecks it, this listener takes the 20 off, and then
		// getTimeAndPrice recomputes.
		misAddHeight.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 加高
				if (TextUtils.isEmpty(mprice.getText().toString()) == false) {
					isAddHeight = isChecked;
					if (isAddHeight) {
						double price = Double.valueOf(mprice.getText().toString());
						// Concatenating a double gives text such as "80.0", which Double.valueOf
						// reads back on the next change.
						mprice.setText((price + 20) + "");
					} else {
						double price = Double.valueOf(mprice.getText().toString());
						mprice.setText((price - 20) + "");
					}
				} else {
					misAddHeight.setChecked(false);
					showShortToast("请先选择装货地址、卸货地址、运送车辆");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Checks that both addresses and a vehicle are shown, stopping at the first empty one with
		// a toast. Only when all three are present are the form values packed into the intent.
		case R.id.sure:
			if (TextUtils.isEmpty(mStartPlace.getText().toString())) {
				showShortToast("发货地址不能为空！");
			} else if (TextUtils.isEmpty(mEndPlace.getText().toString())) {
				showShortToast("收货地址不能为空！");
			} else if (TextUtils.isEmpty(mSongWay.getText().toString())) {
				showShortToast("配送方式不能为空！");
			} else {
				Intent intent = new Intent(this, YunDetailActivity.class);
				intent.putExtra("startProvince", startProvince);
				intent.putExtra("startCity", startCity);
				intent.putExtra("startAddressDetail", startAddressDetail);
				intent.putExtra("startLatitude", startLatitude);
				intent.putExtra("startLongitude", startLongitude);
				intent.putExtra("endProvince", endProvince);
				intent.putExtra("endCity", endCity);
				// The price travels as a double parsed from the displayed text, so it already
				// includes any come-back and add-height surcharges.
				intent.putExtra("price", Double.valueOf(mprice.getText().toString()));
				intent.putExtra("endAddressDetail", endAddressDetail);
				intent.putExtra("endLatitude", endLatitude);
				intent.putExtra("endLongitude", endLongitude);
				intent.putExtra("time", mTime.getText().toString());
				intent.putExtra("HeightNum", mHeightNum.getText().toString());
				intent.putExtra("Value", mValue.getText().toString());
				intent.putExtra("songWay", mSongWay.getText().toString());
				// Option flags are sent as the strings "1" or "0", not as booleans.
				if (isTake)
					intent.putExtra("isTake", "1");
				else
					intent.putExtra("isTake", "0");
				if (isComeBack) {
					intent.putExtra("isComeBack", "1");
				} else {
					intent.putExtra("isComeBack", "0");
				}
				if (isOpenTop) {
					intent.putExtra("isOpenTop", "1");
				} else {
					intent.putExtra("isOpenTop", "0");
				}
				if (isAddHeight) {
					intent.putExtra("isAddHeight", "1");
				} else {
					intent.putExtra("isAddHeight", "0");
				}
				startActivity(intent);
			}
			break;
		// Both address rows open the same picker; only the title extra and the request code
		// differ.
		case R.id.startPlaceRL: {
			Intent intent = new Intent(this, AddressStartActivity.class);
			intent.putExtra("titleName", "发货地址");
			startActivityForResult(intent, REQUSETCODE_START_PLACE);
			break;
		}
		case R.id.endPlaceRL: {
			Intent intent = new Intent(this, AddressStartActivity.class);
			intent.putExtra("titleName", "收货地址");
			startActivityForResult(intent, REQUSETCODE_END_PLACE);
			break;
		}
		case R.id.timeRL:
			// Prevents a second tap from building another dialog while one is up, which would
			// replace the only reference to the first.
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
		default:
			break;
		}

	}

	/**
	 * Adds one to the count. At 10000 nothing is added and the plus icon switches to its disabled
	 * image; otherwise the count rises and both icons are set to enabled.
	 */
	private void add() {
		int heightNum = Integer.valueOf(mHeightNum.getText().toString().trim());
		if (heightNum == 10000) {
			mAdd.setImageResource(R.drawable.button_add_disable);
		} else {
			mAdd.setImageResource(R.drawable.button_add_enable);
			heightNum++;
			mHeightNum.setText(heightNum + "");
			mReduce.setImageResource(R.drawable.button_subtract_enable);
		}
	}

	/**
	 * Subtracts one, but never below 1; a press at 1 changes nothing. Any decrement re-enables the
	 * plus icon, and landing on 1 swaps in the disabled minus icon, e.g. 2 becomes 1 and disables
	 * minus.
	 */
	private void reduce() {
		int heightNum = Integer.valueOf(mHeightNum.getText().toString().trim());
		if (heightNum != 1) {
			heightNum--;
			mHeightNum.setText(heightNum + "");
			mAdd.setImageResource(R.drawable.button_add_enable);
			if (heightNum == 1) {
				mReduce.setImageResource(R.drawable.button_subtract_disable);
			} else {
				mReduce.setImageResource(R.drawable.button_subtract_enable);
			}
		}
	}

	/**
	 * Opens the vehicle picker at the bottom of the screen. It first marks the current choice by
	 * showing only the matching sign view; with no choice yet, the sign views keep their layout
	 * defaults. Each of the six rows writes its label into mSongWay, moves the mark, sets up the
	 * add-height row, recomputes the price and dismisses.
	 */
	private void showSongWayDialod() {
		mDialog = new AlertDialog.Builder(YunActivity.this).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
		mDialog.show();
		final View view = getLayoutInflater().inflate(R.layout.dialog_custom_layout6, null);
		// The custom layout is set on the dialog's window after show(), replacing the window's
		// content, and is then stretched to full width.
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(R.style.Animation_Dialog_buttom_in_out);
		if (TextUtils.isEmpty(mSongWay.getText().toString()) == false) {
			if (mSongWay.getText().toString().equals("电三轮")) {
				view.findViewById(R.id.sign1).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.sign1).setVisibility(View.GONE);
			}
			if (mSongWay.getText().toString().equals("小轿车/出租车")) {
				view.findViewById(R.id.sign2).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.sign2).setVisibility(View.GONE);
			}
			if (mSongWay.getText().toString().equals("小面包车")) {
				view.findViewById(R.id.sign3).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.sign3).setVisibility(View.GONE);
			}
			if (mSongWay.getText().toString().equals("中面包车")) {
				view.findViewById(R.id.sign4).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.sign4).setVisibility(View.GONE);
			}
			if (mSongWay.getText().toString().equals("小货车")) {
				view.findViewById(R.id.sign5).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.sign5).setVisibility(View.GONE);
			}
			if (mSongWay.getText().toString().equals("中货车")) {
				view.findViewById(R.id.sign6).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.sign6).setVisibility(View.GONE);
			}
		}
		view.findViewById(R.id.rl1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSongWay.setText("电三轮");
				view.findViewById(R.id.sign1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.sign2).setVisibility(View.GONE);
				view.findViewById(R.id.sign3).setVisibility(View.GONE);
				view.findViewById(R.id.sign4).setVisibility(View.GONE);
				view.findViewById(R.id.sign5).setVisibility(View.GONE);
				view.findViewById(R.id.sign6).setVisibility(View.GONE);
				// Add-height applies only to the two truck types. INVISIBLE keeps its row's space
				// so the layout does not shift; the hidden box is unchecked.
				mcheckboxLL4.setVisibility(View.INVISIBLE);
				misAddHeight.setChecked(false);
				getTimeAndPrice();
				mDialog.dismiss();
			}
		});
		view.findViewById(R.id.rl2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSongWay.setText("小轿车/出租车");
				view.findViewById(R.id.sign1).setVisibility(View.GONE);
				view.findViewById(R.id.sign2).setVisibility(View.VISIBLE);
				view.findViewById(R.id.sign3).setVisibility(View.GONE);
				view.findViewById(R.id.sign4).setVisibility(View.GONE);
				view.findViewById(R.id.sign5).setVisibility(View.GONE);
				view.findViewById(R.id.sign6).setVisibility(View.GONE);
				mcheckboxLL4.setVisibility(View.INVISIBLE);
				misAddHeight.setChecked(false);
				getTimeAndPrice();
				mDialog.dismiss();
			}
		});
		view.findViewById(R.id.rl3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSongWay.setText("小面包车");
				view.findViewById(R.id.sign1).setVisibility(View.GONE);
				view.findViewById(R.id.sign2).setVisibility(View.GONE);
				view.findViewById(R.id.sign3).setVisibility(View.VISIBLE);
				view.findViewById(R.id.sign4).setVisibility(View.GONE);
				view.findViewById(R.id.sign5).setVisibility(View.GONE);
				view.findViewById(R.id.sign6).setVisibility(View.GONE);
				mcheckboxLL4.setVisibility(View.INVISIBLE);
				misAddHeight.setChecked(false);
				getTimeAndPrice();
				mDialog.dismiss();
			}
		});
		view.findViewById(R.id.rl4).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSongWay.setText("中面包车");
				view.findViewById(R.id.sign1).setVisibility(View.GONE);
				view.findViewById(R.id.sign2).setVisibility(View.GONE);
				view.findViewById(R.id.sign3).setVisibility(View.GONE);
				view.findViewById(R.id.sign4).setVisibility(View.VISIBLE);
				view.findViewById(R.id.sign5).setVisibility(View.GONE);
				view.findViewById(R.id.sign6).setVisibility(View.GONE);
				mcheckboxLL4.setVisibility(View.INVISIBLE);
				misAddHeight.setChecked(false);
				getTimeAndPrice();
				mDialog.dismiss();
			}
		});
		view.findViewById(R.id.rl5).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSongWay.setText("小货车");
				view.findViewById(R.id.sign1).setVisibility(View.GONE);
				view.findViewById(R.id.sign2).setVisibility(View.GONE);
				view.findViewById(R.id.sign3).setVisibility(View.GONE);
				view.findViewById(R.id.sign4).setVisibility(View.GONE);
				view.findViewById(R.id.sign5).setVisibility(View.VISIBLE);
				view.findViewById(R.id.sign6).setVisibility(View.GONE);
				// Truck options reveal the add-height row and relabel it; the box keeps its
				// checked state, so getTimeAndPrice adds the 20 again if it is still checked.
				mcheckboxLL4.setVisibility(View.VISIBLE);
				mcheckbox4_Tv.setText("加重(3吨)");
				getTimeAndPrice();
				mDialog.dismiss();
			}
		});
		view.findViewById(R.id.rl6).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSongWay.setText("中货车");
				view.findViewById(R.id.sign1).setVisibility(View.GONE);
				view.findViewById(R.id.sign2).setVisibility(View.GONE);
				view.findViewById(R.id.sign3).setVisibility(View.GONE);
				view.findViewById(R.id.sign4).setVisibility(View.GONE);
				view.findViewById(R.id.sign5).setVisibility(View.GONE);
				view.findViewById(R.id.sign6).setVisibility(View.VISIBLE);
				mcheckboxLL4.setVisibility(View.VISIBLE);
				mcheckbox4_Tv.setText("加重(5吨)");
				getTimeAndPrice();
				mDialog.dismiss();
			}
		});
		// Cancel and sure both just dismiss, because a choice takes effect as soon as its row is
		// tapped.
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
			}
		});

	}

	/**
	 * Labels for the day wheel. The time dialog's sure handler compares against these literals to
	 * turn the pick into a date. The hour and minute arrays below are replaced by refreshHourData
	 * and refreshMinData before any wheel uses them.
	 */
	private String[] dayData = new String[] { "今天", "明天", "后天" };
	private String[] hourData = new String[] { "00点", "01点", "02点", "03点", "04点",
			"05点", "06点", "07点", "08点", "09点", "10点", "11点", "12点", "13点", "14点",
			"15点", "16点", "17点", "18点", "19点", "20点", "21点", "22点", "23点" };
	private String[] minData = new String[] { "00分", "15分", "30分", "45分" };

	/**
	 * Builds the three-wheel time picker. It always opens on today's hour list with index 0
	 * selected, which is the immediate entry, so the minute wheel starts with blanks to match.
	 * Scrolling the day wheel rebuilds hours and minutes; scrolling the hour wheel rebuilds
	 * minutes only.
	 */
	private void showTimeDialod() {
		mDialog = new AlertDialog.Builder(YunActivity.this).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
		mDialog.show();
		View view = getLayoutInflater().inflate(R.layout.dialog_custom_layout,
				null);
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(
				R.style.Animation_Dialog_buttom_in_out);

		// 日期
		mWday = (WheelView) view.findViewById(R.id.province);
		mWday.setVisibleItems(5);
		mWday.setWheelBackground(R.drawable.wheel_bg);
		mWday.setWheelForeground(R.drawable.wheel_val);
		mWday.setShadowColor(0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
		mWday.setViewAdapter(new DayAdapter(this, dayData));
		mWday.setCurrentItem(0);
		mWday.addScrollingListener(dayScrollingListener);

		mWhour = (WheelView) view.findViewById(R.id.city);
		mWhour.setVisibleItems(5);
		mWhour.setWheelBackground(R.drawable.wheel_bg);
		mWhour.setWheelForeground(R.drawable.wheel_val);
		mWhour.setShadowColor(0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
		// Must run before the adapter is built, since the adapter keeps the array reference it is
		// given.
		refreshHourData(0);
		mWhour.setViewAdapter(new HourAdapter(this, hourData));
		mWhour.setCurrentItem(0);
		mWhour.addScrollingListener(hourScrollingListener);

		mWmin = (WheelView) view.findViewById(R.id.area);
		mWmin.setVisibleItems(5);
		mWmin.setWheelBackground(R.drawable.wheel_bg);
		mWmin.setWheelForeground(R.drawable.wheel_val);
		mWmin.setShadowColor(0x0FFFFFFF, 0x0FFFFFFF, 0x0FFFFFFF);
		// Index 0 of today's list is the immediate entry, so this yields the blank minute list.
		refreshMinData(0);
		mWmin.setViewAdapter(new MinAdapter(this, minData));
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
				mDialog.dismiss();
				// Indices are read against the current arrays, which the scroll listeners keep in
				// step with the adapters on screen. Example: the second day, "08点" and "15分" give
				// hour "08" and min "15", so mTime shows the date from TimeUtil.getNextDay
				// followed by " 08:15".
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
				// The immediate entry exists only at index 0 of today's hour list; choosing it
				// ignores the date and the blank minutes and shows the word alone.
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
	 * Renders a fixed String array into the city_name text view of the wheel item layout. listData
	 * is the reference taken at construction, so a replaced array needs a new adapter.
	 */
	private class DayAdapter extends AbstractWheelTextAdapter {
		private String[] listData = null;

		protected DayAdapter(Context context, String[] days) {
			super(context, R.layout.wheel_layout_time_item, NO_RESOURCE);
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

	/**
	 * Same rendering for hours; the array it holds is the one current at construction, so the
	 * listeners build a new HourAdapter after each refreshHourData.
	 */
	private class HourAdapter extends AbstractWheelTextAdapter {
		private String[] listData = null;

		protected HourAdapter(Context context, String[] hours) {
			super(context, R.layout.wheel_layout_time_item, NO_RESOURCE);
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

	/**
	 * Same rendering for minutes; a new MinAdapter follows every refreshMinData for the same
	 * reason.
	 */
	private class MinAdapter extends AbstractWheelTextAdapter {
		private String[] listData = null;

		protected MinAdapter(Context context, String[] minutes) {
			super(context, R.layout.wheel_layout_time_item, NO_RESOURCE);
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

	// 日期监听
	OnWheelScrollListener dayScrollingListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		// After the day wheel settles, the hour list is rebuilt for the new day and the wheel
		// index is clamped. Example: at hour 21, today's list has three entries, so index 10
		// picked under another day becomes 2, the "23点" entry.
		@Override
		public void onScrollingFinished(WheelView wheel) {
			refreshHourData(wheel.getCurrentItem());
			mWhour.setViewAdapter(new HourAdapter(YunActivity.this, hourData));
			// Today's list is shorter, so the hour index is kept within it.
			mWhour.setCurrentItem(Math.min(mWhour.getCurrentItem(), hourData.length - 1));
			// Runs after the clamp so the minutes match the hour actually selected; index 0 of
			// today's list yields blank minutes.
			refreshMinData(mWhour.getCurrentItem());
			mWmin.setViewAdapter(new MinAdapter(YunActivity.this, minData));
		}
	};

	// 小时监听
	OnWheelScrollListener hourScrollingListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// Only the minute list depends on the hour, so the day and hour data are left alone.
			refreshMinData(wheel.getCurrentItem());
			mWmin.setViewAdapter(new MinAdapter(YunActivity.this, minData));
		}
	};

	/**
	 * For today, builds a list that starts with the immediate entry and continues with each later
	 * whole hour up to 23, zero-padded; any other day gets the full 00 to 23 list. Example:
	 * current hour "21" gives length 3: the immediate entry, "22点" and "23点". At hour 23 only the
	 * immediate entry remains.
	 */
	protected void refreshHourData(int position) {
		if (dayData[position].equals("今天")) {
			String nowHour = TimeUtil.getHour();
			int newHour = Integer.valueOf(nowHour);
			System.out.println("newHour=" + newHour);
			hourData = new String[24 - Integer.valueOf(nowHour)];
			for (int i = 0; i < 24 - Integer.valueOf(nowHour); i++) {

				// Slot 0 takes the place of the current hour, so newHour is incremented only from
				// slot 1 onwards.
				if (i == 0) {
					hourData[0] = "立即";
				} else {
					newHour++;
					if (newHour < 10) {
						hourData[i] = "0" + newHour + "点";
					} else {
						hourData[i] = newHour + "点";
					}
				}
			}
		} else {
			hourData = new String[] { "00点", "01点", "02点", "03点", "04点", "05点",
					"06点", "07点", "08点", "09点", "10点", "11点", "12点", "13点",
					"14点", "15点", "16点", "17点", "18点", "19点", "20点", "21点",
					"22点", "23点" };
		}
	}

	/**
	 * The immediate entry has no minutes, so its list holds four blank strings. That keeps the
	 * minute wheel at four entries for every hour.
	 */
	protected void refreshMinData(int position) {
		if (hourData[position].equals("立即")) {
			minData = new String[] { "", "", "", "" };
		} else {
			minData = new String[] { "00分", "15分", "30分", "45分" };
		}
	}

	// 地址选择返回数据处理
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not examined: any reply carrying data is accepted, and a null intent
		// leaves the stored address unchanged.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUSETCODE_START_PLACE:
			if (data != null) {
				// All address fields are stored before getTimeAndPrice runs, because it reads them
				// and requires both address details to be non-empty.
				startProvince = data.getExtras().getString("province");
				startCity = data.getExtras().getString("city");
				startAddressDetail = data.getExtras().getString("addressDetail");
				startLatitude = data.getExtras().getDouble("latitude");
				startLongitude = data.getExtras().getDouble("longitude");
				mStartPlace.setText(startAddressDetail);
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
				getTimeAndPrice();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Centred prompt shown to a user who is not logged in. Confirming closes this activity;
	 * cancelling leaves the form usable.
	 */
	private void showLoginDialod() {
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		mDialog.show();
		View view = getLayoutInflater().inflate(R.layout.dialog_custom_layout4,
				null);
		mDialog.getWindow().setContentView(view);
		mDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mDialog.getWindow().setWindowAnimations(
				R.style.Animation_Dialog_center_enter_exit);
		TextView mSure = (TextView) view.findViewById(R.id.sure);
		TextView mCancel = (TextView) view.findViewById(R.id.cancel);
		mSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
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
	 * Option flags mirrored from the checkboxes. onClick turns them into "1" or "0" extras, and
	 * isComeBack and isAddHeight also feed the price rebuild.
	 */
	private boolean isTake = false;// 是否代取
	private boolean isComeBack = false;// 带回
	private boolean isOpenTop = false;// 开顶
	private boolean isAddHeight = false;// 加高
	/**
	 * Base fare from the last getTimeAndPrice run, before any option surcharge.
	 */
	private double distancePrice = 0;
	private TextWatcher ValueChanceTextWarcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence keyword, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Caps the declared value: when the text parses to more than 5000 after rounding to two
		// decimals, its last character is deleted and a toast is shown. Typing "50001" becomes
		// "5000"; the deletion fires this callback again with the shorter text, which then passes.
		// "5000.004" rounds to 5000.0 and is kept.
		@Override
		public void afterTextChanged(Editable edt) {

			String temp = edt.toString();
			if (!(TextUtils.isEmpty(temp))) {
				if (round(Double.parseDouble(temp), 2) > 5000) {
					edt.delete(temp.length() - 1, temp.length());
					showShortToast("最大只接受价值在5000以下的订单！");
				}
			}
		}

	};

	/**
	 * Rebuilds the price only when both address details and a vehicle are set. Distance is in
	 * metres. The first two vehicle types include 3000 m in their base fare and the other four
	 * include 5000 m. Each started kilometre beyond that costs 3, 3, 3, 4, 5 or 7 by type. The
	 * time-and-price row is then revealed.
	 */
	private void getTimeAndPrice() {
		if (!(TextUtils.isEmpty(startAddressDetail))
				&& !(TextUtils.isEmpty(endAddressDetail))
				&& !(TextUtils.isEmpty(mSongWay.getText().toString()))) {
			double distance = getDistance(startLongitude, startLatitude,
					endLongitude, endLatitude);
			System.out.println("distance=" + distance);
			if (distance != -1) {
			if (mSongWay.getText().equals("电三轮")) {
				if (distance <= 3000) {
					distancePrice = 10;
				} else {
					// Example: 4200 m with the 电三轮 option gives ceil(1200 / 1000) = 2, so the fare
					// is 10 + 3 * 2 = 16.
					double a = Math.ceil((distance - 3000) / 1000);
					distancePrice = 10 + 3 * a;
				}
			} else if (mSongWay.getText().equals("小轿车/出租车")) {
				if (distance <= 3000) {
					distancePrice = 15;
				} else {
					double a = Math.ceil((distance - 3000) / 1000);
					distancePrice = 15 + 3 * a;
				}
			} else if (mSongWay.getText().equals("小面包车")) {
				if (distance <= 5000) {
					distancePrice = 35;
				} else {
					double a = Math.ceil((distance - 5000) / 1000);
					distancePrice = 35 + 3 * a;
				}
			} else if (mSongWay.getText().equals("中面包车")) {
				if (distance <= 5000) {
					distancePrice = 55;
				} else {
					double a = Math.ceil((distance - 5000) / 1000);
					distancePrice = 55 + 4 * a;
				}
			} else if (mSongWay.getText().equals("小货车")) {
				if (distance <= 5000) {
					distancePrice = 60;
				} else {
					double a = Math.ceil((distance - 5000) / 1000);
					distancePrice = 60 + 5 * a;
				}
			} else if (mSongWay.getText().equals("中货车")) {
				if (distance <= 5000) {
					distancePrice = 115;
				} else {
					double a = Math.ceil((distance - 5000) / 1000);
					// Example: 7300 m with the 中货车 option gives ceil(2300 / 1000) = 3, so the fare
					// is 115 + 7 * 3 = 136.
					distancePrice = 115 + 7 * a;
				}
			}
			findViewById(R.id.timeAndPriceLL).setVisibility(View.VISIBLE);
			// The displayed price becomes the base fare for the current route and vehicle, with the
			// checked options added as their listeners add them: add-height 20, then come-back 30%.
			double price = isAddHeight ? distancePrice + 20 : distancePrice;
			if (isComeBack) {
				// Example: a base of 60 with add-height gives 80; come-back adds round(24.0, 0) =
				// 24, so 104.0 is shown and 24 is stored for a later uncheck.
				comeBackPrice = YunActivity.round(0.3 * price, 0);
				price += comeBackPrice;
			}
			mprice.setText(price + "");
		}
		}

	}

	/**
	 * Returns the Baidu DistanceUtil distance in metres between two points, each built as a LatLng
	 * with latitude first. A double's string form is never empty, so the guard passes for every
	 * input and -1 is only the starting value.
	 */
	public double getDistance(double myLongitude, double myLatitude,
			double longitude, double latitude) {
		double distance = -1;
		if (!TextUtils.isEmpty(longitude + "")
				&& !TextUtils.isEmpty(myLongitude + "")) {
			LatLng p1 = new LatLng(myLatitude, myLongitude);
			LatLng p2 = new LatLng(latitude, longitude);
			distance = DistanceUtil.getDistance(p1, p2);
		}
		return distance;
	}

	/**
	 * Rounds half-up to scale decimal places through a BigDecimal built from Double.toString, so
	 * the decimal text is rounded rather than the binary value: round(2.345, 2) is 2.35 and
	 * round(16.5, 0) is 17.0. A null value counts as 0, and a negative scale throws
	 * IllegalArgumentException.
	 */
	public static double round(Double v, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		BigDecimal b ;
		if(null==v){
			b = new BigDecimal("0.0");
		}else{
			b = new BigDecimal(Double.toString(v));
		}
		BigDecimal one = new BigDecimal("1");
		// Dividing by one at the given scale is what applies the rounding mode; the result is then
		// converted back to double.
		return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
