/*
 * Progress-dialog and toast helpers for FragmentActivity subclasses. showProgressDialog dismisses
 * the previous dialog before creating a new one, hideProgressDialog does nothing when none is
 * showing, and touching outside a dialog does not close it.
 */
package com.cyvolor.dongdongshou.base;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

public class BaseFragmentActivity extends FragmentActivity {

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
}
