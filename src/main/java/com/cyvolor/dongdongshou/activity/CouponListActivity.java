/*
 * Lists the user's coupons page by page. loadData requests page pageIndex with the account id and
 * access token. On success it either replaces listData (first page or refresh) or appends the page
 * to it (load more), and setData then updates the list view. onRefresh resets pageIndex to 1 and
 * onLoadMore advances it before its request. When a load-more does not succeed, onLoadFailed
 * undoes that advance, so the same page is asked for again on the next pull. Each reply ends by
 * stopping the list's refresh and load-more indicators.
 */
package com.cyvolor.dongdongshou.activity;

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

public class CouponListActivity extends BaseActivity implements
		IXListViewListener, OnClickListener {
	private XListView mListView;
	private CouponListAdapter mAdapter;
	LoginEntry loginEntry = LoginEntry.Instance();
	private List<CouponEntry> listData = new ArrayList<CouponEntry>();
	private List<CouponEntry> listData2 = new ArrayList<CouponEntry>();
	/**
	 * One-based page number sent to the server; raised by onLoadMore before its request and
	 * lowered again by onLoadFailed if that request fails.
	 */
	private int pageIndex = 1;
	private boolean isFirstIn = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_coupon_list);
		initView();
		showProgressDialog("正在加载，请稍后...");
		loadData(false);
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(ListItemClickListener);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);

	}

	private OnItemClickListener ListItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};

	/**
	 * isLoadMore chooses between appending the fetched page and replacing the whole list, and
	 * tells onLoadFailed whether to roll pageIndex back.
	 */
	public void loadData(final boolean isLoadMore) {
		String url = BuildConfig.SERVER + "/Arrive/userCouponController/getUserCoupons?accountId="
				+ loginEntry.getId() + "&pageIndex=" + pageIndex
				+ "&accessToken=" + loginEntry.getAccess_token();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(15000);
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				hideProgressDialog();
				onLoadFailed(isLoadMore);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				hideProgressDialog();
				String result = null;
				try {
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject respJson = new JSONObject(result);
					if (respJson.getInt("state") == 0 && respJson.optJSONArray("response_data_key") != null) {

						try {
							JSONArray arr = respJson.getJSONArray("response_data_key");
							Gson gson = new Gson();
							// Appending keeps the list object the adapter already holds, so
							// notifyDataSetChanged in setData is enough to show the new rows.
							if (isLoadMore) {
								listData2 = gson.fromJson(arr.toString(),
										new TypeToken<List<CouponEntry>>() {
										}.getType());
								listData.addAll(listData2);
							} else {
								// A refresh swaps in the list Gson returns, so setData has to
								// build a new adapter around it.
								listData.clear();
								listData = gson.fromJson(arr.toString(),
										new TypeToken<List<CouponEntry>>() {
										}.getType());
							}
							setData(isLoadMore);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (respJson.getInt("state") == 501) {
						Toast.makeText(
								CouponListActivity.this,
								"账号已在别处登陆，请重新登陆！"
										+ respJson.getInt("state"),
								Toast.LENGTH_SHORT).show();
						// A refused reply counts as a failure too. For a load-more, pageIndex
						// drops back: at page 2, onLoadMore asks for page 3, the error resets
						// pageIndex to 2, and the next pull asks for page 3 again.
						onLoadFailed(isLoadMore);
					} else {
						Toast.makeText(
								CouponListActivity.this, "没有获取到优惠券！！"
										+ respJson.getInt("state"),
								Toast.LENGTH_SHORT).show();
						onLoadFailed(isLoadMore);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onLoadFailed(isLoadMore);
				}
			}
		});
	}

	private void setData(boolean isLoadMore) {
		if (isLoadMore) {
			mAdapter.notifyDataSetChanged();
		} else {
			// A first page with fewer than five coupons is taken as the whole list, so the footer
			// is removed and pull-to-load is switched off. For example, 3 coupons disable it and 5
			// keep it on.
			if (listData.size() < 5) {
				mListView.removeFooterView();
				mListView.setPullLoadEnable(false);
			}
			mAdapter = new CouponListAdapter(this, listData);
			mListView.setAdapter(mAdapter);
		}
		onLoad();
	}

	@Override
	public void onRefresh() {
		pageIndex = 1;
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		// Incremented before the request because loadData reads pageIndex when it builds the URL.
		pageIndex++;
		loadData(true);
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/** A failed or refused load: stops the list and gives back the page a load-more advanced. */
	private void onLoadFailed(boolean isLoadMore) {
		if (isLoadMore) {
			pageIndex--;
		}
		onLoad();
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
