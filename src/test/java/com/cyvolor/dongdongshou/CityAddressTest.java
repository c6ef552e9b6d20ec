/*
 * Robolectric tests of choosing a city and a sending address. They drive MainActivity,
 * CityListActivity, CitySearchActivity, AddressStartActivity and AddressMapActivity against the
 * seeded server data, passing each screen's result to the one that started it by hand with
 * receiveResult. The expected city orders, ids, list positions and texts all follow from the seed
 * and from the four header rows of the city list.
 */
package com.cyvolor.dongdongshou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolor.dongdongshou.activity.AddressMapActivity;
import com.cyvolor.dongdongshou.activity.AddressStartActivity;
import com.cyvolor.dongdongshou.activity.CityListActivity;
import com.cyvolor.dongdongshou.activity.CitySearchActivity;
import com.cyvolor.dongdongshou.activity.MainActivity;
import com.cyvolor.dongdongshou.activity.SongActivity;
import com.cyvolor.dongdongshou.entry.CityEntry;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CityAddressTest extends AppTestBase {

	/**
	 * Waits for the list's adapter, then runs 100 ms of delayed main-looper work so the screen is
	 * settled before clicking.
	 */
	private static CityListActivity openList(Intent intent) {
		CityListActivity list = Robolectric.buildActivity(CityListActivity.class, intent).setup().get();
		waitFor(() -> ((ListView) list.findViewById(R.id.listview)).getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list;
	}

	private static String result(Activity a) {
		Intent data = shadowOf(a).getResultIntent();
		// Formats code, city name and id, e.g. "-1 北京市/2" for RESULT_OK; an id of -1 means the
		// extra is missing.
		return shadowOf(a).getResultCode() + " " + data.getStringExtra("cityName") + "/" + data.getIntExtra("cityId", -1);
	}

	/**
	 * Only CityEntry items are named, so header rows in the adapter are skipped.
	 */
	private static String names(ListView view) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			Object item = view.getAdapter().getItem(i);
			if (item instanceof CityEntry) {
				sb.append(((CityEntry) item).getCatname()).append(' ');
			}
		}
		return sb.toString().trim();
	}

	@Test
	public void homeCityFromListHotCitiesAndSearch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView city = (TextView) main.findViewById(R.id.activity$home$city);
		// Before any choice the home screen shows the city from the location property.
		waitFor(() -> "广州市".equals(city.getText().toString())); // no city chosen yet: the located one
		city.performClick();
		Intent listIntent = shadowOf(main).getNextStartedActivity();
		CityListActivity list = openList(listIntent);
		assertTrue(texts(list.findViewById(R.id.listview)).contains("定位城市：广州市"));
		((ListView) list.findViewById(R.id.listview)).performItemClick(null, 4, 0);
		// Position 4 is the first city, 北京市, after the four header rows.
		assertEquals(Activity.RESULT_OK + " 北京市/2", result(list));
		// Handing the list's result to the home screen must update its label and store the id
		// under cityId in the dongdongshou preferences.
		shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("北京市", city.getText().toString());
		assertEquals(2, main.getSharedPreferences("dongdongshou", Context.MODE_PRIVATE).getInt("cityId", 0));
		// the next start keeps the chosen city when the location arrives
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A fresh MainActivity with the stored cityId must keep 北京市 after the located city
		// arrives.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("北京市", ((TextView) again.findViewById(R.id.activity$home$city)).getText().toString());

		// a hot city returns the server's id of the city
		list = openList(listIntent);
		((android.widget.GridView) list.findViewById(R.id.gridView)).performItemClick(null, 4, 0);
		// Hot-city grid position 4 is 杭州市, and the id must be the server's 7, not a grid index.
		assertEquals(Activity.RESULT_OK + " 杭州市/7", result(list));

		// the search screen's choice goes back through the list
		list = openList(listIntent);
		// Search is opened from the list, and its result relayed to the list must end the list
		// with the same result a direct pick gives.
		list.findViewById(R.id.search).performClick();
		Intent searchIntent = shadowOf(list).getNextStartedActivity();
		CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class, searchIntent).setup().get();
		((TextView) search.findViewById(R.id.search)).setText("xiamen");
		((ListView) search.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		shadowOf(list).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertEquals(Activity.RESULT_OK + " 厦门市/17", result(list));
		assertTrue(list.isFinishing());
	}

	@Test
	public void cityOrderAndLetterIndex() {
		CityListActivity list = openList(new Intent());
		ListView listView = (ListView) list.findViewById(R.id.listview);
		// first pinyin letter only, server order kept within a letter; polyphones read as in the city name
		assertEquals("北京市 重庆市 成都市 长沙市 长春市 大连市 东莞市 福州市 佛山市 广州市 贵阳市 杭州市 合肥市 海口市 哈尔滨市 "
				+ "呼和浩特市 济南市 昆明市 兰州市 拉萨市 南京市 南宁市 宁波市 青岛市 上海市 深圳市 沈阳市 石家庄市 苏州市 天津市 太原市 "
				+ "武汉市 乌鲁木齐市 无锡市 西安市 厦门市 西宁市 银川市 郑州市 珠海市", names(listView));

		// The letter bar has 29 equal labels (定位, 热门, 全部, then A to Z); touch turns a label index
		// into a y inside it.
		View bar = list.findViewById(R.id.letterListView);
		TextView overlay = null;
		// The letter overlay is a TextView added straight to the window manager, so it is looked
		// up there, the last TextView winning.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(list.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (v instanceof TextView) {
				overlay = (TextView) v;
			}
		}
		// "G" (labels 定位 热门 全部 A..Z: index 9): first G city is index 9, four headers above it
		touch(bar, 9);
		shadowOf(Looper.getMainLooper()).idle();
		// G is label 3 + 6 = 9; 广州市 is city 9 in the order above, and four header rows make it
		// list position 13.
		assertEquals(13, listView.getFirstVisiblePosition());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("G", overlay.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The overlay hides itself within 1.5 s.
		assertEquals(View.GONE, overlay.getVisibility());

		// "A": no city, nothing happens
		touch(bar, 3);
		shadowOf(Looper.getMainLooper()).idle();
		// No city starts with A, so neither the list position nor the overlay changes.
		assertEquals(13, listView.getFirstVisiblePosition());
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void cityListAnswerThatIsNoJsonClosesItsDialog() {
		// The city call answers 200 with a body that is not JSON; the loading dialog must still
		// close.
		SERVER.breakCall("/synth_do_action/city", 200);
		Robolectric.buildActivity(CityListActivity.class).setup();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static void touch(View bar, int label) {
		long t = SystemClock.uptimeMillis();
		// Middle of the label's band: label 9 on a 580-high bar gives y = 9.5 * 580 / 29 = 190;
		// DOWN and UP land on the same spot.
		float y = (label + 0.5f) * bar.getHeight() / 29;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
	}

	@Test
	public void citySearchPinyinThenNameAndEmpty() {
		// A city list is loaded first, the way search is reached in the app.
		openList(new Intent());
		CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class).setup().get();
		TextView key = (TextView) search.findViewById(R.id.search);
		ListView results = (ListView) search.findViewById(R.id.listview);
		key.setText("SHEN");
		// Pinyin matching ignores case, and every city whose pinyin contains the key matches, in
		// list order.
		assertEquals("深圳市 沈阳市", names(results));
		key.setText("chongqing");
		assertEquals("重庆市", names(results));
		// no pinyin contains it: names are searched, in list order
		key.setText("州");
		assertEquals("福州市 广州市 杭州市 兰州市 苏州市 郑州市", names(results));
		key.setText("");
		// Empty text clears the results.
		assertEquals(0, results.getAdapter().getCount());
	}

	@Test
	public void sendAddressFromSearchConfirmedOnMap() {
		SongActivity song = Robolectric.buildActivity(SongActivity.class).setup().get();
		song.findViewById(R.id.startPlaceRL).performClick();
		Intent startIntent = shadowOf(song).getNextStartedActivity();
		AddressStartActivity start = Robolectric.buildActivity(AddressStartActivity.class, startIntent).setup().get();
		// The current-location text comes from the location property set in AppTestBase.
		waitFor(() -> texts(start.findViewById(R.id.location)).contains("阅江西路"));
		assertEquals("当前位置：广东省广州市海珠区阅江西路222号", ((TextView) start.findViewById(R.id.location)).getText().toString());
		assertEquals("发货地址", ((TextView) start.findViewById(R.id.title)).getText().toString());

		((TextView) start.findViewById(R.id.searchText)).setText("天河");
		ListView pois = (ListView) start.findViewById(R.id.listview);
		// The place search answers from the places.json file named in AppTestBase, with one place
		// for this key.
		waitFor(() -> pois.getAdapter() != null && pois.getAdapter().getCount() == 1);
		pois.performItemClick(null, 0, 0);
		Intent mapIntent = shadowOf(start).getNextStartedActivity();
		assertEquals(AddressMapActivity.class.getName(), mapIntent.getComponent().getClassName());
		AddressMapActivity map = Robolectric.buildActivity(AddressMapActivity.class, mapIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("发货地址 天河城(天河区天河路208号)", ((TextView) map.findViewById(R.id.title)).getText() + " "
				+ ((TextView) map.findViewById(R.id.address)).getText());
		map.findViewById(R.id.sure).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());

		// Results are relayed by hand, map to address screen and address screen to SongActivity;
		// the coordinates are those of the chosen place, not of the device location.
		shadowOf(start).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		Intent back = shadowOf(start).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
		assertEquals("广东省 广州市 天河城(天河区天河路208号) 23.1321 113.3226", back.getStringExtra("province") + " "
				+ back.getStringExtra("city") + " " + back.getStringExtra("addressDetail") + " "
				+ back.getDoubleExtra("latitude", 0) + " " + back.getDoubleExtra("longitude", 0));
		shadowOf(song).receiveResult(startIntent, Activity.RESULT_OK, back);
		assertEquals("天河城(天河区天河路208号)", ((TextView) song.findViewById(R.id.startPlace)).getText().toString());
	}
}
