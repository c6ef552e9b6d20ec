/*
 * Shows the user's balance and a paged list of trade records. onCreate shows a progress dialog and
 * calls getMoneyData, whose callbacks always go on to loadData(false), so the balance request is
 * followed by the first page of records. Pull-to-refresh resets pageIndex to 1 and replaces
 * listData; load-more advances pageIndex and appends. onLoadFailed takes the page back when a
 * load-more fails. onResume repeats the whole balance-then-records sequence on every return after
 * the first.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.adapter.MyMoneyHistoryListAdapter;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.entry.TradeRecordEntry;
import com.cyvolor.dongdongshou.util.SharedPreferencesUtil;
import com.cyvolor.dongdongshou.util.XListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener {
	private TextView mmoney;
	private SharedPreferencesUtil sp;
	private XListView mListView;
	private MyMoneyHistoryListAdapter mAdapter = null;
	LoginEntry loginEntry = LoginEntry.Instance();
	/**
	 * The list the adapter displays: a first-page load replaces this object, and load-more appends
	 * to it in place.
	 */
	private List<TradeRecordEntry> listData=new ArrayList<TradeRecordEntry>();
	/**
	 * Holds one fetched page only until it is appended to listData.
	 */
	private List<TradeRecordEntry> listData2=new ArrayList<TradeRecordEntry>();
	/**
	 * 1-based page number sent with the next trade-record request.
	 */
	private int pageIndex=1;
	/**
	 * Balance text passed to RechargeActivity; it stays null until a balance response with state 0
	 * arrives.
	 */
	private String myMoney;
	/**
	 * Lets the first onResume skip a reload, since onCreate has already started one.
	 */
	private boolean isFirstIn = true;
	private int roleType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_wallet);
		initView();
		showProgressDialog("正在加载，请稍后...");
		getMoneyData();
	}

	private void initView() {
		sp = new SharedPreferencesUtil(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.coupon).setOnClickListener(this);
		findViewById(R.id.recharge).setOnClickListener(this);
		mmoney=(TextView) findViewById(R.id.money);
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setXListViewListener(this);

		mListView.setOnItemClickListener(ListItemClickListener);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);

	}
	/**
	 * Maps COMPANY to 2, PERSONAL to 1 and USER to 0; any other role leaves the previous value,
	 * which is 0 on the first call. The URL carries the account id, page, access token and role as
	 * query parameters built by concatenation.
	 */
	private void loadData(final boolean isLoadMore) {
		if (loginEntry.getRoleType().equals("COMPANY")) {
			roleType=2;
		}else if (loginEntry.getRoleType().equals("PERSONAL")) {
			roleType=1;
		}else if (loginEntry.getRoleType().equals("USER")) {
			roleType=0;
		}
		String	baseUrl = BuildConfig.SERVER + "/Arrive/tradeRecordController/getTradeRecords?accountId="+loginEntry.getId()+"&pageIndex="+pageIndex+"&accessToken="+loginEntry.getAccess_token()+"&roleType="+roleType;
		AsyncHttpClient httpClient = new AsyncHttpClient();	
		httpClient.get(baseUrl, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int arg0, Header[] arg1, byte[] arg2,
						Throwable arg3) {
					hideProgressDialog();
					onLoadFailed(isLoadMore);
				}

				@Override
				public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					 String result = null;
					 try {
						result = new String(arg2,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					hideProgressDialog();
					System.out.println("收支记录="+result);
					JSONObject respJson;
					try {
						respJson = new JSONObject(result);
						if(respJson.getInt("state")==0){
							try {
									JSONArray arr=respJson.getJSONArray("response_data_key");
									Gson gson=new Gson();
									// Appending in place keeps listData the same object the last
									// first-page load gave the adapter, so notifyDataSetChanged in
									// setData shows the new rows.
									if (isLoadMore) {
										listData2=gson.fromJson(arr.toString(), new TypeToken<List<TradeRecordEntry>>() {}.getType());
										listData.addAll(listData2);
									}else {
										listData=gson.fromJson(arr.toString(), new TypeToken<List<TradeRecordEntry>>() {}.getType());
									}
									setData(isLoadMore);
									
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else if (respJson.getInt("state")==501) {
							Toast.makeText(MyWalletActivity.this, "账号已在别处登陆，请重新登陆！"+respJson.getInt("state"), Toast.LENGTH_SHORT).show();
							onLoadFailed(isLoadMore);
						}else {
							Toast.makeText(MyWalletActivity.this, "请求失败！"+respJson.getInt("state"), Toast.LENGTH_SHORT).show();
							onLoadFailed(isLoadMore);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						onLoadFailed(isLoadMore);
					}
					
				}
			});
		
	}
	/**
	 * Load-more depends on mAdapter having been created by an earlier first-page load. A first
	 * page with fewer than 5 records, say 3, is taken as the last page: the footer is removed and
	 * load-more is disabled. With 5 or more records, load-more stays on.
	 */
	private void setData(boolean isLoadMore) {
		if (isLoadMore) {
			mAdapter.notifyDataSetChanged();
		}else {
			if (listData.size() < 5) {
				mListView.removeFooterView();
				mListView.setPullLoadEnable(false);
			}
			mAdapter = new MyMoneyHistoryListAdapter(this, listData);
			mListView.setAdapter(mAdapter);
		}
		onLoad();
	}

	
	private AdapterView.OnItemClickListener ListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Later resumes start again from page 1, because the records that come back replace the
		// whole list.
		if (!isFirstIn) {
			pageIndex=1;
			showProgressDialog("正在刷新数据，请稍后...");
			getMoneyData();
		}else {
			isFirstIn = false; 
		}
	}

	@Override
	public void onRefresh() {
		pageIndex=1;
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		// The page is advanced before the request. If the load fails, onLoadFailed steps it back,
		// so a failed page 3 returns pageIndex to 2 and the next pull asks for page 3 again.
		pageIndex++;
		loadData(true);
	}
	/**
	 * Stops both the refresh and the load-more indicators, whichever one was running.
	 */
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
		case R.id.coupon:
			// Coupons and recharge both need the login flag and a non-empty access token. Recharge
			// passes myMoney, which is still null if the balance has not loaded.
			if (loginEntry.isLogin()&&!TextUtils.isEmpty(loginEntry.getAccess_token())) {
				Intent intent=new Intent(this,CouponListActivity.class);
				startActivity(intent);
			}else {
				this.showShortToast("请先登录！");
			}
			break;
		case R.id.recharge:
			if (loginEntry.isLogin()&&!TextUtils.isEmpty(loginEntry.getAccess_token())) {
				Intent intent=new Intent(this,RechargeActivity.class);
				intent.putExtra("money", myMoney);
				startActivity(intent);
			}else {
				this.showShortToast("请先登录！");
			}
			break;
		}
		
	}
	/**
	 * Fetches the balance with a 15-second timeout. Both callbacks call loadData(false), and on
	 * success it is called before parsing, so the record request starts whatever the balance
	 * outcome; on success, loadData's own callbacks hide the progress dialog.
	 */
	private void getMoneyData() {
		String baseUrl = BuildConfig.SERVER + "/Arrive/balanceController/getBalance?accountId="+ loginEntry.getId()+"&accessToken="+loginEntry.getAccess_token();
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setTimeout(15000);
		httpClient.get(baseUrl, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						hideProgressDialog();
						loadData(false);
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						 String result = null;
						 try {
							result = new String(arg2,"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						 loadData(false);
						JSONObject respJson;
						try {
							respJson = new JSONObject(result);
							if(respJson.getInt("state")==0){
								try {
										 String money=respJson.optString("response_data_key");
										 // "0" is shown as is. Other values are rounded to two
										 // places, so "12.345" shows as 12.35. A non-numeric value
										 // throws NumberFormatException, which the catch below
										 // takes, leaving the label unchanged.
										 if (!TextUtils.equals(money, "0")) {
											myMoney=round(Double.valueOf(money),2)+"";
										    mmoney.setText(round(Double.valueOf(money),2)+"");
										}else {
											myMoney="0";
											mmoney.setText("0");
										}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}else if (respJson.getInt("state")==501) {
								Toast.makeText(MyWalletActivity.this, "账号已在别处登陆，请重新登陆！"+respJson.getInt("state"), Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(MyWalletActivity.this, "请求失败！"+respJson.getInt("state"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
					}
				});
	}
	   /**
	    * Rounds half-up to scale decimal places; dividing by one at that scale does the rounding.
	    * Going through Double.toString keeps the shortest decimal form: 2.675 becomes BigDecimal
	    * 2.675 and rounds to 2.68, whereas new BigDecimal(2.675) would hold the binary value just
	    * below it and give 2.67. A null value counts as 0, and a negative scale throws.
	    */
	   public static double round(Double v, int scale) {  
	       if (scale < 0) {  
	           throw new IllegalArgumentException("The scale must be a positive integer or zero");  
	       }  
	       if (v == null) {  
	    	   v = 0.00;
	        }  
	       BigDecimal b = new BigDecimal(Double.toString(v));  
	       BigDecimal one = new BigDecimal("1");  
	       return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();  
	   }  
}
