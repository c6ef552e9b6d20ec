/*
 * Base for the app tests: it starts ArriveServer once when the class loads, points the app's
 * server, city API, location and place-search settings at it through system properties, and before
 * every test resets the server data and the app's process-wide singletons. The helpers log in
 * through the real login screen, run the main looper until a condition holds, and gather the
 * visible texts of a view tree.
 */
package com.cyvolor.dongdongshou;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvolor.dongdongshou.activity.LoginActivity;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.server.ArriveServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Runs the app against the backend replacement on 127.0.0.1, with the device stand-ins set at this machine.
 */
public abstract class AppTestBase {
	/**
	 * Static, so one server serves every test in the JVM; per-test state is cleared in resetState
	 * instead of restarting it.
	 */
	protected static final ArriveServer SERVER = ArriveServer.start();
	protected static final String LOCATION = "23.1064,113.3245,广东省,广州市,广东省广州市海珠区阅江西路222号";

	static {
		System.setProperty("dongdongshou.server", SERVER.base());
		System.setProperty("dongdongshou.cityApi", SERVER.base());
		System.setProperty("baidu.location", LOCATION);
		// Resolved now against the working directory, so later reads of the property get an
		// absolute path.
		System.setProperty("baidu.places", new File("stubs/server/places.json").getAbsolutePath());
	}

	@Before
	public void resetState() throws Exception {
		SERVER.reset();
		// Set again each time because a test may change the location property.
		System.setProperty("baidu.location", LOCATION);
		Field instance = LoginEntry.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static LoginEntry instance makes every test start logged out.
		instance.set(null, null);
		// a new app process: no receivers left from the activities of earlier tests
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}

	/** Logs in through LoginActivity with the seed's password, as a user does. */
	protected static void loginAs(String account) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.login).performClick();
		// The login answer arrives through the main looper, so this blocks until LoginEntry
		// reports it.
		waitFor(() -> LoginEntry.Instance().isLogin());
	}

	/** Lets the main looper run until the condition holds (the app's HTTP answers arrive on it). */
	protected static void waitFor(BooleanSupplier condition) {
		// Ten-second deadline; the condition is checked after each idle, so results posted from
		// other threads are run before it is tested.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The texts of the shown TextViews under a view, one string. */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A hidden view's whole subtree is skipped, even children that are themselves VISIBLE.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// EditTexts and buttons are TextViews too, so their texts are included, depth first; empty
		// texts add nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
