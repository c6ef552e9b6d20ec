/*
 * Shows the signed-in user's own invitation code and lets them submit another user's code. On
 * create it shows a progress dialog and fetches the code using the id and token from LoginEntry.
 * The submit button first checks the login state and then posts the trimmed input. Each request's
 * handler hides the progress dialog on both success and failure and turns server state codes into
 * toasts.
 */
package com.cyvolor.dongdongshou.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationActivity extends BaseActivity implements View.OnClickListener {
	private EditText mcode;
	/**
	 * Holds the last trimmed input that toSure read from the edit field.
	 */
	private String code;
	LoginEntry loginEntry = LoginEntry.Instance();
	private TextView mmycode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invitation);
		initView();
		// The dialog shown here is hidden in both of loadData's callbacks.
		showProgressDialog("正在加载，请稍后...");
		loadData();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		mmycode = (TextView) findViewById(R.id.mycode);
		mcode = (EditText) findViewById(R.id.code);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sure:
			// Submitting needs both the login flag and a non-empty token; loadData itself runs
			// without this check.
			if (loginEntry.isLogin() && !TextUtils.isEmpty(loginEntry.getAccess_token())) {
				toSure();
			} else {
				showShortToast("请先登录！");
			}
			break;
		default:
			break;
		}
	}

	private void loadData() {
		// The account id and token travel as query parameters, and the request times out after 15
		// seconds.
		String baseUrl = BuildConfig.SERVER + "/Arrive/invitationCodeController/getInvitationCode?accountId="
				+ loginEntry.getId() + "&accessToken=" + loginEntry.getAccess_token();
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(15000);
		httpClient.get(baseUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = null;
				try {
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The dialog is hidden before parsing, so a response that fails to parse still
				// clears it.
				hideProgressDialog();
				JSONObject respJson;
				try {
					respJson = new JSONObject(result);
					if (respJson.getInt("state") == 0) {
						try {
							// response_data_key holds the code as a plain string; optString yields
							// an empty string if it is absent.
							String mycode = respJson.optString("response_data_key");
							mmycode.setText(mycode);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (respJson.getInt("state") == 501) {
						Toast.makeText(InvitationActivity.this, "账号已在别处登陆，请重新登陆！" + respJson.getInt("state"),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(InvitationActivity.this, "请求失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				hideProgressDialog();
			}

		});
	}

	/**********************************************************************
	 * 确定
	 ********************************************************************/
	private void toSure() {
		// Trimming makes whitespace-only input count as empty, so no request is sent for it.
		code = mcode.getText().toString().trim();
		if (TextUtils.isEmpty(code)) {
			showShortToast("邀请码不能为空！");
		} else {
			showProgressDialog("正在提交，请稍后...");
			AsyncHttpClient httpClient = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("accountId", loginEntry.getId());
			params.put("code", code);
			params.put("accessToken", loginEntry.getAccess_token());
			httpClient.post(BuildConfig.SERVER + "/Arrive/invitationCodeController/acceptInvite", params,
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
					System.out.println("接受邀请数据=" + result);
					JSONObject respJson;
					try {
						respJson = new JSONObject(result);
						if (respJson.getInt("state") == 0) {
							try {
								showShortToast("接受邀请成功！");
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (respJson.getInt("state") == 507) {
							Toast.makeText(InvitationActivity.this, "用户已存在！" + respJson.getInt("state"), Toast.LENGTH_SHORT)
									.show();
						} else if (respJson.getInt("state") == 528) {
							Toast.makeText(InvitationActivity.this, "该账号已经接收了邀请！" + respJson.getInt("state"),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(InvitationActivity.this, "请求失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
