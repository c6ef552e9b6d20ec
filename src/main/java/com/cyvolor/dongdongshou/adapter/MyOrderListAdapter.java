/*
 * Binds orders to item_my_order rows and fills six text views per row. getView turns the order's
 * numeric volume into a service-kind label and its status string into a Chinese status label, and
 * prefixes the start and destination addresses. getKind and getStatusText are plain lookups that
 * return an empty string for any value they don't recognize, so an unknown code shows blank text
 * instead of failing.
 */
package com.cyvolor.dongdongshou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.entry.OrderEntry;
import com.cyvolor.dongdongshou.entry.OrderStatus;

import java.util.List;

/**
 * 我的订单列表
 */
public class MyOrderListAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<OrderEntry> mList;

	public MyOrderListAdapter(Context context, List<OrderEntry> list) {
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
			// Inflation happens only for a fresh row; a recycled row is fully overwritten below,
			// so no field can keep a stale value from an earlier order.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_my_order, parent, false);
		}
		OrderEntry order = mList.get(position);
		((TextView) convertView.findViewById(R.id.kind)).setText(getKind(order.getVolume()));
		((TextView) convertView.findViewById(R.id.goodsName)).setText(order.getGoodsName());
		((TextView) convertView.findViewById(R.id.status)).setText(getStatusText(order.getStatus()));
		((TextView) convertView.findViewById(R.id.start)).setText("起点：" + order.getStartPointDetail());
		((TextView) convertView.findViewById(R.id.destination)).setText("终点：" + order.getDestinationDetail());
		((TextView) convertView.findViewById(R.id.price)).setText(order.getPrice() + "元");
		return convertView;
	}

	/**
	 * Maps the volume code to a service label: 20000 and 50000 both give 帮我买, and any other value,
	 * including 0, gives an empty label.
	 */
	private String getKind(int volume) {
		switch (volume) {
		case 10000:
			return "帮我送";
		case 30000:
			return "帮我运";
		case 20000:
		case 50000:
			return "帮我买";
		case 40000:
			return "帮我忙";
		default:
			return "";
		}
	}

	/**
	 * The constant is on the left of each equals, so a null status falls through every branch to
	 * the empty string instead of throwing.
	 */
	private String getStatusText(String status) {
		if (OrderStatus.ORDER_REQUESTED.equals(status)) {
			return "待接单";
		} else if (OrderStatus.WAIT_FOR_CHOICE.equals(status)) {
			return "待选择";
		} else if (OrderStatus.WAIT_FOR_PAY.equals(status)) {
			return "待付款";
		} else if (OrderStatus.ORDER_PAIED.equals(status)) {
			return "已付款";
		} else if (OrderStatus.ORDER_PICK_UP.equals(status)) {
			return "已提货";
		} else if (OrderStatus.ORDER_ACCOMPLISHED.equals(status)) {
			return "已完成";
		} else if (OrderStatus.ORDER_OVERDUE.equals(status)) {
			return "已过期";
		} else if (OrderStatus.ORDER_BEEN_CANCELED.equals(status)) {
			return "已取消";
		}
		return "";
	}
}
