/*
 * Shows the first staff driver of a received order (name tagged personal or company, registration
 * date, head image) above a paged list of evaluations of that driver's account. The list supports
 * pull-to-refresh and pull-to-load-more. loadData requests one page, chosen by pageIndex, from the
 * server's evaluation endpoint and branches on the response "state". setData then either builds a
 * new CommentListAdapter or refreshes the existing one. pageIndex, listData and mAdapter are
 * shared by all of these paths. After the first visit, onResume reloads page one, so the list is
 * current again when the user returns, for example from SubmitCommentActivity.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.adapter.CommentListAdapter;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.CommentEntry;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.entry.OrderReceiverEntry;
import com.cyvolor.dongdongshou.util.ImageLoadHelper;
import com.cyvolor.dongdongshou.util.SharedPreferencesUtil;
import com.cyvolor.dongdongshou.util.TimeUtil;
import com.cyvolor.dongdongshou.util.XListView;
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

/**
 * 签收单
 */
public class OrderReceiverActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener{
    private SharedPreferencesUtil sp;
	private ImageLoadHelper imageloadhelper;
	private TextView mdriverName,mregisterDate;
	private ImageView mdriverHeadImage;
	private XListView mListView;
	private CommentListAdapter mAdapter;
	private List<CommentEntry> listData = new ArrayList<CommentEntry>();
	/**
	 * Holds only the most recently fetched page during a load-more, before it is appended to
	 * listData.
	 */
	private List<CommentEntry> listData2 = new ArrayList<CommentEntry>();
	/**
	 * One-based page number sent with each request; onLoadMore raises it before loading and a
	 * failed load-more lowers it again.
	 */
	private int pageIndex = 1;
	/**
	 * Lets the first onResume be skipped, because onCreate has already started the initial load.
	 */
	private boolean isFirstIn = true;
	/**
	 * Read from the launching intent; every driver field and the account id come from its first
	 * staff entry, so the extra must be present with at least one staff.
	 */
	private OrderReceiverEntry orderReceiverListData = null;
	LoginEntry loginEntry = LoginEntry.Instance();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_receiver);
        initView();
        // The dialog is hidden in both the success and failure callbacks of loadData.
        showProgressDialog("正在加载，请稍后...");
        loadData(false);
    }

    private void initView(){
    	imageloadhelper=ImageLoadHelper.Instance(OrderReceiverActivity.this);
	    sp = new SharedPreferencesUtil(OrderReceiverActivity.this);
	    orderReceiverListData=(OrderReceiverEntry) getIntent().getSerializableExtra("orderReceiverListData");
	    findViewById(R.id.back).setOnClickListener(this);
	    findViewById(R.id.pinglun).setOnClickListener(this);
		mdriverName=(TextView)findViewById(R.id.driverName);
		mregisterDate=(TextView)findViewById(R.id.registerDate);
		mdriverHeadImage=(ImageView)findViewById(R.id.driverHeadImage);
		mListView=(XListView)findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(ListItemClickListener);
		mListView.setPullLoadEnable(true);	//可上拉加载
		mListView.setPullRefreshEnable(true);//可下拉刷新
		// Any role type other than "PERSONAL" is labelled as company.
		if(orderReceiverListData.getStaffs().get(0).getDriver().getAccount().getRoleType().equals("PERSONAL")){			
		    mdriverName.setText(orderReceiverListData.getStaffs().get(0).getDriver().getDriverName()+"(个人)");
		}else{
			mdriverName.setText(orderReceiverListData.getStaffs().get(0).getDriver().getDriverName()+"(公司)");	
		}
		// The registration date is parsed with Long.valueOf, so a non-numeric value throws
		// NumberFormatException here.
		mregisterDate.setText("注册时间："+TimeUtil.getFormatDate(null, Long.valueOf(orderReceiverListData.getStaffs().get(0).getDriver().getRegisterDate())));
		imageloadhelper.displayImage2(orderReceiverListData.getStaffs().get(0).getDriver().getHeadImg(), mdriverHeadImage);
    }
    
    private void loadData(final boolean isLoadMore) {
    	String accountId = orderReceiverListData.getStaffs().get(0).getDriver().getAccount().getId();
		// The account id, page and access token are appended to the query string as they are,
		// without URL encoding.
		String url = BuildConfig.SERVER + "/Arrive/evaluateController/getStaffEvaluateRecords?accountId="+accountId+"&pageIndex="+pageIndex+"&accessToken="+loginEntry.getAccess_token();
		AsyncHttpClient client = new AsyncHttpClient();		
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String res = null;
				try {
					res = new String(responseBody,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The dialog and the list's refresh and load-more indicators are stopped before
				// parsing, so they clear even if the body turns out to be invalid JSON.
				hideProgressDialog();
				onLoad();
		        System.out.println("加载评论列表="+res);
				try {
					JSONObject respJson = new JSONObject(res);
					int code = respJson.getInt("state");
					// State 0 means success, 501 means the account is logged in elsewhere, and any
					// other state shows a generic failure toast; only state 0 touches the list.
					if(0 == code){
						Gson gson = new Gson();
						try {
							JSONArray arr = respJson.getJSONArray("response_data_key");
							if(isLoadMore){
					    	    // Load-more appends the new page to the existing list; mAdapter
					    	    // must already exist from an earlier first-page load, because
					    	    // setData(true) only notifies it.
					    	    listData2 = gson.fromJson(arr.toString(), new TypeToken<List<CommentEntry>>(){}.getType());
					    	    listData.addAll(listData2);
							}else{
					    	    // A first-page load replaces listData with a new list object,
					    	    // which is why setData builds a fresh adapter in this case.
					    	    listData = gson.fromJson(arr.toString(), new TypeToken<List<CommentEntry>>(){}.getType());
							}
					    	setData(isLoadMore);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}else if(501 == code){
						Toast.makeText(OrderReceiverActivity.this, "账号已在别处登陆，请重新登陆！"+respJson.getInt("state"),Toast.LENGTH_SHORT).show();
					}else{
				        Toast.makeText(OrderReceiverActivity.this, "请求失败！"+respJson.getInt("state"),Toast.LENGTH_SHORT).show();						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				hideProgressDialog();
				onLoad();
				if(isLoadMore){
					// Undoes the increment from onLoadMore, so a retry asks for the same page
					// again; for example, pageIndex 3 goes back to 2.
					pageIndex--;
				}
			}
		});		
    }
    
    private void setData(boolean isLoadMore){
	    if(isLoadMore){
	    	mAdapter.notifyDataSetChanged();
	    }else{
		    // A first page with fewer than five entries is taken to be the whole list, so the
		    // footer is removed and pull-to-load is turned off.
		    if(listData.size()<5){
			    mListView.removeFooterView();
	    		mListView.setPullLoadEnable(false);
		    }
	    	// A new adapter is needed because listData now refers to a different list than the one
	    	// the old adapter held.
	    	mAdapter=new CommentListAdapter(OrderReceiverActivity.this,listData);	    	
		    mListView.setAdapter(mAdapter);
	    }
	    onLoad();
    }
    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    } 
       
    @Override
	protected void onResume() {
		super.onResume();
		if(!isFirstIn){
			// Returning to the screen reloads from the first page, replacing whatever pages were
			// loaded before.
			pageIndex = 1;
			showProgressDialog("正在刷新数据，请稍后...");
			loadData(false);
		}else{
			isFirstIn = false;
		}
	}
    
	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		pageIndex = 1;
		loadData(false);
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		// Incremented before the request so loadData sends the next page number; onFailure reverts
		// it.
		pageIndex++;
		loadData(true);		
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}
	
	private AdapterView.OnItemClickListener ListItemClickListener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
			finish();
			break;
			case R.id.pinglun:
			// Opening the comment screen requires both a logged-in state and a non-empty access
			// token; otherwise the user is asked to log in.
			if(loginEntry.isLogin()&&!TextUtils.isEmpty(loginEntry.getAccess_token())){
			    Intent intent = new Intent(OrderReceiverActivity.this,SubmitCommentActivity.class);
			    // The order id is taken from the same entry that was passed in through the intent.
			    intent.putExtra("orderId",orderReceiverListData.getOrder().getId());
			    startActivity(intent);
			}else{
				showShortToast("请先登录！");
			}
			break;
		}
	}
}
