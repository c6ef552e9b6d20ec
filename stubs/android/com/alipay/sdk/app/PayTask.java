// Billing stand-in for the Alipay SDK's PayTask: answers unpaid (resultStatus 6001); only a test's own
// setPaid(true) makes it answer paid (9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean paid;

	public PayTask(Activity activity) {
	}

	public static void setPaid(boolean value) {
		paid = value;
	}

	/**
	 * orderInfo and isShowPayLoading are ignored here, while the real SDK sends the order to
	 * Alipay.
	 */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		return paid ? "resultStatus={9000};memo={};result={}" : "resultStatus={6001};memo={未支付};result={}";
	}
}
