/*
 * Signs a user in from an account and password form. After both fields are checked as non-empty,
 * the two values are posted to the userLogin endpoint on BuildConfig.SERVER. A reply with state 0
 * and a "response_data_key" object stores the credentials in shared preferences and fills the
 * LoginEntry singleton, which other screens read to decide whether a user is signed in. It then
 * sends a local "BroadCast_Logout" broadcast and closes. Any other reply only shows a toast with
 * the state code.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.security.TripleDES;
import com.cyvolor.dongdongshou.util.SharedPreferencesUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText maccount;
	private EditText mpassword;
	/**
	 * Created in initView, so it is only usable after onCreate has run.
	 */
	private SharedPreferencesUtil sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		initView();
	}

	private void initView() {
		sp = new SharedPreferencesUtil(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.login).setOnClickListener(this);
		maccount = (EditText) findViewById(R.id.account);
		mpassword = (EditText) findViewById(R.id.password);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.login:
			String username = maccount.getText().toString().trim();
			String password = mpassword.getText().toString().trim();
			// The account is checked before the password, so the user sees one prompt at a time.
			// Both are trimmed, which means input of only spaces counts as empty.
			if (TextUtils.isEmpty(username)) {
				showShortToast("请输入账号！");
			} else if (TextUtils.isEmpty(password)) {
				showShortToast("请输入密码！");
			} else {
				toLogin(username, password);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The request runs asynchronously. The progress dialog shown here is hidden on both the
	 * failure and success paths, so the screen stays usable for another try.
	 */
	private void toLogin(final String username, final String password) {
		showProgressDialog("正在登录，请稍后...");
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("account", username);
		params.put("password", password);
		httpClient.post(BuildConfig.SERVER + "/Arrive/accountController/userLogin", params,
				new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				hideProgressDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				hideProgressDialog();
				String result = null;
				try {
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject respJson = new JSONObject(result);
					JSONObject data = respJson.optJSONObject("response_data_key");
					// Both conditions must hold. A state of 0 without a data object falls through
					// to the failure toast, which then shows 0 as the code.
					if (respJson.getInt("state") == 0 && data != null) {
						sp.saveString("username", username);
						// The username is stored as typed, while the password is passed through
						// TripleDES.encryptIfNotEmptyStr before it is saved.
						sp.saveString("password", TripleDES.encryptIfNotEmptyStr(password));
						JSONObject account = data.optJSONObject("account");
						// The singleton is shared with PersonFragment, PayActivity and
						// SubmitCommentActivity, which read the login flag, id and access token
						// from it.
						LoginEntry loginEntry = LoginEntry.Instance();
						loginEntry.setLogin(true);
						// The access token comes from the top level of the reply, and headImg
						// comes from the data object. Every other field comes from the nested
						// "account" object.
						loginEntry.setAccess_token(respJson.optString("access_token"));
						loginEntry.setId(account.optString("id"));
						loginEntry.setAccount(account.optString("account"));
						loginEntry.setPassword(account.optString("password"));
						loginEntry.setPayPassword(account.optString("payPassword"));
						loginEntry.setRoleType(account.optString("roleType"));
						loginEntry.setHeadImg(data.optString("headImg"));
						loginEntry.setVerifyStatus(account.optString("verifyStatus"));
						loginEntry.setFreeze(account.optBoolean("freeze"));
						loginEntry.setSiteAccount(account.optString("siteAccount"));
						Intent intent = new Intent();
						// Receivers registered for this action on LocalBroadcastManager are told
						// about the login before the screen finishes.
						intent.setAction("BroadCast_Logout");
						LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
						finish();
					} else {
						Toast.makeText(LoginActivity.this, "登录失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
