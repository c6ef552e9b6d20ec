/*
 * Shows a success message that closes when either the back or the confirm button is tapped.
 */
package com.cyvolor.dongdongshou.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseActivity;

public class SuccessTipActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_success_tip);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both registered buttons land here, and the clicked view is not examined.
		finish();
	}
}
