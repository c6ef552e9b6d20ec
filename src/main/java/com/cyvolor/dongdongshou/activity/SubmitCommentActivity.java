/*
 * Posts a text comment for the order named by the "orderId" extra. The trimmed content must be
 * non-empty. It is sent together with the account id and access token from LoginEntry to the
 * addEvaluate endpoint. State 0 finishes the screen. The state codes and failure handling follow
 * the same pattern as the pay request.
 */
package com.cyvolor.dongdongshou.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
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

public class SubmitCommentActivity extends BaseActivity implements View.OnClickListener {
	private EditText mcontent;
	private String orderId;
	LoginEntry loginEntry = LoginEntry.Instance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_submit_comment);
		// The launching intent must carry extras, because getExtras() is dereferenced directly.
		orderId = getIntent().getExtras().getString("orderId");
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		mcontent = (EditText) findViewById(R.id.content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sure:
			String content = mcontent.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				showShortToast("评论内容不能为空！");
			} else {
				toSubmit(content);
			}
			break;
		default:
			break;
		}
	}

	private void toSubmit(String content) {
		showProgressDialog("正在提交，请稍后...");
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("accountId", loginEntry.getId());
		params.put("accessToken", loginEntry.getAccess_token());
		params.put("orderId", orderId);
		params.put("content", content);
		httpClient.post(BuildConfig.SERVER + "/Arrive/evaluateController/addEvaluate", params,
				new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Network failure only hides the dialog, so the typed comment stays in the field
				// for another attempt.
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
					// The screen closes only on state 0. Code 501 (account signed in elsewhere)
					// and other codes just show a toast with the code and keep the screen open.
					if (respJson.getInt("state") == 0) {
						showShortToast("评论成功！");
						finish();
					} else if (respJson.getInt("state") == 501) {
						Toast.makeText(SubmitCommentActivity.this, "账号已在别处登陆，请重新登陆！" + respJson.getInt("state"),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SubmitCommentActivity.this, "请求失败！" + respJson.getInt("state"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
