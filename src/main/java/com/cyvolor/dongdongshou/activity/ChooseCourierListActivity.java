/*
 * Lists the candidates who answered one order and lets the user assign one of them. onCreate reads
 * the required "orderId" extra, shows a progress dialog and fetches the candidates with a GET; the
 * parsed list feeds a new adapter whose callback passes the chosen receiverId to chooseCourier.
 * chooseCourier POSTs the account, token, order and receiver; on state 0 it returns the receiver's
 * account to the caller with RESULT_OK and finishes. Both requests treat state 501 as signed in
 * elsewhere and any other non-zero state as a failed request, shown in a toast together with the
 * code.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.adapter.ChooseCourierListAdapter;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.CourierEntry;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.entry.OrderEntry;
import com.cyvolor.dongdongshou.util.XListView;
import com.cyvolor.dongdongshou.util.XListView.IXListViewListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择跑腿人列表
 *
 */
public class ChooseCourierListActivity extends BaseActivity implements IXListViewListener,OnClickListener {

	private ChooseCourierListAdapter mAdapter;
	private XListView mListView;
	LoginEntry loginEntry = LoginEntry.Instance();
	private List<CourierEntry> listData = new ArrayList<CourierEntry>();
	private List<CourierEntry> listData2 = new ArrayList<CourierEntry>();
	private OrderEntry OrderlistData = new OrderEntry();
	private int pageIndex = 1;
	private String orderId;
	private boolean isFirstIn = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //无标题  
		setContentView(R.layout.activity_choose_courier_list);
		initView();
		showProgressDialog("正在加载，请稍后...");
		loadData(false);
	}

	/**
	 * 
	 *方法描述 : 初始化页面
	 */
	private void initView(){
		Intent intent = getIntent();
		orderId = intent.getExtras().getString("orderId");
		findViewById(R.id.back).setOnClickListener(this);
		mListView = (XListView)findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(ListItemClickListener);
		// Load-more starts off and only pull-to-refresh is offered; setData can switch load-more
		// off again for short lists.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);
	}
	
	private void loadData(final boolean isLoadMore){
		// Order id and access token travel as query parameters on this GET; pageIndex is not part
		// of the URL.
		String baseUrl = BuildConfig.SERVER + "/Arrive/orderController/getOrderReceiver?orderId="+orderId+"&accessToken="+loginEntry.getAccess_token();
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(15000);
		httpClient.get(baseUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Both callbacks close the dialog and stop the list's refresh and load-more
				// indicators; a failure shows nothing else.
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
					// UTF-8 is always supported in Java, so this catch only satisfies the checked
					// exception.
					result = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject respJson = new JSONObject(result);
					// State 0 means success, and the candidates are read from the "staffs" array
					// inside "response_data_key".
					if (respJson.getInt("state") == 0) {
						try {
							// 解析服务器返回数据
							JSONArray arr = respJson.optJSONObject(
									"response_data_key").getJSONArray("staffs");
							Gson gson = new Gson();
							// Each response replaces listData entirely with the parsed array.
							listData = gson.fromJson(arr.toString(),new TypeToken<List<CourierEntry>>() {}.getType());
							setData(isLoadMore);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if(respJson.getInt("state") == 501){
						Toast.makeText(ChooseCourierListActivity.this, "账号已在别处登陆，请重新登陆！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ChooseCourierListActivity.this, "请求失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 
	 *方法描述 : 刷新数据
	 */
	private void setData(boolean isLoadMore){
		if (isLoadMore){
			
			// Assumes an earlier call that was not a load-more already built mAdapter; otherwise
			// this line throws.
			mAdapter.notifyDataSetChanged();
		}else{
			// Fewer than 5 entries, for example 3, counts as less than one page, so the footer is
			// removed and load-more is switched off.
			if(listData.size()<5){
				mListView.removeFooterView();//不足一页不加载更多
				mListView.setPullLoadEnable(false);
			}
			mAdapter = new ChooseCourierListAdapter(ChooseCourierListActivity.this,listData);
			mListView.setAdapter(mAdapter);
			// The adapter reports the chosen receiverId through this callback, which is attached
			// again to each new adapter.
			mAdapter.setChooseCourierListener(new ChooseCourierListAdapter.ChooseCourierListener() {
				
				@Override
				public void callBackByInterface(String receiverId) {
					chooseCourier(receiverId);
				}
			});
		}
		onLoad();
	}
	private AdapterView.OnItemClickListener ListItemClickListener = new AdapterView.OnItemClickListener() {
		// Row clicks do nothing; a courier is chosen only through the adapter callback.
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
		}
	};
	@Override
	public void onRefresh() {
		// Refresh resets pageIndex and rebuilds the adapter from the fresh list.
		pageIndex = 1;
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		// Load-more advances pageIndex and only notifies the existing adapter.
		pageIndex = pageIndex+1;
		loadData(true);
	}
	/**
	 * 
	 *方法描述 : 统一处理完成更新的UI
	 */
	private void onLoad() {
		
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.back:
			finish();
			break;
		}
		
	}
	/**
	 * 
	 *方法描述 : 选择接单人
	 */
	private void chooseCourier(final String receiverId){
		showProgressDialog("请稍后...");
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(15000);
		RequestParams params = new RequestParams();
		// The POST body carries account id, access token, order id and the chosen receiver id.
		params.put("accountId", loginEntry.getId());
		params.put("accessToken", loginEntry.getAccess_token());
		params.put("orderId", orderId);
		params.put("receiverId", receiverId);
		httpClient.post(BuildConfig.SERVER + "/Arrive/orderController/choiceReceiver", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				hideProgressDialog();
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
				System.out.println("选择接单人返回数据="+result);
				try {
					JSONObject respJson = new JSONObject(result);
					if (respJson.getInt("state") == 0) {
						try {
							// 解析服务器返回数据
							JSONObject orderJson = respJson.optJSONObject(
									"response_data_key");
							Gson gson = new Gson();
							// The returned order is parsed only to read the receiver's account;
							// any exception here, such as a missing receiver, is caught and
							// logged, and the screen stays open with no result.
							OrderlistData = gson.fromJson(orderJson.toString(),new TypeToken<OrderEntry>() {}.getType());
							showShortToast("订单已通知接单人，请尽快支付费用！");
							Intent intent=new Intent();
							intent.putExtra("account", OrderlistData.getReceiver().getAccount());
							// The caller gets the receiver's "account" extra together with
							// RESULT_OK.
							setResult(RESULT_OK,intent);
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if(respJson.getInt("state") == 501){
						Toast.makeText(ChooseCourierListActivity.this, "发布失败，账号已在别处登陆，请重新登陆！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ChooseCourierListActivity.this, "请求失败！" + respJson.getInt("state"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
