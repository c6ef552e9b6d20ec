/*
 * Tops up the account balance through the Alipay PayTask. The current balance arrives as the
 * "money" extra and is shown as text. The typed amount is combined with the LoginEntry account id
 * into the order string passed to PayTask. A result containing resultStatus={9000} counts as paid
 * and finishes with RESULT_OK.
 */
package com.cyvolor.dongdongshou.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.LoginEntry;

public class RechargeActivity extends BaseActivity implements View.OnClickListener {
	private EditText mamount;
	LoginEntry loginEntry = LoginEntry.Instance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recharge);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.recharge).setOnClickListener(this);
		((TextView) findViewById(R.id.money)).setText(getIntent().getExtras().getString("money"));
		mamount = (EditText) findViewById(R.id.amount);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.recharge:
			String amount = mamount.getText().toString().trim();
			// Only emptiness is checked here. The trimmed text is placed into the order string
			// exactly as typed.
			if (TextUtils.isEmpty(amount)) {
				showShortToast("请输入充值金额！");
			} else {
				toPay("accountId=" + loginEntry.getId() + "&amount=" + amount);
			}
			break;
		default:
			break;
		}
	}

	/** 支付接口不能在主线程调用 */
	private void toPay(final String orderInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This call blocks until the payment flow returns, so it runs on the new thread
				// and passes its result to the UI thread.
				final String result = new PayTask(RechargeActivity.this).pay(orderInfo, true);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Any other result, including null, leaves the screen open so the user can
						// try again.
						if (result != null && result.contains("resultStatus={9000}")) {
							showShortToast("充值成功！");
							setResult(RESULT_OK);
							finish();
						} else {
							showShortToast("充值未支付！");
						}
					}
				});
			}
		}).start();
	}
}
