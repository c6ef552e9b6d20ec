/*
 * Pays for an order whose "orderId" and "price" arrive as intent extras. The user can pick a
 * coupon through CouponCanUseListActivity, whose result updates the coupon line and the shown
 * final price and keeps the chosen coupon id. Paying posts the account id, access token, order id,
 * pay password and coupon id to the enSurePay endpoint. A state-0 reply ends the screen with
 * RESULT_OK.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Intent;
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
import com.cyvolor.dongdongshou.base.MethodCommon;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code that matches the coupon picker's result back to this screen in
	 * onActivityResult.
	 */
	public static final int REQUSETCODE_COUPON = 0;
	private TextView mcouponMoney;
	private TextView mrealPrice;
	private EditText mpayPassword;
	private String orderId;
	private String price;
	/**
	 * Starts empty, so paying without choosing a coupon sends an empty userCouponId. A later pick
	 * replaces the earlier one.
	 */
	private String userCouponId = "";
	LoginEntry loginEntry = LoginEntry.Instance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pay);
		orderId = getIntent().getExtras().getString("orderId");
		price = getIntent().getExtras().getString("price");
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.coupon).setOnClickListener(this);
		findViewById(R.id.pay).setOnClickListener(this);
		((TextView) findViewById(R.id.price)).setText(price + "元");
		mcouponMoney = (TextView) findViewById(R.id.couponMoney);
		mrealPrice = (TextView) findViewById(R.id.realPrice);
		mpayPassword = (EditText) findViewById(R.id.payPassword);
		mrealPrice.setText(price + "元");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.coupon:
			startActivityForResult(new Intent(this, CouponCanUseListActivity.class), REQUSETCODE_COUPON);
			break;
		case R.id.pay:
			String payPassword = mpayPassword.getText().toString().trim();
			if (TextUtils.isEmpty(payPassword)) {
				showShortToast("支付密码不能为空！");
			} else {
				toPay(payPassword);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful coupon pick with data changes anything. Backing out of the picker
		// keeps the previous coupon and prices.
		if (requestCode == REQUSETCODE_COUPON && resultCode == RESULT_OK && data != null) {
			userCouponId = data.getExtras().getString("userCouponId");
			double couponMoney = data.getExtras().getDouble("CouponMoney");
			mcouponMoney.setText("-" + couponMoney + "元");
			// The price extra is parsed here and the coupon amount subtracted; the result goes
			// through MethodCommon.round with 2 and is floored at zero. For example, price "10"
			// with coupon 12.5 gives -2.5, which Math.max turns into 0.
			mrealPrice.setText(Math.max(0, MethodCommon.round(Double.valueOf(price) - couponMoney, 2)) + "元");
		}
	}

	/**
	 * The amount shown on screen is not sent. The request carries only the order id and coupon id,
	 * along with the credentials from LoginEntry.
	 */
	private void toPay(String payPassword) {
		showProgressDialog("正在支付，请稍后...");
		AsyncHttpClient httpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("accountId", loginEntry.getId());
		params.put("accessToken", loginEntry.getAccess_token());
		params.put("orderId", orderId);
		params.put("payPassword", payPassword);
		params.put("userCouponId", userCouponId);
		httpClient.post(BuildConfig.SERVER + "/Arrive/payController/enSurePay", params,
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
					// State 0 is success. 501 means the account is signed in elsewhere, and every
					// other code gets a generic toast. Only success finishes the screen, so the
					// user can retry after the other cases.
					if (respJson.getInt("state") == 0) {
						showShortToast("支付成功！");
						setResult(RESULT_OK);
						finish();
					} else if (respJson.getInt("state") == 501) {
						Toast.makeText(PayActivity.this, "账号已在别处登陆，请重新登陆！" + respJson.getInt("state"),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PayActivity.this, "请求失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
