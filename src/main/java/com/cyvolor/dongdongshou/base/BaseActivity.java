/*
 * Base activity that gives subclasses one progress dialog at a time, short toasts, and a way to
 * measure a view's natural width before layout. showProgressDialog dismisses any dialog still
 * showing first, so repeated calls never stack dialogs.
 */
package com.cyvolor.dongdongshou.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Toast;

public class BaseActivity extends Activity {

	private ProgressDialog progressDialog;

	public void showProgressDialog(String message) {
		hideProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/** 测量控件宽度（像素） */
	public int getViewWidth(View view) {
		// An UNSPECIFIED spec lets the view report the width its content wants; a TextView, for
		// example, returns its text width plus padding whatever its parent's size.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return view.getMeasuredWidth();
	}
}
