/*
 * Binds a list of trade records to rows of the item_money_history layout, showing each record's
 * trade type, its amount with 元 appended and its trade time. The adapter keeps the caller's list
 * reference, so later changes to that list appear once the caller notifies the adapter.
 */
package com.cyvolor.dongdongshou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.entry.TradeRecordEntry;
import com.cyvolor.dongdongshou.util.TimeUtil;

import java.util.List;

/**
 * 钱包交易记录
 */
public class MyMoneyHistoryListAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<TradeRecordEntry> mList;

	public MyMoneyHistoryListAdapter(Context context, List<TradeRecordEntry> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled view is passed in; a reused row keeps its
			// old text until the three setText calls below overwrite it.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_money_history, parent, false);
		}
		// The position indexes straight into the list; TimeUtil gets a null format below, so dates
		// show as yyyy-MM-dd HH:mm.
		TradeRecordEntry record = mList.get(position);
		((TextView) convertView.findViewById(R.id.tradeType)).setText(record.getTradeType());
		((TextView) convertView.findViewById(R.id.money)).setText(record.getMoney() + "元");
		((TextView) convertView.findViewById(R.id.date)).setText(TimeUtil.getFormatDate(null, record.getTradeDate()));
		return convertView;
	}
}
