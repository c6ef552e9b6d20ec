/*
 * Shows a paged list of the signed-in account's orders, filtered by a status string, and opens a
 * detail screen when a row is tapped. onCreateView builds the list, registers a local broadcast
 * receiver and loads page 1. Pull-to-refresh and the refresh broadcast reset pageIndex to 1, while
 * load-more raises it before requesting. Every load reads the shared pageIndex and Status, parses
 * the JSON reply with Gson into listData, and hands it to setData to rebuild or notify the
 * adapter, while failures go through onLoadFailed.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolor.dongdongshou.BuildConfig;
import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.adapter.MyOrderListAdapter;
import com.cyvolor.dongdongshou.base.BaseFragment;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.entry.OrderEntry;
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

public final class OrderStatusTestFragment extends BaseFragment implements XListView.IXListViewListener
{
	private XListView mListView;

	private MyOrderListAdapter mAdapter;

	private ProgressBar mprogressbar;
	private TextView mnoDataTip;

	/**
	 * Login singleton whose id and access token are read again on every request, so each load uses
	 * the values current at that moment.
	 */
	LoginEntry loginEntry = LoginEntry.Instance();
	/**
	 * Rows backing the adapter: replaced by a new list on a first-page load and appended to on
	 * load-more.
	 */
	private List<OrderEntry> listData = new ArrayList<OrderEntry>();
	/**
	 * Holds only the latest load-more page until it is appended to listData.
	 */
	private List<OrderEntry> listData2 = new ArrayList<OrderEntry>();

	/**
	 * 1-based page number sent to the server; onLoadMore raises it before the request and
	 * onLoadFailed lowers it back.
	 */
	private int pageIndex = 1;

	private boolean isFirstIn = true;

	/**
	 * Status filter appended to the request URL; set only through newInstance and empty otherwise.
	 */
	private String Status = "";

	/**
	 * get instance of Fragment
	 */
	public static OrderStatusTestFragment newInstance(String Status)
	{
		final OrderStatusTestFragment f = new OrderStatusTestFragment();
		f.Status = Status;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_order_status, container,
				false);
		initView(view);

		registerBoradcastReceiver();

		// Each new view starts again from page 1, because pageIndex may still hold a later page
		// from an earlier view.
		pageIndex = 1;
		loadData(false);
		return view;
	}

	private void initView(View view)
	{

		mListView =  (XListView)view.findViewById(R.id.xListView);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(ListItemClickListener);
		// Both pull gestures call back into onRefresh and onLoadMore through the listener set
		// above.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);

		mprogressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		mnoDataTip = (TextView) view.findViewById(R.id.noDataTip);

	}

	/**
	 * 加载订单列表
	 */
	private void loadData(final boolean isLoadMore)
	{
		// Query carries account id, page, token and Status; for example pageIndex 2 and Status "3"
		// end the URL with &pageIndex=2&accessToken=...&status=3.
		String Url = BuildConfig.SERVER + "/Arrive/orderController/getMyOrders?accountId="
				+ loginEntry.getId()
				+ "&pageIndex="
				+ pageIndex
				+ "&accessToken="
				+ loginEntry.getAccess_token() + "&status=" + this.Status;
		AsyncHttpClient httpClient = new AsyncHttpClient();
		// Requests that take longer than 15 seconds end in onFailure.
		httpClient.setTimeout(15000);
		httpClient.get(Url, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3)
			{
				hideProgressDialog();
				onLoadFailed(isLoadMore);
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2)
			{
				// The reply can arrive after the view is gone; returning here keeps the list and
				// tip views from being touched after teardown.
				if (getView() == null)
				{
					return;
				}
				String result = null;
				try
				{
					// UTF-8 is always supported by Java, so result stays null only if this catch
					// runs.
					result = new String(arg2, "UTF-8");
				} catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}
				hideProgressDialog();
				
				System.out.println("加载订单返回结果=" + result);
				JSONObject respJson = null;
				try
				{
					respJson = new JSONObject(result);
					// State 0 means success, with the order rows in the response_data_key array.
					if (respJson.getInt("state") == 0)
					{
						// 获取成功做的事情
						try
						{
							JSONArray arr = respJson
									.getJSONArray("response_data_key");

							Gson gson = new Gson();
							if (isLoadMore)
							{
								// A load-more page is parsed on its own and appended, so listData
								// grows page by page: 10 rows, then 10 more, makes 20.
								listData2 = gson.fromJson(
										arr.toString(),
										new TypeToken<List<OrderEntry>>()
										{
										}.getType());
								listData.addAll(listData2);// 加上前一页的数据
							} else
							{
								// A first-page load replaces the whole list, dropping all earlier
								// pages.
								listData = gson.fromJson(arr.toString(),
										new TypeToken<List<OrderEntry>>()
										{
										}.getType());
							}

							setData(isLoadMore);

						} catch (JSONException e)
						{
							e.printStackTrace();
						}

					} else
					{
						// State 501 gets its own message and any other non-zero state a generic
						// one, both showing the state number and then taking the failure path.
						if (respJson.getInt("state") == 501)
						{
							Toast.makeText(
									getActivity(),
									"账号已在别处登陆，请重新登陆！"
											+ respJson.getInt("state"),
									Toast.LENGTH_SHORT).show();
						} else
						{
							Toast.makeText(getActivity(),
									"请求失败！" + respJson.getInt("state"),
									Toast.LENGTH_SHORT).show();
						}
						onLoadFailed(isLoadMore);
					}

				} catch (JSONException e)
				{
					e.printStackTrace();
					// A body that is not JSON or lacks the state key ends as a failed load.
					onLoadFailed(isLoadMore);
				}

			}
		});
	}

	private void setData(boolean isLoadMore)
	{

		mprogressbar.setVisibility(View.GONE);

		// The empty tip is shown when the merged list is null or has no rows.
		if (listData == null || listData.size() == 0)
		{
			mnoDataTip.setVisibility(View.VISIBLE);
		} else
		{
			mnoDataTip.setVisibility(View.GONE);
		}

		if (isLoadMore)
		{
			// Load-more appended into the same list the adapter already holds, so a notify is
			// enough.
			if (mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();
			}
		} else
		{
             // A first page with fewer than 5 rows, for example 3, is treated as the last page, so
             // the footer and pull-to-load are turned off.
             if(listData.size()<5)
             {
            	 mListView.removeFooterView();
            	 mListView.setPullLoadEnable(false);
             }

			// A new adapter is built on each first-page load because listData now refers to a
			// newly parsed list.
			mAdapter = new MyOrderListAdapter(getActivity(), listData);
			mListView.setAdapter(mAdapter);

			System.out.println(".................mAdapter=" + listData.size());

		}

		// Ends any running pull animation once the data is shown.
		onLoad();
	}

	@Override
	public void onRefresh()
	{
		this.pageIndex = 1;
		loadData(false);
	}

	@Override
	public void onLoadMore()
	{
		// The page is raised before the request; if the load fails, onLoadFailed takes it back.
		this.pageIndex++;
		loadData(true);
	}

	private void onLoad()
	{
		// Both stops are called because the load does not record which gesture started it.
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	/** A failed or refused load: stops the list and its first-load progress, and gives back the page a load-more advanced. */
	private void onLoadFailed(boolean isLoadMore)
	{
		if (isLoadMore)
		{
			pageIndex--;
		}
		mprogressbar.setVisibility(View.GONE);
		onLoad();
	}

	/**
	 * The list position runs one ahead of listData, so the tapped row is listData.get(position -
	 * 1). Volume 10000 or 30000 opens OrderDetailSongActivity with sender, receiver and goods
	 * extras; any other volume opens OrderDetailMaiActivity with a file URL extra instead.
	 */
	private AdapterView.OnItemClickListener ListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id)
		{
			// 点击列表跳到详情
			if (listData.get(position - 1).getVolume() == 10000
					|| listData.get(position - 1).getVolume() == 30000)
			{
				Intent mIntent = new Intent(getActivity(),
						OrderDetailSongActivity.class);
				mIntent.putExtra("status",
						listData.get(position - 1).getStatus());
				mIntent.putExtra("orderId", listData.get(position - 1).getId());
				mIntent.putExtra("time",
						listData.get(position - 1).getDateOfArrival());
				mIntent.putExtra("price", listData.get(position - 1).getPrice());
				mIntent.putExtra("remark",
						listData.get(position - 1).getRemark());
				mIntent.putExtra("startName",
						listData.get(position - 1).getBookerName());
				mIntent.putExtra("startAddress",
						listData.get(position - 1).getStartPointDetail());
				mIntent.putExtra("endName",
						listData.get(position - 1).getReceiverName());
				mIntent.putExtra("endAddress",
						listData.get(position - 1).getDestinationDetail());
				mIntent.putExtra("goodName",
						listData.get(position - 1).getGoodsName());
				mIntent.putExtra("value",
						listData.get(position - 1).getNumber());
				mIntent.putExtra("weight",
						listData.get(position - 1).getWeight());
				mIntent.putExtra("songWay",
						listData.get(position - 1).getCarType());
				// The receiver can be null, and then no account extra is put.
				if(listData.get(position - 1).getReceiver()!=null)
				{
					mIntent.putExtra("account",listData.get(position - 1).getReceiver().getAccount());
				}
				mIntent.putExtra("pickUpImgs",listData.get(position - 1).getPickUpImgs());
				mIntent.putExtra("orderFinishImgs",listData.get(position - 1).getOrderFinishImgs());
				mIntent.putExtra("homeDeliveryFee",listData.get(position - 1).getHomeDeliveryFee());
				startActivity(mIntent);
			} else
			{
				Intent mIntent = new Intent(getActivity(),
						OrderDetailMaiActivity.class);
				mIntent.putExtra("status",
						listData.get(position - 1).getStatus());
				mIntent.putExtra("orderId", listData.get(position - 1).getId());
				mIntent.putExtra("time",
						listData.get(position - 1).getDateOfArrival());
				mIntent.putExtra("price", listData.get(position - 1).getPrice());
				mIntent.putExtra("remark",
						listData.get(position - 1).getRemark());
				mIntent.putExtra("startAddress",
						listData.get(position - 1).getStartPointDetail());
				mIntent.putExtra("endAddress",
						listData.get(position - 1).getDestinationDetail());
				mIntent.putExtra("fileUrl",
						listData.get(position - 1).getFileURL());
				if(listData.get(position - 1).getReceiver()!=null)
				{
					mIntent.putExtra("account",listData.get(position - 1).getReceiver().getAccount());
				}
				mIntent.putExtra("pickUpImgs",listData.get(position - 1).getPickUpImgs());
				mIntent.putExtra("orderFinishImgs",listData.get(position - 1).getOrderFinishImgs());
				mIntent.putExtra("homeDeliveryFee",listData.get(position - 1).getHomeDeliveryFee());
				startActivity(mIntent);
			}

		}
	};

	/**
	 * Only the Broadcast_OrderRefresh_callBack action carrying message "refresh" triggers a
	 * reload, and the request is passed on to handler rather than loaded here.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// 收到刷新广播后重新加载第一页
			if (intent.getAction().equals("Broadcast_OrderRefresh_callBack")
					&& intent.getExtras().getString("message")
							.equals("refresh"))
			{
				Message msg = Message.obtain();
				msg.obj = "1";
				handler.sendMessage(msg);
			}

		}
	};

	/**
	 * Reloads page 1 for messages whose obj is the string "1", the only message the receiver
	 * sends.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			if (((String) msg.obj).equals("1"))
			{
				pageIndex = 1;
				loadData(false);
			}
		}
	};

	/**
	 * Registered with LocalBroadcastManager, so only broadcasts sent inside the app through that
	 * manager arrive.
	 */
	public void registerBoradcastReceiver()
	{
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("Broadcast_OrderRefresh_callBack");
		// 注册广播
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Unregistering here pairs with the registration in onCreateView, so each new view
		// registers the receiver once.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
	}

}
