/*
 * Covers paying for an order and rating its courier: choosing a courier, picking a coupon, paying
 * with the pay password, refused payments, failing refreshes and load-more, and posting a comment.
 * Robolectric only records started activities and results, so each step builds the next screen
 * from the last started Intent with next and hands results back with receiveResult. The order of
 * those calls therefore mirrors the real screen flow. detailIntent and order come from
 * OrderDetailTest, and balance, like the checks on orders and trades, reads the test server's
 * stored data.
 */
package com.cyvolor.dongdongshou;

import static com.cyvolor.dongdongshou.OrderDetailTest.detailIntent;
import static com.cyvolor.dongdongshou.OrderDetailTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolor.dongdongshou.activity.ChooseCourierListActivity;
import com.cyvolor.dongdongshou.activity.CouponCanUseListActivity;
import com.cyvolor.dongdongshou.activity.OrderDetailSongActivity;
import com.cyvolor.dongdongshou.activity.OrderReceiverActivity;
import com.cyvolor.dongdongshou.activity.PayActivity;
import com.cyvolor.dongdongshou.activity.SubmitCommentActivity;
import com.cyvolor.dongdongshou.entry.OrderStatus;
import com.cyvolor.dongdongshou.util.XListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayCommentTest extends AppTestBase {

	/**
	 * Checks the class of the screen the activity just started, then builds that screen from its
	 * Intent and runs setup on it.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The texts of every row of the list, as its adapter shows them. */
	private static String rows(ListView list) {
		// Each position, including an XListView's header and footer, is rendered anew with a null
		// convertView, and its texts are concatenated.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(texts(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}

	/** The list's pull-down header (0) or pull-up footer (last) text. */
	private static TextView edge(XListView list, int position) {
		// Each of these edge views is a ViewGroup whose first child is the status text.
		return (TextView) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0);
	}

	private static double balance() {
		// Reads the balance of the first account in the server's store.
		return SERVER.data().getAsJsonArray("accounts").get(0).getAsJsonObject().get("balance").getAsDouble();
	}

	@Test
	public void chooseCourierThenPayWithCoupon() {
		loginAs("13800000001");
		OrderDetailSongActivity details = Robolectric.buildActivity(OrderDetailSongActivity.class,
				detailIntent(OrderStatus.WAIT_FOR_CHOICE, "5011")).setup().get();
		// In WAIT_FOR_CHOICE the detail's main button reads 选择快递员 and opens the courier list.
		TextView sure = (TextView) details.findViewById(R.id.sure);
		assertEquals("选择快递员", sure.getText().toString());
		sure.performClick();
		ChooseCourierListActivity choose = next(details, ChooseCourierListActivity.class);
		ListView couriers = (ListView) choose.findViewById(R.id.xListView);
		waitFor(() -> couriers.getAdapter() != null);
		String shown = rows(couriers);
		assertTrue(shown, shown.contains("张师傅") && shown.contains("李师傅") && shown.contains("顺达快运"));
		// Adapter position 2 is the second courier, because the list's header takes position 0.
		couriers.getAdapter().getView(2, null, couriers).findViewById(R.id.choose).performClick(); // 李师傅
		waitFor(choose::isFinishing);
		// The choice finishes the list screen with RESULT_OK and the chosen courier's account. By
		// then the server has moved order 5011 to WAIT_FOR_PAY with that courier as receiver.
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		assertEquals("13900000002", shadowOf(choose).getResultIntent().getStringExtra("account"));
		assertEquals(OrderStatus.WAIT_FOR_PAY, order("5011").get("status").getAsString());
		assertEquals("2002", order("5011").get("receiverId").getAsString());
		// The result must be fed back by hand. The detail screen reacts by starting PayActivity,
		// which next then checks.
		shadowOf(details).receiveResult(choose.getIntent(), Activity.RESULT_OK, shadowOf(choose).getResultIntent());

		PayActivity pay = next(details, PayActivity.class);
		pay.findViewById(R.id.coupon).performClick();
		CouponCanUseListActivity coupons = next(pay, CouponCanUseListActivity.class);
		ListView list = (ListView) coupons.findViewById(R.id.xListView);
		waitFor(() -> list.getAdapter() != null);
		// Position 2 again skips the header, and with this coupon applied the pay screen shows
		// 6.0元 to pay.
		list.performItemClick(null, 2, 0); // coupon 7002, 10元
		assertTrue(coupons.isFinishing());
		shadowOf(pay).receiveResult(coupons.getIntent(), shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
		assertEquals("6.0元", ((TextView) pay.findViewById(R.id.realPrice)).getText().toString());
		((EditText) pay.findViewById(R.id.payPassword)).setText("888888");
		pay.findViewById(R.id.pay).performClick();
		waitFor(pay::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		// The pay screen's result goes back to the detail screen, which then shows 提货中 on its
		// button.
		shadowOf(details).receiveResult(pay.getIntent(), Activity.RESULT_OK, null);
		assertEquals("提货中", sure.getText().toString());

		// The 500 balance falls by the 6 paid, and the newest trade record carries that same
		// amount for account 1001.
		assertEquals(494, balance(), 0.001);
		assertEquals(OrderStatus.ORDER_PAIED, order("5011").get("status").getAsString());
		assertFalse(SERVER.data().getAsJsonArray("coupons").get(1).getAsJsonObject().get("used").getAsBoolean()); // 7002 spent
		JsonArray trades = SERVER.data().getAsJsonArray("trades");
		JsonObject trade = trades.get(trades.size() - 1).getAsJsonObject();
		assertEquals("1001", trade.get("accountId").getAsString());
		assertEquals(6, trade.get("money").getAsDouble(), 0.001);
	}

	@Test
	public void payRefusedForWrongPasswordOrLowBalance() {
		loginAs("13800000001");
		// Each case holds an order id, a pay password and the expected toast with the server's
		// state number. The first uses a password other than the one that succeeds in
		// chooseCourierThenPayWithCoupon, and the second uses that password on another order. Both
		// refusals leave the pay screen open, the order in WAIT_FOR_PAY and the balance at 500.
		String[][] cases = { { "5021", "123123", "请求失败！509" }, { "5022", "888888", "请求失败！510" } };
		for (String[] c : cases) {
			OrderDetailSongActivity details = Robolectric.buildActivity(OrderDetailSongActivity.class,
					detailIntent(OrderStatus.WAIT_FOR_PAY, c[0])).setup().get();
			details.findViewById(R.id.sure).performClick(); // 马上付款
			PayActivity pay = next(details, PayActivity.class);
			((EditText) pay.findViewById(R.id.payPassword)).setText(c[1]);
			pay.findViewById(R.id.pay).performClick();
			waitFor(() -> c[2].equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(pay.isFinishing());
			assertEquals(OrderStatus.WAIT_FOR_PAY, order(c[0]).get("status").getAsString());
		}
		assertEquals(500, balance(), 0.001);
	}

	@Test
	public void failedRefreshOrLoadMoreStopsSpinning() {
		loginAs("13800000001");
		OrderDetailSongActivity details = Robolectric.buildActivity(OrderDetailSongActivity.class,
				detailIntent(OrderStatus.WAIT_FOR_PAY, "5021")).setup().get();
		// Waits until the detail answer has filled the driver name before opening the courier
		// screen from it.
		waitFor(() -> "张师傅".equals(((TextView) details.findViewById(R.id.driverName)).getText().toString()));
		details.findViewById(R.id.courierMessage).performClick();
		// The three screens are built while their calls still work, so each gets a first page
		// before its list call is broken.
		List<Activity> screens = Arrays.asList(next(details, OrderReceiverActivity.class),
				Robolectric.buildActivity(ChooseCourierListActivity.class, new Intent().putExtra("orderId", "5011")).setup().get(),
				Robolectric.buildActivity(CouponCanUseListActivity.class).setup().get());
		SERVER.breakCall("evaluateController/getStaffEvaluateRecords", 500);
		SERVER.breakCall("orderController/getOrderReceiver", 500);
		SERVER.breakCall("userCouponController/getCouponOfPay", 500);
		for (Activity screen : screens) {
			XListView list = (XListView) screen.findViewById(R.id.xListView);
			waitFor(() -> list.getAdapter() != null);
			// A synthetic drag from y 0 to y 400 pulls the header far enough to start a refresh.
			// The header reads 正在刷新... at once and must return to 下拉刷新 once the failing answer
			// arrives.
			list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 400, 0));
			list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 400, 0));
			assertEquals("正在刷新...", edge(list, 0).getText().toString());
			waitFor(() -> "下拉刷新".equals(edge(list, 0).getText().toString()));
		}
		// the comments' pull-up
		XListView comments = (XListView) screens.get(0).findViewById(R.id.xListView);
		// The comments list's footer sits at the last adapter position. A click switches it to
		// 正在加载... synchronously, and the broken comments call must bring it back to 加载更多.
		TextView more = edge(comments, comments.getAdapter().getCount() - 1);
		more.performClick();
		assertEquals("正在加载...", more.getText().toString());
		waitFor(() -> "加载更多".equals(more.getText().toString()));
	}

	@Test
	public void courierEvaluationsAndNewComment() {
		loginAs("13800000001");
		OrderDetailSongActivity details = Robolectric.buildActivity(OrderDetailSongActivity.class,
				detailIntent(OrderStatus.WAIT_FOR_PAY, "5021")).setup().get();
		waitFor(() -> "张师傅".equals(((TextView) details.findViewById(R.id.driverName)).getText().toString()));
		details.findViewById(R.id.courierMessage).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		ActivityController<OrderReceiverActivity> controller = Robolectric.buildActivity(OrderReceiverActivity.class, intent).setup();
		OrderReceiverActivity receiver = controller.get();
		// The courier screen shows the driver name with a (个人) suffix and lists the existing
		// evaluations once its adapter is set.
		assertEquals("张师傅(个人)", ((TextView) receiver.findViewById(R.id.driverName)).getText().toString());
		ListView list = (ListView) receiver.findViewById(R.id.xListView);
		waitFor(() -> list.getAdapter() != null);
		String shown = rows(list);
		assertTrue(shown, shown.contains("送货上门，辛苦了") && shown.contains("速度很快"));

		// pinglun opens the comment form, and a successful submit finishes it with the 评论成功！
		// toast.
		receiver.findViewById(R.id.pinglun).performClick();
		SubmitCommentActivity submit = next(receiver, SubmitCommentActivity.class);
		((EditText) submit.findViewById(R.id.content)).setText("鲜花完好，谢谢");
		submit.findViewById(R.id.sure).performClick();
		waitFor(submit::isFinishing);
		assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
		// The new comment only shows once the courier screen is paused and resumed, so its list is
		// expected to reload on resume.
		controller.pause().resume();
		waitFor(() -> rows(list).contains("鲜花完好，谢谢"));
	}
}
