/*
 * Tests of OrderDetailSongActivity and OrderDetailMaiActivity: republishing and cancelling,
 * courier info and calling, photos and their viewer, and downloading and playing audio. Each
 * detail intent is made by tapping the order in OrderStatusTestFragment's list, so the extras the
 * screens read are the ones the list itself puts in. Server state is read, and edited where a test
 * needs it, through order().
 */
package com.cyvolor.dongdongshou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyvolor.dongdongshou.activity.BigImageShowActivity;
import com.cyvolor.dongdongshou.activity.OrderDetailMaiActivity;
import com.cyvolor.dongdongshou.activity.OrderDetailSongActivity;
import com.cyvolor.dongdongshou.activity.OrderFinishPhotoWatchActivity;
import com.cyvolor.dongdongshou.activity.OrderReceiverActivity;
import com.cyvolor.dongdongshou.activity.OrderStatusTestFragment;
import com.cyvolor.dongdongshou.entry.OrderEntry;
import com.cyvolor.dongdongshou.entry.OrderReceiverEntry;
import com.cyvolor.dongdongshou.entry.OrderStatus;
import com.cyvolor.dongdongshou.server.ArriveServer;
import com.cyvolor.dongdongshou.util.XListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest extends AppTestBase {

	/** The details intent the orders list (OrderStatusTestFragment) starts for a tap on the order. */
	static Intent detailIntent(String status, String orderId) {
		// A bare FragmentActivity hosts the list fragment for the given status in its content
		// view.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		OrderStatusTestFragment fragment = OrderStatusTestFragment.newInstance(status);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		waitFor(() -> fragment.getView() != null && ((XListView) fragment.getView().findViewById(R.id.xListView)).getAdapter() != null);
		XListView list = (XListView) fragment.getView().findViewById(R.id.xListView);
		ListAdapter adapter = list.getAdapter();
		// Every order with the id is clicked; if none matches, nothing is started and null is
		// returned.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof OrderEntry && ((OrderEntry) adapter.getItem(i)).getId().equals(orderId)) {
				list.performItemClick(null, i, 0);
			}
		}
		return shadowOf(host).getNextStartedActivity();
	}

	/**
	 * Returns the JSON object held in the server's data, so the courier test's edit to it changes
	 * what the server answers; null when no order has the id.
	 */
	static JsonObject order(String id) {
		for (int i = 0; i < SERVER.data().getAsJsonArray("orders").size(); i++) {
			JsonObject o = SERVER.data().getAsJsonArray("orders").get(i).getAsJsonObject();
			if (o.get("id").getAsString().equals(id)) {
				return o;
			}
		}
		return null;
	}

	@Test
	public void republishAndCancelUntilPaid() {
		loginAs("13800000001");
		OrderDetailSongActivity details = Robolectric.buildActivity(OrderDetailSongActivity.class,
				detailIntent(OrderStatus.ORDER_REQUESTED, "5001")).setup().get();
		TextView sure = (TextView) details.findViewById(R.id.sure);
		assertEquals("重新发布", sure.getText().toString());
		long created = order("5001").get("createDate").getAsLong();
		sure.performClick();
		waitFor(() -> "订单已重新发布！".equals(ShadowToast.getTextOfLatestToast()));
		// Republishing must move the order's createDate forward.
		assertTrue(order("5001").get("createDate").getAsLong() > created);

		details.findViewById(R.id.cancelOrder).performClick();
		// The confirm dialog is the latest AlertDialog; its sure button cancels on the server and
		// closes the screen.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要取消订单吗？", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.sure).performClick();
		waitFor(details::isFinishing);
		assertEquals("取消订单成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(OrderStatus.ORDER_BEEN_CANCELED, order("5001").get("status").getAsString());

		// a paid order offers no cancel
		OrderDetailMaiActivity paid = Robolectric.buildActivity(OrderDetailMaiActivity.class,
				detailIntent(OrderStatus.ORDER_PAIED, "5031")).setup().get();
		assertEquals("提货中", ((TextView) paid.findViewById(R.id.sure)).getText().toString());
		assertEquals(View.GONE, paid.findViewById(R.id.cancelOrder).getVisibility());
	}

	@Test
	public void courierInfoAndCall() {
		loginAs("13800000001");
		OrderDetailSongActivity details = Robolectric.buildActivity(OrderDetailSongActivity.class,
				detailIntent(OrderStatus.ORDER_PICK_UP, "5041")).setup().get();
		TextView driver = (TextView) details.findViewById(R.id.driverName);
		// The courier data load asynchronously, and the driver's name shows once they arrive.
		waitFor(() -> "张师傅".equals(driver.getText().toString()));

		details.findViewById(R.id.courierMessage).performClick();
		Intent info = shadowOf(details).getNextStartedActivity();
		assertEquals(OrderReceiverActivity.class.getName(), info.getComponent().getClassName());
		// The info screen gets the whole OrderReceiverEntry as a serializable extra, carrying the
		// first staff's driver account and the order id.
		OrderReceiverEntry receiver = (OrderReceiverEntry) info.getSerializableExtra("orderReceiverListData");
		assertEquals("13900000001", receiver.getStaffs().get(0).getDriver().getAccount().getAccount());
		assertEquals("5041", receiver.getOrder().getId());

		details.findViewById(R.id.telphone).performClick();
		Intent call = shadowOf(details).getNextStartedActivity();
		// The phone button dials the driver's account number directly with ACTION_CALL.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000001", call.getDataString());

		// a cancelled order that no courier took opens no courier info, in both details screens
		order("5071").add("staffs", new JsonArray());
		// With staffs emptied on the server, the section stays visible but a tap must start
		// nothing in either screen; the same intent serves both.
		Intent cancelled = detailIntent(OrderStatus.ORDER_BEEN_CANCELED, "5071");
		for (Class<? extends Activity> screen : Arrays.asList(OrderDetailSongActivity.class, OrderDetailMaiActivity.class)) {
			Activity shown = Robolectric.buildActivity(screen, cancelled).setup().get();
			assertEquals(View.VISIBLE, shown.findViewById(R.id.courierMessageLL).getVisibility());
			shown.findViewById(R.id.courierMessage).performClick();
			assertNull(shadowOf(shown).getNextStartedActivity());
		}
	}

	@Test
	public void photosOpenBigImageAndFinishViewer() {
		loginAs("13800000001");
		Intent intent = detailIntent(OrderStatus.ORDER_ACCOMPLISHED, "5051");
		OrderDetailSongActivity details = Robolectric.buildActivity(OrderDetailSongActivity.class, intent).setup().get();
		((GridView) details.findViewById(R.id.pickup_gridview)).performItemClick(null, 0, 0);
		Intent big = shadowOf(details).getNextStartedActivity();
		assertEquals(BigImageShowActivity.class.getName(), big.getComponent().getClassName());
		// Pickup photo 0 opens the big-image screen with a full URL built on the server base.
		assertEquals(SERVER.base() + "/Arrive/files/pick1.png", big.getStringExtra("imageUrl"));
		((GridView) details.findViewById(R.id.finish_gridview)).performItemClick(null, 1, 1);
		assertEquals(SERVER.base() + "/Arrive/files/finish2.png", shadowOf(details).getNextStartedActivity().getStringExtra("imageUrl"));

		// the finish-photo viewer with the order's finish photos
		OrderFinishPhotoWatchActivity watch = Robolectric.buildActivity(OrderFinishPhotoWatchActivity.class,
				new Intent().putExtra("orderFinishImgs", intent.getStringExtra("orderFinishImgs"))).setup().get();
		ViewPager pager = (ViewPager) watch.findViewById(R.id.id_viewpager);
		TextView number = (TextView) watch.findViewById(R.id.currentNumber);
		// The viewer reads the finish photos from the detail intent's orderFinishImgs extra; two
		// photos give two pages and a 1-based counter.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("1/2", number.getText().toString());
		waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
		// Each page's tag holds its image URL.
		assertEquals(SERVER.base() + "/Arrive/files/finish1.png", pager.getChildAt(0).getTag());
		pager.setCurrentItem(1);
		assertEquals("2/2", number.getText().toString());
	}

	@Test
	public void audioDownloadsAndPlays() throws Exception {
		loginAs("13800000001");
		// A one-element array lets the lambda hand back the player's shadow.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, shadow) -> {
			// EMULATE makes calls made in a wrong state behave as on a device instead of being
			// ignored.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			player[0] = shadow;
		});
		ActivityController<OrderDetailMaiActivity> controller = Robolectric.buildActivity(OrderDetailMaiActivity.class,
				detailIntent(OrderStatus.ORDER_PAIED, "5031")).setup();
		OrderDetailMaiActivity details = controller.get();
		String path = Environment.getExternalStorageDirectory().getPath() + "/dongdongshou/downloadRecord/voice1.mp3";
		// Media info is registered for the path the download is saved to, so preparing that file
		// succeeds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo());
		details.findViewById(R.id.audioLL).performClick();
		ImageView icon = (ImageView) details.findViewById(R.id.audio_icon);
		// The play icon must show, and the saved file must equal the bundled voice1.mp3 byte for
		// byte.
		waitFor(() -> icon.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.z_noicestart, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertArrayEquals(ArriveServer.class.getResourceAsStream("files/voice1.mp3").readAllBytes(),
				Files.readAllBytes(new File(path).toPath()));
		// a second tap while it plays plays it again
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		// A tap while playing must leave the player started again.
		details.findViewById(R.id.audioLL).performClick();
		waitFor(() -> icon.getVisibility() == View.VISIBLE);
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		// the screen closed while the audio downloads: its end comes to no player
		details.findViewById(R.id.audioLL).performClick();
		// Destroyed right after the third tap while its download runs; the 1.5 s wait lets the
		// download end, and the test only needs nothing to fail once it finds the screen gone.
		controller.destroy();
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}
}
