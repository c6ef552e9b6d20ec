/*
 * Shows the coupons the server offers for a payment and hands the one the user picks back to the
 * calling screen. onCreate builds the list, shows a progress dialog and calls loadData, which
 * fetches the whole list in one request using the logged-in account id and access token. On
 * success the reply is parsed into listData, and setData binds a fresh CouponListAdapter. Pulling
 * down reruns loadData, and every reply stops the list's refresh indicator. Tapping an eligible
 * row returns its id and amount through setResult and closes the activity.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.adapter.CouponListAdapter;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.CouponEntry;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.util.XListView;
import com.cyvolor.dongdongshou.util.XListView.IXListViewListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponCanUseListActivity extends BaseActivity implements
		IXListViewListener, OnClickListener {
	private XListView mListView;
	private CouponListAdapter mAdapter;
	LoginEntry loginEntry = LoginEntry.Instance();
	/**
	 * Replaced as a whole by each successful load; the click listener indexes into it, so it must
	 * match the adapter's rows.
	 */
	private List<CouponEntry> listData = new ArrayList<CouponEntry>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_coupon_list);
		initView();
		showProgressDialog("正在加载，请稍后...");
		loadData();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(ListItemClickListener);
		// Loading more is turned off and the footer removed because one request returns every
		// usable coupon, which is why onLoadMore is empty.
		mListView.setPullLoadEnable(false);
		mListView.removeFooterView();
		mListView.setPullRefreshEnable(true);

	}

	private OnItemClickListener ListItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The ListView position is one ahead of listData, so position 1 reads listData[0]. A
			// row is selectable only when its isUsed() is true and its coupon is not overdue; any
			// other tap does nothing.
			if (listData.get(position - 1).isUsed() && !listData.get(position - 1).getCoupon().isOverdue()) {
				Intent intent = new Intent(CouponCanUseListActivity.this, PayActivity.class);
				intent.putExtra("userCouponId", listData.get(position - 1).getCoupon().getId());
				intent.putExtra("CouponMoney", listData.get(position - 1).getCoupon().getMoney());
				// The caller reads userCouponId and CouponMoney from this result in its
				// onActivityResult; the PayActivity component on the intent does not start
				// anything here.
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};

	public void loadData() {
		String url = BuildConfig.SERVER + "/Arrive/userCouponController/getCouponOfPay?accountId="
				+ loginEntry.getId() + "&accessToken="
				+ loginEntry.getAccess_token();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(15000);
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				hideProgressDialog();
				onLoad();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				hideProgressDialog();
				onLoad();
				String result = null;
				try {
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject respJson = new JSONObject(result);
					// Only state 0 together with a response_data_key array counts as data. State
					// 501 and every other state fall to the toasts below, which append the numeric
					// state, and the list keeps its previous rows.
					if (respJson.getInt("state") == 0 && respJson.optJSONArray("response_data_key") != null) {

						try {
							JSONArray arr = respJson.getJSONArray("response_data_key");
							Gson gson = new Gson();
							listData = gson.fromJson(arr.toString(),
									new TypeToken<List<CouponEntry>>() {
									}.getType());
							setData();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (respJson.getInt("state") == 501) {
						Toast.makeText(
								CouponCanUseListActivity.this,
								"账号已在别处登陆，请重新登陆！"
										+ respJson.getInt("state"),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								CouponCanUseListActivity.this, "没有可用的优惠券！！"
										+ respJson.getInt("state"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setData() {
		// A new adapter is built on every load because listData now points to the new list Gson
		// returned, not the list the old adapter holds.
		mAdapter = new CouponListAdapter(this, listData);
		mListView.setAdapter(mAdapter);
		onLoad();
	}

	@Override
	public void onRefresh() {
		loadData();
	}

	@Override
	public void onLoadMore() {
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
}
