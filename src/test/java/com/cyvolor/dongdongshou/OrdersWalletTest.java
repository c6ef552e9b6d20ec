/*
 * Drives the order tabs of MainActivity, the wallet's trade list and the coupon list through
 * clicks under Robolectric, waiting for each answer from the test server. The tests check paging
 * by five rows, the extras passed to detail screens, and that rejected or failed loads stop their
 * spinners without losing rows. ordersTab logs in and opens the orders tab, and it must run first
 * because page and tab look up its ViewPager. page then selects a tab and waits until that tab's
 * list has an adapter. footer and items read through the HeaderViewListAdapter that XListView
 * wraps around its rows, and next turns the last started Intent into a live activity.
 */
package com.cyvolor.dongdongshou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.cyvolor.dongdongshou.activity.CouponListActivity;
import com.cyvolor.dongdongshou.activity.MainActivity;
import com.cyvolor.dongdongshou.activity.MyWalletActivity;
import com.cyvolor.dongdongshou.activity.OrderDetailMaiActivity;
import com.cyvolor.dongdongshou.activity.OrderDetailSongActivity;
import com.cyvolor.dongdongshou.activity.RechargeActivity;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.util.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersWalletTest extends AppTestBase {

	@Test
	public void ordersByStatusPageByFiveAndOpenTheirDetails() {
		ActivityController<MainActivity> c = ordersTab();
		MainActivity main = c.get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		// The pager holds eight status tabs, and the last one, index 7, is titled 已取消.
		assertEquals(8, pager.getAdapter().getCount());
		assertEquals("已取消", pager.getAdapter().getPageTitle(7));

		// 待接单: seven orders, newest first, five a page; the footer loads the other two
		XListView list = page(main, 0);
		assertEquals(5, items(list));
		assertTrue(texts(list).contains("文件袋"));
		footer(list).performClick();
		waitFor(() -> items(list) == 7);

		// Positions count the pull-down header as 0, so position 1 is the first row and position 7
		// is the seventh. Each click leaves one started Intent to read back.
		list.performItemClick(null, 1, 0);
		Intent song = shadowOf(main).getNextStartedActivity();
		assertEquals(OrderDetailSongActivity.class.getName(), song.getComponent().getClassName());
		assertEquals("5001", song.getStringExtra("orderId"));
		assertEquals("ORDER_REQUESTED", song.getStringExtra("status"));
		assertEquals("文件袋", song.getStringExtra("goodName"));
		list.performItemClick(null, 7, 0);
		assertEquals("5007", shadowOf(main).getNextStartedActivity().getStringExtra("orderId"));
		// The fifth row opens OrderDetailMaiActivity rather than the send detail screen, and its
		// file URL is made absolute by prefixing the server base.
		list.performItemClick(null, 5, 0);
		Intent mai = shadowOf(main).getNextStartedActivity();
		assertEquals(OrderDetailMaiActivity.class.getName(), mai.getComponent().getClassName());
		assertEquals("5005", mai.getStringExtra("orderId"));
		assertTrue(mai.getStringExtra("fileUrl").startsWith(SERVER.base()));

		// a tab shown again after the pager dropped its view starts again from the first page
		page(main, 1);
		// Moving two tabs away lets the pager drop tab 0's view. Coming back builds a new list
		// that holds only the first five rows, not the seven loaded earlier.
		page(main, 2);
		XListView again = page(main, 0);
		assertEquals(5, items(again));

		// an answer that arrives after the user left the screen is dropped
		LoginEntry.Instance().setAccess_token("stale");
		// The stale token makes the footer request come back rejected, and the activity is
		// destroyed before that answer arrives, so the late answer is handled after destroy inside
		// the test.
		footer(again).performClick();
		c.pause().stop().destroy();
		// The condition only turns true once a second has passed, so waitFor serves here as a
		// timed pause.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void failedOrderLoadsStopTheirSpinnersAndKeepThePage() {
		MainActivity main = ordersTab().get();
		XListView list = page(main, 0);
		TextView more = footer(list);
		// The real token is kept so it can be restored after the rejected request.
		String token = LoginEntry.Instance().getAccess_token();
		LoginEntry.Instance().setAccess_token("stale"); // logged in elsewhere: state 501
		more.performClick();
		// After the rejected call the footer text returns to 加载更多. Loading again with the real
		// token and reaching seven rows shows the second page was neither skipped nor counted as
		// loaded.
		waitFor(() -> "加载更多".equals(more.getText().toString()));
		LoginEntry.Instance().setAccess_token(token);
		more.performClick();
		waitFor(() -> items(list) == 7);

		// With getMyOrders answering 500, both the footer load and the first load of tab 3, which
		// uses the same call, must end with their spinners stopped.
		SERVER.breakCall("orderController/getMyOrders", 500);
		more.performClick();
		waitFor(() -> "加载更多".equals(more.getText().toString()));
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
		// tab returns null until the pager has built tab 3's fragment and view, so the check
		// guards against null first.
		waitFor(() -> tab(main, 3) != null && tab(main, 3).findViewById(R.id.progressbar).getVisibility() == View.GONE);
	}

	@Test
	public void failedWalletAndCouponLoadsStopTheirSpinnersAndKeepThePage() {
		loginAs("13800000001");
		// Both screens are built without an Intent and load their first pages on their own. Their
		// footers can only be read once both adapters exist.
		XListView trades = (XListView) Robolectric.buildActivity(MyWalletActivity.class).setup().get().findViewById(R.id.xListView);
		XListView coupons = (XListView) Robolectric.buildActivity(CouponListActivity.class).setup().get().findViewById(R.id.xListView);
		waitFor(() -> trades.getAdapter() != null && coupons.getAdapter() != null);
		TextView moreTrades = footer(trades), moreCoupons = footer(coupons);
		String token = LoginEntry.Instance().getAccess_token();
		LoginEntry.Instance().setAccess_token("stale");
		moreTrades.performClick();
		moreCoupons.performClick();
		// This is the first failure kind: the stale token rejects both footer loads, and each
		// footer must return to 加载更多.
		waitFor(() -> "加载更多".equals(moreTrades.getText().toString()) && "加载更多".equals(moreCoupons.getText().toString()));

		LoginEntry.Instance().setAccess_token(token);
		// This is the second failure kind: both list calls answer 500.
		SERVER.breakCall("tradeRecordController/getTradeRecords", 500);
		SERVER.breakCall("userCouponController/getUserCoupons", 500);
		moreTrades.performClick();
		moreCoupons.performClick();
		waitFor(() -> "加载更多".equals(moreTrades.getText().toString()) && "加载更多".equals(moreCoupons.getText().toString()));
		// After the reset a new login is needed, and its token must differ from the saved one
		// before the footers are used, so the final loads run with a fresh session.
		SERVER.reset();
		loginAs("13800000001");
		waitFor(() -> !token.equals(LoginEntry.Instance().getAccess_token()));
		moreTrades.performClick();
		moreCoupons.performClick();
		// Seven trades and six coupons are the totals once the second page is appended to the
		// first five rows.
		waitFor(() -> items(trades) == 7 && items(coupons) == 6);
	}

	@Test
	public void listOfFewerThanFiveHasNoLoadMore() {
		MainActivity main = ordersTab().get();
		XListView list = page(main, 2);
		// Tab 2 holds two orders, fewer than one page, so no footer view is added. Position 1 is
		// still the first row because the header sits at 0.
		assertEquals(2, items(list));
		assertEquals(0, list.getFooterViewsCount());
		list.performItemClick(null, 1, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals("5021", detail.getStringExtra("orderId"));
		assertEquals("13900000001", detail.getStringExtra("account"));
	}

	@Test
	public void walletTradesCouponsAndUnpaidRecharge() {
		loginAs("13800000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((View) main.findViewById(R.id.tv3).getParent()).performClick();
		// The label tv3 sits inside the clickable tab row, so the click goes to its parent. The
		// wallet button is awaited because it appears only once that tab's view is shown.
		waitFor(() -> main.findViewById(R.id.wallet) != null);
		main.findViewById(R.id.wallet).performClick();
		MyWalletActivity wallet = next(main, MyWalletActivity.class);
		XListView trades = (XListView) wallet.findViewById(R.id.xListView);
		waitFor(() -> trades.getAdapter() != null);
		// The seeded balance of 500 is shown as 500.0.
		assertEquals("500.0", ((TextView) wallet.findViewById(R.id.money)).getText().toString());
		assertEquals(5, items(trades));
		String records = texts(trades);
		// texts includes the header row, so the text starts with 下拉刷新 before the first record.
		assertTrue(records, records.startsWith("下拉刷新\n订单支付\n") && records.contains("40.0元"));

		wallet.findViewById(R.id.coupon).performClick();
		XListView coupons = (XListView) next(wallet, CouponListActivity.class).findViewById(R.id.xListView);
		waitFor(() -> coupons.getAdapter() != null);
		assertEquals(5, items(coupons));
		String shown = texts(coupons);
		assertTrue(shown, shown.contains("10.0元") && shown.contains("不可使用") && shown.contains("已过期"));

		wallet.findViewById(R.id.recharge).performClick();
		RechargeActivity recharge = next(wallet, RechargeActivity.class);
		assertEquals("500.0", ((TextView) recharge.findViewById(R.id.money)).getText().toString());
		((EditText) recharge.findViewById(R.id.amount)).setText("100");
		// A recharge of 100 ends with the 充值未支付！ toast and the screen stays open. The store keeps
		// balance 500 and its seven trade records, so nothing was credited or recorded.
		recharge.findViewById(R.id.recharge).performClick();
		waitFor(() -> "充值未支付！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(recharge.isFinishing());
		assertEquals(500, SERVER.data().getAsJsonArray("accounts").get(0).getAsJsonObject().get("balance").getAsInt());
		assertEquals(7, SERVER.data().getAsJsonArray("trades").size());
	}

	/**
	 * Clicks the parent of tv2 to open the orders tab, then waits for the ViewPager, which exists
	 * only once that tab's fragment view does. The controller is returned so a test can drive the
	 * lifecycle later.
	 */
	private static ActivityController<MainActivity> ordersTab() {
		loginAs("13800000001");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		((View) c.get().findViewById(R.id.tv2).getParent()).performClick();
		waitFor(() -> c.get().findViewById(R.id.viewpager) != null);
		return c;
	}

	/** Shows the tab of the given status and waits for its first page. */
	private static XListView page(MainActivity main, int position) {
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(position);
		// A one-element array lets the lambda hand the found list out, since a lambda can only
		// capture effectively final locals. The list is looked up again on each check because the
		// tab's view may not exist yet.
		XListView[] list = new XListView[1];
		waitFor(() -> {
			list[0] = tab(main, position) == null ? null : (XListView) tab(main, position).findViewById(R.id.xListView);
			return list[0] != null && list[0].getAdapter() != null;
		});
		return list[0];
	}

	/** The view of the tab of the given status, or null while it has none. */
	private static View tab(MainActivity main, int position) {
		// The fragment in R.id.content hosts the pager, whose pages are child fragments tagged
		// "android:switcher:<pager id>:<position>", the naming FragmentPagerAdapter uses. null
		// comes back until that page's fragment and view exist.
		Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.content);
		Fragment f = tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
		return f == null ? null : f.getView();
	}

	private static TextView footer(XListView list) {
		// The footer is the adapter's last position, built fresh from a null convertView. Its
		// first child is the text that shows 加载更多 or the loading state.
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		return (TextView) ((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0);
	}

	private static int items(XListView list) {
		// Counting the wrapped adapter leaves out the header and footer, so the result is the
		// number of data rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/**
	 * Robolectric records a started Intent instead of launching it, so the next screen is built
	 * from that Intent and taken through create, start and resume by setup.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
