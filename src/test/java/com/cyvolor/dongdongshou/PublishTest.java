/*
 * Publishes buy and help orders the way a user does, either by holding the record button or by
 * filling the text form, then picking a destination and confirming. Each test checks the order the
 * test server stored. record and publish chain the steps: record yields the fill screen the
 * recording opens, and publish feeds that screen an address result, confirms and returns the
 * newest stored order. A third test makes the location lookup fail through a system property and
 * checks that the waiting dialog closes with an error toast.
 */
package com.cyvolor.dongdongshou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolor.dongdongshou.activity.HelpActivity;
import com.cyvolor.dongdongshou.activity.HelpHasAudioFillActivity;
import com.cyvolor.dongdongshou.activity.MaiActivity;
import com.cyvolor.dongdongshou.activity.MaiHasAudioFillActivity;
import com.cyvolor.dongdongshou.activity.MaiNoAudioFillActivity;
import com.cyvolor.dongdongshou.activity.MainActivity;
import com.cyvolor.dongdongshou.activity.SuccessTipActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublishTest extends AppTestBase {

	@Test
	public void buyOrderByAudioAndByText() throws Exception {
		loginAs("13800000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.activity$home$mai).performClick();
		MaiActivity mai = next(main, MaiActivity.class);

		// The audio buy order is stored with volume 50000 and the chosen destination. The
		// recording it uploaded is fetched back through the server base and must have the expected
		// length.
		JsonObject audio = publish(record(mai, MaiHasAudioFillActivity.class), "天河城");
		assertEquals(50000, audio.get("volume").getAsInt());
		assertEquals("天河城", audio.get("destinationDetail").getAsString());
		try (InputStream in = new URL(SERVER.base() + audio.get("fileURL").getAsString()).openStream()) {
			assertEquals(417 * 38, in.readAllBytes().length);
		}

		// The no-audio path stores volume 20000 with the typed goods name and no file URL.
		mai.findViewById(R.id.noAudio).performClick();
		MaiNoAudioFillActivity text = next(mai, MaiNoAudioFillActivity.class);
		((EditText) text.findViewById(R.id.goodName)).setText("矿泉水");
		((EditText) text.findViewById(R.id.startPlace)).setText("便利店");
		JsonObject order = publish(text, "广州塔");
		assertEquals(20000, order.get("volume").getAsInt());
		assertEquals("矿泉水", order.get("goodsName").getAsString());
		assertFalse(order.has("fileURL"));
	}

	@Test
	public void helpOrderShowsNearbyCouriersAndPublishesAudio() {
		loginAs("13800000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.activity$home$help).performClick();
		HelpActivity help = next(main, HelpActivity.class);
		// of the seed's couriers only 2004 (about 3.6 km) is within 5 km of the device
		TextView near = (TextView) help.findViewById(R.id.nearPerson);
		waitFor(() -> near.getText().toString().equals("周围有超过1位自由快递人为您帮忙"));

		// The create listener captures the shadow of the player the screen makes. EMULATE makes
		// calls in a wrong state behave as on a device instead of being ignored.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			player[0] = shadow;
		});
		// Without a MediaInfo for its data source the shadow rejects setDataSource, so an empty
		// MediaInfo is supplied for every source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		HelpHasAudioFillActivity fill = record(help, HelpHasAudioFillActivity.class);
		// 播放语音 tapped again while the recording plays plays it again
		fill.findViewById(R.id.playAudio).performClick();
		fill.findViewById(R.id.playAudio).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		JsonObject order = publish(fill, "珠江新城");
		// The help order is stored with volume 40000 and an mp3 file URL.
		assertEquals(40000, order.get("volume").getAsInt());
		assertTrue(order.get("fileURL").getAsString().endsWith(".mp3"));
	}

	@Test
	public void publishingStopsWaitingWhenLocationFailsOrHasNoAddress() {
		loginAs("13800000001");
		Intent audio = new Intent().putExtra("filePath", "help_record.mp3");
		// There are two failing locations: an empty value, and a record whose last field, the
		// address, is empty.
		for (String location : new String[] { "", "23.1064,113.3245,广东省,广州市," }) {
			System.setProperty("baidu.location", location);
			// The audio screens get a recording path in their Intent; the text screen needs none.
			for (Activity fill : new Activity[] { Robolectric.buildActivity(MaiHasAudioFillActivity.class, audio).setup().get(),
					Robolectric.buildActivity(MaiNoAudioFillActivity.class).setup().get(),
					Robolectric.buildActivity(HelpHasAudioFillActivity.class, audio).setup().get() }) {
				// Each screen has only some of these fields, so a field is filled only when
				// present.
				for (int id : new int[] { R.id.goodName, R.id.startPlace, R.id.endPlace }) {
					if (fill.findViewById(id) != null) {
						((TextView) fill.findViewById(id)).setText("广州塔");
					}
				}
				// Toasts are cleared so the toast checked below comes from this attempt.
				ShadowToast.reset();
				fill.findViewById(R.id.sure).performClick();
				// The confirm click shows a waiting dialog at once, and the failure must close it.
				assertTrue(ShadowDialog.getLatestDialog().isShowing());
				waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
				assertEquals("定位失败,请检查网络和定位权限是否开启!", ShadowToast.getTextOfLatestToast());
			}
		}
	}

	/** Holds the record button down and lets it go; returns the fill screen it opens. */
	private static <T extends Activity> T record(Activity screen, Class<T> fill) {
		View v = screen.findViewById(R.id.startAudio);
		// ACTION_DOWN on the record button shows audioDialog, and ACTION_UP ends the recording,
		// after which the screen starts the fill screen.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.audioDialog).getVisibility());
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
		return next(screen, fill);
	}

	/** Picks the destination as the address screen answers, publishes; returns the order the server stored. */
	private static JsonObject publish(Activity fill, String place) {
		fill.findViewById(R.id.endPlace).performClick();
		// The destination row starts the address picker, and its result is given by hand with the
		// place and coordinates 23.13, 113.32.
		Intent pick = shadowOf(fill).getNextStartedActivity();
		shadowOf(fill).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("addressDetail", place).putExtra("latitude", 23.13).putExtra("longitude", 113.32));
		fill.findViewById(R.id.sure).performClick();
		waitFor(fill::isFinishing);
		assertEquals(SuccessTipActivity.class.getName(), shadowOf(fill).getNextStartedActivity().getComponent().getClassName());
		JsonArray orders = SERVER.data().getAsJsonArray("orders");
		// The newest order is last in the store. The picked latitude must appear in its remark
		// JSON as end_la.
		JsonObject o = orders.get(orders.size() - 1).getAsJsonObject();
		assertEquals("1001", o.get("bookerId").getAsString());
		assertTrue(o.get("remark").getAsString().contains("\"end_la\":23.13"));
		return o;
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
