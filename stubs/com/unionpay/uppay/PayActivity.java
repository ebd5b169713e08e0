/*
 * Stand-in for the UnionPay payment screen, a payment service that can't be had here. It takes
 * no payment: it finishes at once with a result whose pay_result is "fail". Only a test's own
 * call to answer() may make it answer otherwise.
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

	private static String payResult = "fail";

	/** For tests only: the pay_result the next payments answer. */
	public static void answer(String result) {
		payResult = result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("pay_result", payResult));
		finish();
	}

}
