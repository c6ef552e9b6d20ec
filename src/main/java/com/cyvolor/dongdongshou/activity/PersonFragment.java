/*
 * Shows the "Me" tab. When LoginEntry says a user is signed in it displays the account name,
 * otherwise a login link that opens LoginActivity. The display is refreshed both in onResume and
 * whenever the fragment becomes visible again, so it follows a login done on another screen. The
 * wallet and invitation entries open only for a signed-in user who also has a non-empty access
 * token.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseFragment;
import com.cyvolor.dongdongshou.entry.LoginEntry;

public class PersonFragment extends BaseFragment implements View.OnClickListener {
	private TextView maccount;
	private TextView mlogin;
	/**
	 * Read when needed rather than copied, so changes made by LoginActivity to the shared
	 * singleton show up at the next refresh.
	 */
	LoginEntry loginEntry = LoginEntry.Instance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_person, container, false);
		maccount = (TextView) view.findViewById(R.id.account);
		mlogin = (TextView) view.findViewById(R.id.login);
		mlogin.setOnClickListener(this);
		view.findViewById(R.id.wallet).setOnClickListener(this);
		view.findViewById(R.id.invitation).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		showLoginState();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			showLoginState();
		}
	}

	private void showLoginState() {
		// The account text and login link are toggled as a pair, so exactly one of them is
		// visible.
		if (loginEntry.isLogin()) {
			maccount.setText(loginEntry.getAccount());
			maccount.setVisibility(View.VISIBLE);
			mlogin.setVisibility(View.GONE);
		} else {
			maccount.setVisibility(View.GONE);
			mlogin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			startActivity(new Intent(getActivity(), LoginActivity.class));
			break;
		case R.id.wallet:
			// A login flag with an empty access token is treated as signed out.
			if (loginEntry.isLogin() && !TextUtils.isEmpty(loginEntry.getAccess_token())) {
				startActivity(new Intent(getActivity(), MyWalletActivity.class));
			} else {
				showShortToast("请先登录！");
			}
			break;
		case R.id.invitation:
			if (loginEntry.isLogin() && !TextUtils.isEmpty(loginEntry.getAccess_token())) {
				startActivity(new Intent(getActivity(), InvitationActivity.class));
			} else {
				showShortToast("请先登录！");
			}
			break;
		default:
			break;
		}
	}
}
