/*
 * Drives the send (SongActivity) and transport (YunActivity) forms. The tests cover prices by
 * distance band, floor and declared value, vehicle fares with their come-back and add-height
 * options, publishing through the detail screens, failing location and the arrival-time wheel.
 * Addresses are chosen by feeding the form the result AddressStartActivity would give. pickNorth
 * places a point a given number of metres due north of 23.0,113.0, so distances land just either
 * side of a band edge. Prices are read from the form's text after each change, and published
 * orders from the newest entry in the test server's store.
 */
package com.cyvolor.dongdongshou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolor.dongdongshou.activity.AddressStartActivity;
import com.cyvolor.dongdongshou.activity.MainActivity;
import com.cyvolor.dongdongshou.activity.SongActivity;
import com.cyvolor.dongdongshou.activity.SongDetailActivity;
import com.cyvolor.dongdongshou.activity.SuccessTipActivity;
import com.cyvolor.dongdongshou.activity.YunActivity;
import com.cyvolor.dongdongshou.activity.YunDetailActivity;
import com.cyvolor.dongdongshou.util.TimeUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendTransportTest extends AppTestBase {
	/**
	 * Metres per degree of latitude on a sphere of radius 6378137 m: 6378137 × π / 180 ≈ 111319.5.
	 */
	private static final double METRES_PER_DEGREE = 6378137 * Math.PI / 180;

	/** Opens a screen from the home tab's button, as the user does. */
	private static <T extends Activity> T fromHome(int button, Class<T> type) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Picks an address through the picker row: the result AddressStartActivity gives. */
	private static void pick(Activity form, int row, String detail, double lat, double lng) {
		form.findViewById(row).performClick();
		// The picker is started for a result, so the request is taken from the for-result list and
		// handed back together with the result.
		Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(AddressStartActivity.class.getName(), request.getComponent().getClassName());
		Intent result = new Intent().putExtra("province", "广东省").putExtra("city", "广州市")
				.putExtra("addressDetail", detail).putExtra("latitude", lat).putExtra("longitude", lng);
		shadowOf(form).receiveResult(request, Activity.RESULT_OK, result);
	}

	/** A place the given metres north of 23.0,113.0 (the start point of the rule tests). */
	private static void pickNorth(Activity form, int row, double metres) {
		// Only latitude moves: 3001 m gives 23.0 + 3001 / 111319.5 ≈ 23.02696, while longitude
		// stays at 113.0.
		pick(form, row, "北" + metres, 23.0 + metres / METRES_PER_DEGREE, 113.0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
	}

	/**
	 * Fills both contacts, confirms, then waits for the detail screen to finish and start
	 * SuccessTipActivity.
	 */
	private static void fillAndPublish(Activity detail) {
		((EditText) detail.findViewById(R.id.startName)).setText("张三");
		((EditText) detail.findViewById(R.id.startPhone)).setText("13811112222");
		((EditText) detail.findViewById(R.id.endName)).setText("李四");
		((EditText) detail.findViewById(R.id.endPhone)).setText("13833334444");
		detail.findViewById(R.id.sure).performClick();
		waitFor(detail::isFinishing);
		assertEquals(SuccessTipActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	private static JsonObject lastOrder() {
		JsonArray orders = SERVER.data().getAsJsonArray("orders");
		return orders.get(orders.size() - 1).getAsJsonObject();
	}

	@Test
	public void sendOrderIsPublished() {
		loginAs("13800000001");
		SongActivity song = fromHome(R.id.activity$home$song, SongActivity.class);
		// Confirming with no start address gives the 发货地址不能为空！ toast.
		song.findViewById(R.id.sure).performClick();
		assertEquals("发货地址不能为空！", ShadowToast.getTextOfLatestToast());
		pick(song, R.id.startPlaceRL, "广州塔", 23.1064, 113.3245);
		pick(song, R.id.endPlaceRL, "天河城", 23.1321, 113.3226); // about 2.87 km: 5
		// Five taps raise the floor count from 1 to 6.
		for (int i = 0; i < 5; i++) {
			song.findViewById(R.id.add).performClick(); // height 6: +2
		}
		((EditText) song.findViewById(R.id.value)).setText("1500.5"); // +1, sent as 1500
		// Confirming the time dialog without turning the wheel keeps 立即, which the order stores as
		// dateOfArrival.
		song.findViewById(R.id.timeRL).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.sure);
		song.findViewById(R.id.songWayRL).performClick();
		// 驾车 is chosen here. The second dialog's tap is then undone by cancel.
		Dialog way = ShadowDialog.getLatestDialog();
		click(way, R.id.song_way3);
		click(way, R.id.sure);
		song.findViewById(R.id.songWayRL).performClick();
		way = ShadowDialog.getLatestDialog();
		click(way, R.id.song_way2); // tapped, then cancelled: 驾车 stays
		click(way, R.id.cancel);
		assertEquals("驾车", text(song, R.id.songWay));
		// The price of 8.0元 is 5 for the distance, plus 2 for floor 6, plus 1 for the value. The
		// arrival time at this distance is 0.5小时.
		assertEquals("8.0元", text(song, R.id.price));
		assertEquals("0.5小时", text(song, R.id.daodaTime));

		song.findViewById(R.id.sure).performClick();
		Intent next = shadowOf(song).getNextStartedActivity();
		assertEquals(SongDetailActivity.class.getName(), next.getComponent().getClassName());
		SongDetailActivity detail = Robolectric.buildActivity(SongDetailActivity.class, next).setup().get();
		assertEquals("8.0元", text(detail, R.id.price));
		fillAndPublish(detail);

		// Volume 10000 marks a send order. 驾车 is stored as carType JC, the floor count as weight
		// 6.0, and the declared value as number 1500.
		JsonObject o = lastOrder();
		assertEquals(10000, o.get("volume").getAsInt());
		assertEquals("1001", o.get("bookerId").getAsString());
		assertEquals("ORDER_REQUESTED", o.get("status").getAsString());
		assertEquals(8.0, o.get("price").getAsDouble(), 0);
		assertEquals("广州塔", o.get("startPointDetail").getAsString());
		assertEquals("天河城", o.get("destinationDetail").getAsString());
		assertEquals("张三", o.get("bookerName").getAsString());
		assertEquals("13833334444", o.get("receiverContactTel").getAsString());
		assertEquals("JC", o.get("carType").getAsString());
		assertEquals(6.0, o.get("weight").getAsDouble(), 0);
		assertEquals(1500, o.get("number").getAsInt());
		assertEquals("立即", o.get("dateOfArrival").getAsString());
	}

	@Test
	public void transportOrderIsPublished() {
		loginAs("13800000001");
		YunActivity yun = fromHome(R.id.activity$home$yun, YunActivity.class);
		pick(yun, R.id.startPlaceRL, "广州塔", 23.1064, 113.3245);
		pick(yun, R.id.endPlaceRL, "天河城", 23.1321, 113.3226);
		yun.findViewById(R.id.sure).performClick();
		// Confirming without a delivery way gives the 配送方式不能为空！ toast.
		assertEquals("配送方式不能为空！", ShadowToast.getTextOfLatestToast());
		yun.findViewById(R.id.songWayRL).performClick();
		// rl5 is 小货车, whose fare at this distance is 60. Its add-height option, 加重(3吨), becomes
		// visible.
		click(ShadowDialog.getLatestDialog(), R.id.rl5);
		assertEquals("60.0", text(yun, R.id.price));
		assertEquals("加重(3吨)", text(yun, R.id.checkbox4_Tv));
		assertEquals(View.VISIBLE, yun.findViewById(R.id.checkboxLL4).getVisibility());
		((CheckBox) yun.findViewById(R.id.checkbox4)).setChecked(true);
		((CheckBox) yun.findViewById(R.id.checkbox2)).setChecked(true);
		assertEquals("104.0", text(yun, R.id.price)); // 60 + 20, then + 30% of 80
		((EditText) yun.findViewById(R.id.value)).setText("2.5");

		// The typed value 2.5 is later stored as number 2.
		yun.findViewById(R.id.sure).performClick();
		Intent next = shadowOf(yun).getNextStartedActivity();
		assertEquals(YunDetailActivity.class.getName(), next.getComponent().getClassName());
		YunDetailActivity detail = Robolectric.buildActivity(YunDetailActivity.class, next).setup().get();
		assertEquals("104.0元", text(detail, R.id.price));
		fillAndPublish(detail);

		JsonObject o = lastOrder();
		assertEquals(30000, o.get("volume").getAsInt());
		assertEquals("1001", o.get("bookerId").getAsString());
		assertEquals(104.0, o.get("price").getAsDouble(), 0);
		assertEquals("小货车", o.get("carType").getAsString());
		assertEquals(2, o.get("number").getAsInt());
		assertEquals("天河城", o.get("destinationDetail").getAsString());
		// The options travel in the remark JSON: come-back and add-height are flagged 1, and
		// isTake is 0.
		JsonObject remark = JsonParser.parseString(o.get("remark").getAsString()).getAsJsonObject();
		assertEquals("1", remark.get("isComeBack").getAsString());
		assertEquals("1", remark.get("isAddHeight").getAsString());
		assertEquals("0", remark.get("isTake").getAsString());
	}

	@Test
	public void sendPriceFollowsDistanceBands() {
		// No login is done here, and only pickNorth supplies addresses.
		SongActivity song = Robolectric.buildActivity(SongActivity.class).setup().get();
		pickNorth(song, R.id.startPlaceRL, 0);
		// Each row holds metres north, price and hours, and each distance sits one metre from an
		// edge. Below 3000 m the price is 5, then 10 up to 5000 m, then it climbs by 3 from 5001,
		// 8001 and 11001 m (13, 16, 19), while the time goes 0.5, 1, 1.5 hours.
		double[][] bands = { { 2999, 5, 0.5 }, { 3001, 10, 0.5 }, { 5000 - 1, 10, 0.5 }, { 5001, 13, 1 },
				{ 8001, 16, 1 }, { 10999, 16, 1.5 }, { 11001, 19, 1.5 } };
		for (double[] b : bands) {
			pickNorth(song, R.id.endPlaceRL, b[0]);
			assertEquals(b[0] + " m", b[1] + "元", text(song, R.id.price));
			assertEquals(b[0] + " m", b[2] + "小时", text(song, R.id.daodaTime));
		}
	}

	@Test
	public void sendPriceAddsHeightAndValue() {
		SongActivity song = Robolectric.buildActivity(SongActivity.class).setup().get();
		// With no addresses picked the price is only the surcharge. Floors up to 5 cost nothing,
		// each floor from 6 to 20 adds 2, and each above 20 adds 5. So 12 gives (12 − 5) × 2 = 14,
		// and 22 gives 30 + 2 × 5 = 40.
		int[] heights = { 5, 6, 12, 20, 21, 22 };
		double[] charges = { 0, 2, 14, 30, 35, 40 };
		int height = 1;
		for (int i = 0; i < heights.length; i++) {
			while (height < heights[i]) {
				song.findViewById(R.id.add).performClick();
				height++;
			}
			assertEquals(heights[i] + "", charges[i] + "元", text(song, R.id.price));
		}
		// Twenty-one reductions from 22 reach 1, and one more leaves it at 1.
		for (int i = 0; i < 21; i++) {
			song.findViewById(R.id.reduce).performClick();
		}
		assertEquals("1", text(song, R.id.heightNum));
		song.findViewById(R.id.reduce).performClick();
		assertEquals("1", text(song, R.id.heightNum));

		EditText value = (EditText) song.findViewById(R.id.value);
		String[] values = { "1000", "1001", "2500", "3001", "5000" };
		// The charges fit one yuan per started thousand above 1000: 2500 gives ceil(1.5) = 2, and
		// 3001 gives ceil(2.001) = 3.
		double[] valueCharges = { 0, 1, 2, 3, 4 };
		for (int i = 0; i < values.length; i++) {
			value.setText(values[i]);
			assertEquals(values[i], valueCharges[i] + "元", text(song, R.id.price));
		}
		value.setText("50001"); // trimmed one character at a time until at most 5000
		assertEquals("5000", value.getText().toString());
		assertEquals("最大只接受价值在5000以下的订单！", ShadowToast.getTextOfLatestToast());
		assertEquals("4.0元", text(song, R.id.price));
		// 5001 loses its last digit once, leaving 500, which costs nothing.
		value.setText("5001");
		assertEquals("500", value.getText().toString());
		assertEquals("0.0元", text(song, R.id.price));
		value.setText("12345678901"); // a pasted long number is trimmed the same way
		// 1234 costs ceil(0.234) = 1.
		assertEquals("1234", value.getText().toString());
		assertEquals("1.0元", text(song, R.id.price));
	}

	@Test
	public void transportFaresByVehicleWithComeBackAndAddHeight() {
		loginAs("13800000001");
		YunActivity yun = Robolectric.buildActivity(YunActivity.class).setup().get();
		// Before addresses and a vehicle are chosen, checking come-back is undone with a toast.
		CheckBox comeBack = (CheckBox) yun.findViewById(R.id.checkbox2);
		comeBack.setChecked(true);
		assertFalse(comeBack.isChecked());
		assertEquals("请先选择装货地址、卸货地址、运送车辆", ShadowToast.getTextOfLatestToast());

		pickNorth(yun, R.id.startPlaceRL, 0);
		// Rows rl1 to rl6 are vehicles and columns are distances. From 3000 m up the fares of rl1
		// and rl2 climb by 3 at each column, while rl3 to rl6 hold a base fare until 5000 m. Past
		// 5000 m those four add a per-kilometre step, with the excess rounded up to whole
		// kilometres: rl4 at 7500 m is 55 + 4 × 3 = 67.
		int[] rows = { R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl5, R.id.rl6 };
		double[] metres = { 2999, 3001, 4999, 5001, 7500 };
		double[][] fares = { { 10, 13, 16, 19, 25 }, { 15, 18, 21, 24, 30 }, { 35, 35, 35, 38, 44 },
				{ 55, 55, 55, 59, 67 }, { 60, 60, 60, 65, 75 }, { 115, 115, 115, 122, 136 } };
		for (int v = 0; v < rows.length; v++) {
			yun.findViewById(R.id.songWayRL).performClick();
			click(ShadowDialog.getLatestDialog(), rows[v]);
			// Only the last two vehicles show the add-height row.
			assertEquals(v >= 4 ? View.VISIBLE : View.INVISIBLE, yun.findViewById(R.id.checkboxLL4).getVisibility());
			for (int d = 0; d < metres.length; d++) {
				pickNorth(yun, R.id.endPlaceRL, metres[d]);
				assertEquals(text(yun, R.id.songWay) + " " + metres[d], fares[v][d] + "", text(yun, R.id.price));
			}
		}
		// After rl6 the add-height label reads 加重(5吨).
		assertEquals("加重(5吨)", text(yun, R.id.checkbox4_Tv));

		yun.findViewById(R.id.songWayRL).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.rl3);
		pickNorth(yun, R.id.endPlaceRL, 8500); // 小面包车: 35 + 3 * 4 = 47
		comeBack.setChecked(true);
		assertEquals("61.0", text(yun, R.id.price)); // 47 + round(14.1)
		comeBack.setChecked(false);
		assertEquals("47.0", text(yun, R.id.price));

		yun.findViewById(R.id.songWayRL).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.rl5); // 小货车 at 8500 m: 60 + 5 * 4 = 80
		CheckBox addHeight = (CheckBox) yun.findViewById(R.id.checkbox4);
		// Add-height adds 20, giving 100. Come-back then adds 30% of that, giving 130.
		addHeight.setChecked(true);
		assertEquals("100.0", text(yun, R.id.price));
		comeBack.setChecked(true);
		assertEquals("130.0", text(yun, R.id.price));
		addHeight.setChecked(false);
		assertEquals("110.0", text(yun, R.id.price));
		comeBack.setChecked(false);
		assertEquals("80.0", text(yun, R.id.price));

		addHeight.setChecked(true);
		comeBack.setChecked(true);
		pickNorth(yun, R.id.endPlaceRL, 6500); // options kept: 70 + 20, then + 27
		assertEquals("117.0", text(yun, R.id.price));
		yun.findViewById(R.id.songWayRL).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.rl3); // 小面包车 41: no add-height, + round(12.3)
		// Switching to a vehicle without add-height unchecks that option.
		assertFalse(addHeight.isChecked());
		assertEquals("53.0", text(yun, R.id.price));
		comeBack.setChecked(false);
		assertEquals("41.0", text(yun, R.id.price));
	}

	@Test
	public void publishStopsWaitingWhenLocationFails() {
		loginAs("13800000001");
		// null clears the property so no location comes back; the other value is a record without
		// an address.
		String[] locations = { null, "23.1064,113.3245,广东省,广州市," };
		for (Class<? extends Activity> type : new Class[] { SongDetailActivity.class, YunDetailActivity.class }) {
			for (String location : locations) {
				if (location == null) {
					System.clearProperty("baidu.location");
				} else {
					System.setProperty("baidu.location", location);
				}
				// The detail screens are built directly with a floor count and a delivery way as
				// extras.
				Intent intent = new Intent().putExtra("HeightNum", "1").putExtra("songWay", "不限");
				Activity detail = Robolectric.buildActivity(type, intent).setup().get();
				((EditText) detail.findViewById(R.id.startName)).setText("张三");
				((EditText) detail.findViewById(R.id.startPhone)).setText("13811112222");
				((EditText) detail.findViewById(R.id.endName)).setText("李四");
				((EditText) detail.findViewById(R.id.endPhone)).setText("13833334444");
				detail.findViewById(R.id.sure).performClick();
				// The test waits for the error toast; by then the waiting dialog must be closed.
				waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
				assertEquals("定位失败,请检查网络和定位权限是否开启!", ShadowToast.getTextOfLatestToast());
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
				// The toast is reset so the next round waits for its own toast.
				ShadowToast.reset();
			}
		}
	}

	/** Opens the time dialog and walks the hour wheel: its labels for today. */
	private static List<String> todayHours(Activity form, Dialog[] opened) {
		// Child 2 of the wheel holds the label currently read, and child 3 is the one below it.
		// Clicking child 3 advances the wheel, and the walk stops once child 3 is no longer
		// visible. The dialog is handed out through the array.
		form.findViewById(R.id.timeRL).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		opened[0] = d;
		ViewGroup wheel = (ViewGroup) d.findViewById(R.id.city);
		List<String> seen = new ArrayList<String>();
		while (true) {
			seen.add(((TextView) wheel.getChildAt(2).findViewById(R.id.city_name)).getText().toString());
			View below = wheel.getChildAt(3);
			if (below.getVisibility() != View.VISIBLE) {
				return seen;
			}
			below.performClick();
		}
	}

	@Test
	public void timeWheelOffersNowThenLaterHoursToday() {
		loginAs("13800000001");
		List<Activity> forms = new ArrayList<Activity>();
		forms.add(Robolectric.buildActivity(SongActivity.class).setup().get());
		forms.add(Robolectric.buildActivity(YunActivity.class).setup().get());
		for (Activity form : forms) {
			// The hour is read again for each form. The expected list is 立即, then every later hour
			// of today as a two-digit 点 label; at hour 23 it is 立即 alone.
			int now = Integer.parseInt(TimeUtil.getHour());
			List<String> expected = new ArrayList<String>();
			expected.add("立即");
			for (int h = now + 1; h < 24; h++) {
				expected.add(String.format("%02d点", h));
			}
			Dialog[] dialog = new Dialog[1];
			assertEquals(form.getClass().getSimpleName(), expected, todayHours(form, dialog));
			// With a later hour selected the minute wheel's middle row shows 00分. At hour 23 there
			// is no minute, so it is empty.
			View minute = ((ViewGroup) dialog[0].findViewById(R.id.area)).getChildAt(2);
			assertEquals(now == 23 ? "" : "00分", texts(minute).trim());
			click(dialog[0], R.id.sure);
			// Confirming at the last hour sets the field to today's date and 23:00, or to 立即 when
			// no later hour existed.
			assertEquals(now == 23 ? "立即" : TimeUtil.getStringDateShort() + " 23:00", text(form, R.id.time));
		}
	}
}
