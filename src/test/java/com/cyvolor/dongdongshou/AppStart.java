/*
 * Starts the app as the launcher does, waits until the home screen has filled its advert
 * container, then prints every shown text and saves a PNG of the whole window. The server,
 * location and place settings it runs against come from AppTestBase.
 */
package com.cyvolor.dongdongshou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=AppStart` launches the app as the launcher does, waits for the home screen,
 * prints its texts and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cyvolor.dongdongshou");
		// The activity class is taken from the launch intent, so the test follows whatever the
		// manifest names as launcher.
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		final ViewGroup adverts = activity.findViewById(R.id.linearContainer);
		waitFor(() -> adverts.getChildCount() > 0);
		// The pause gives background loads time to finish; the waitFor that follows idles the main
		// looper once so their results are applied before drawing.
		Thread.sleep(500);
		waitFor(() -> true);
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + main.getSimpleName() + " ==\n" + texts(root));
		// Drawn into a bitmap of the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/home.png");
	}
}
