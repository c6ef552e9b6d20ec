/*
 * Fragment counterpart of the activity helpers: one progress dialog at a time and short toasts.
 * Both are built on getActivity(), so they need the fragment to be attached to an activity when
 * called.
 */
package com.cyvolor.dongdongshou.base;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.widget.Toast;

public class BaseFragment extends Fragment {

	private ProgressDialog progressDialog;

	public void showProgressDialog(String message) {
		hideProgressDialog();
		progressDialog = new ProgressDialog(getActivity());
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
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
}
