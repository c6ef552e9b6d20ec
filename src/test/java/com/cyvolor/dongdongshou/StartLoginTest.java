/*
 * Robolectric tests that launch the app the way the launcher does and walk through MainActivity's
 * tabs, LoginActivity, the update dialog with UpdateService, the site choice for a new account and
 * the home banner. Expected values come from the JSON data of SERVER and from the app's own UI
 * texts. start() builds MainActivity from the package's launch intent. tab() clicks a tab and runs
 * the main looper until it is idle, and started() takes the next activity intent the app fired.
 * Steps that finish in the background are polled with waitFor instead of being asserted at once.
 */
package com.cyvolor.dongdongshou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolor.dongdongshou.activity.InvitationActivity;
import com.cyvolor.dongdongshou.activity.LoginActivity;
import com.cyvolor.dongdongshou.activity.MainActivity;
import com.cyvolor.dongdongshou.activity.MyWalletActivity;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.security.TripleDES;
import com.cyvolor.dongdongshou.service.UpdateService;
import com.cyvolor.dongdongshou.util.SharedPreferencesUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartLoginTest extends AppTestBase {
	/**
	 * shadowOf(app) records every activity started through this application, and started() reads
	 * that record.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The assertion makes each test begin at the activity a user would reach from the launcher.
	 * setup() takes MainActivity through create, start, resume and visible before it is returned.
	 */
	private ActivityController<MainActivity> start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	/**
	 * The click goes to the label's parent view, not to the label itself. Idling the main looper
	 * runs the posted work, so the tab switch is complete before the caller looks at any views.
	 */
	private static void tab(MainActivity main, int label) {
		((View) main.findViewById(label).getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call takes one intent off Robolectric's queue, oldest first. If nothing was started,
	 * getComponent is called on null and throws.
	 */
	private String started() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void startShowsThreeTabsAndOrdersAskForLogin() {
		MainActivity main = start().get();
		View song = main.findViewById(R.id.activity$home$song);
		assertTrue(song.isShown());
		// While logged out, the orders tab opens LoginActivity instead, so the orders view with
		// its indicator is never added and findViewById returns null.
		tab(main, R.id.tv2);
		assertEquals(LoginActivity.class.getName(), started());
		assertNull(main.findViewById(R.id.indicator));
		loginAs("13800000001");
		// After loginAs, the same click shows the orders page, which holds the 待接单 label and hides
		// the home content.
		tab(main, R.id.tv2);
		View orders = main.findViewById(R.id.indicator);
		assertTrue(orders.isShown() && texts(orders).contains("待接单") && !song.isShown());
		tab(main, R.id.tv3);
		assertTrue(main.findViewById(R.id.wallet).isShown() && !orders.isShown());
	}

	@Test
	public void loginSavesCredentialsAndNextStartLogsInByItself() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.account)).setText("13800000001");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		// Login completes asynchronously, so the test polls LoginEntry rather than checking right
		// after the click.
		login.findViewById(R.id.login).performClick();
		waitFor(() -> LoginEntry.Instance().isLogin());
		assertTrue(login.isFinishing());
		assertEquals("1001", LoginEntry.Instance().getId());
		// The saved password must differ from the typed one and decrypt back to it with TripleDES.
		String saved = new SharedPreferencesUtil(app).getString("password", "");
		assertFalse(saved.equals("123456"));
		assertEquals("123456", TripleDES.decryptIfNotEmptyStr(saved));
		resetState(); // the app starts again: no login in memory
		// Only the saved credentials remain, so the login that follows has to come from start-up
		// alone. The token must equal the one SERVER holds for its first account.
		start();
		waitFor(() -> LoginEntry.Instance().isLogin());
		assertEquals("13800000001", LoginEntry.Instance().getAccount());
		assertEquals(SERVER.data().getAsJsonArray("accounts").get(0).getAsJsonObject().get("token").getAsString(),
				LoginEntry.Instance().getAccess_token());
	}

	@Test
	public void loginRejectsEmptyFieldsAndWrongPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View button = login.findViewById(R.id.login);
		button.performClick();
		assertEquals("请输入账号！", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.account)).setText("13800000001");
		button.performClick();
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.password)).setText("654321");
		button.performClick();
		// The toast for the wrong password arrives only after the server answers, so it is polled.
		waitFor(() -> "登录失败！503".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(LoginEntry.Instance().isLogin() || login.isFinishing());
	}

	@Test
	public void newerVersionOffersUpdateAndDownloadsIt() throws Exception {
		SharedPreferencesUtil sp = new SharedPreferencesUtil(app);
		sp.saveString("username", "13800000001");
		sp.saveString("password", TripleDES.encryptIfNotEmptyStr("123456"));
		SERVER.data().getAsJsonObject("version").addProperty("versionName", "2.0.1"); // the code decides, not the name
		MainActivity main = start().get();
		// The update dialog appears asynchronously after start-up, so the test polls for it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本号：2.0.1", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.sure).performClick();
		// Pressing sure must start UpdateService with the APK address under SERVER.base() in the
		// apkURL extra.
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals(SERVER.base() + "/Arrive/files/dongdongshou.apk", service.getStringExtra("apkURL"));
		// Robolectric only records started services and does not run them, so the service is
		// created and given start id 1 by hand.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		// A one-element array lets the lambda store the intent it found, because a captured local
		// must be effectively final.
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file handed to the installer must match the APK in the stub server folder byte for
		// byte. The relative path only resolves from the project root.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/com/cyvolor/dongdongshou/server/files/dongdongshou.apk").toPath()),
				Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}

	@Test
	public void accountWithoutSiteChoosesOneNearby() {
		start();
		assertEquals("广州市", LoginEntry.Instance().getLocCity());
		// The second account has no site, so a site list dialog is expected. The poll checks for
		// the list view because the latest dialog may be a different one.
		loginAs("13800000002");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView sites = (ListView) dialog.findViewById(R.id.listView);
		assertEquals(3, sites.getAdapter().getCount());
		// Position 1 selects the second of the three sites. After sure, SERVER's record for
		// account 1 must name 海珠站.
		sites.performItemClick(null, 1, 1);
		dialog.findViewById(R.id.sure).performClick();
		waitFor(() -> SERVER.data().getAsJsonArray("accounts").get(1).getAsJsonObject().has("siteAccount"));
		assertEquals("海珠站", SERVER.data().getAsJsonArray("accounts").get(1).getAsJsonObject().get("siteAccount").getAsString());
	}

	@Test
	public void homeBannerHasOnePagePerAdvert() {
		ViewGroup banner = (ViewGroup) start().get().findViewById(R.id.linearContainer);
		// The banner is filled only once the adverts have loaded. The pager is the first child of
		// the banner's first child, with one page per advert.
		waitFor(() -> banner.getChildCount() > 0);
		ViewPager pager = (ViewPager) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
		assertEquals(SERVER.data().getAsJsonArray("adverts").size(), pager.getAdapter().getCount());
	}

	@Test
	public void meTabFollowsLoginAndOpensWalletAndInvitation() {
		ActivityController<MainActivity> controller = start();
		MainActivity main = controller.get();
		tab(main, R.id.tv3);
		View login = main.findViewById(R.id.login);
		assertEquals(View.VISIBLE, login.getVisibility());
		for (int row : new int[] { R.id.wallet, R.id.invitation }) {
			// Resetting the toast makes each row be judged by its own toast, not the previous
			// row's.
			ShadowToast.reset();
			main.findViewById(row).performClick();
			assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
		}
		login.performClick();
		assertEquals(LoginActivity.class.getName(), started());
		// logged in while the tab is hidden: showing it again shows the account
		tab(main, R.id.tv1);
		loginAs("13800000001");
		tab(main, R.id.tv3);
		// Returning to the me tab after logging in must hide the login button and show the account
		// number.
		assertEquals(View.GONE, login.getVisibility());
		assertTrue(texts(main.findViewById(R.id.content)).contains("13800000001"));
		main.findViewById(R.id.wallet).performClick();
		assertEquals(MyWalletActivity.class.getName(), started());
		main.findViewById(R.id.invitation).performClick();
		assertEquals(InvitationActivity.class.getName(), started());
	}
}
