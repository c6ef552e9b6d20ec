/*
 * Tests of the invitation screen against the seeded accounts: showing the user's own code,
 * accepting another user's, refusing an empty code, one's own code and a second acceptance, and
 * the message shown when the session token was replaced by a login elsewhere. Server-side effects
 * are checked by reading the acceptedCode field in the server's account data.
 */
package com.cyvolor.dongdongshou;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.cyvolor.dongdongshou.activity.InvitationActivity;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InvitationTest extends AppTestBase {

	private static InvitationActivity open(String account) {
		loginAs(account);
		return Robolectric.buildActivity(InvitationActivity.class).setup().get();
	}

	private static void submit(InvitationActivity screen, String code, String toast) {
		((EditText) screen.findViewById(R.id.code)).setText(code);
		// Cleared first so the wait below sees only the toast of this submit.
		ShadowToast.reset();
		screen.findViewById(R.id.sure).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static JsonObject account(int index) {
		// Reads live server data; the index is the account's place in the seeded accounts array,
		// e.g. 1 for the account the first test logs in as.
		return SERVER.data().getAsJsonArray("accounts").get(index).getAsJsonObject();
	}

	@Test
	public void showsOwnCodeAndAcceptsAnother() {
		InvitationActivity screen = open("13800000002");
		TextView mine = (TextView) screen.findViewById(R.id.mycode);
		waitFor(() -> mine.getText().length() > 0);
		assertEquals("DDS1002", mine.getText().toString());
		submit(screen, "DDS1001", "接受邀请成功！");
		assertEquals("DDS1001", account(1).get("acceptedCode").getAsString());
	}

	@Test
	public void refusesEmptyOwnAndSecondCode() {
		InvitationActivity screen = open("13800000003");
		submit(screen, "", "邀请码不能为空！");
		// The app's own check catches the empty code; the other refusals come from the server,
		// with its code appended to the message.
		submit(screen, "DDS1003", "用户已存在！507");
		submit(screen, "DDS1002", "该账号已经接收了邀请！528");
		// The refusals leave the code this account already had, so DDS1001 must still be stored.
		assertEquals("DDS1001", account(2).get("acceptedCode").getAsString());
	}

	@Test
	public void oldTokenIsTurnedAway() throws Exception {
		loginAs("13800000001");
		// the same account logs in elsewhere
		HttpURLConnection other = (HttpURLConnection) new URL(SERVER.base() + "/Arrive/accountController/userLogin").openConnection();
		other.setDoOutput(true);
		other.getOutputStream().write("account=13800000001&password=123456".getBytes("UTF-8"));
		assertEquals(200, other.getResponseCode());
		Robolectric.buildActivity(InvitationActivity.class).setup();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("账号已在别处登陆，请重新登陆！501", ShadowToast.getTextOfLatestToast());
	}
}
