/*
 * Adapts a list of CouponEntry items. Each row shows the coupon's amount with a yuan suffix, its
 * expiry date as yyyy-MM-dd, and a status word. The status is chosen from the coupon's overdue
 * flag and the entry's used flag. The nested Coupon object must be present for every entry,
 * because its fields are read directly.
 */
package com.cyvolor.dongdongshou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.entry.CouponEntry;
import com.cyvolor.dongdongshou.util.TimeUtil;

import java.util.List;

/**
 * 优惠券列表
 */
public class CouponListAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<CouponEntry> mList;

	public CouponListAdapter(Context context, List<CouponEntry> list) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_coupon, parent, false);
		}
		CouponEntry entry = mList.get(position);
		CouponEntry.Coupon coupon = entry.getCoupon();
		((TextView) convertView.findViewById(R.id.money)).setText(coupon.getMoney() + "元");
		((TextView) convertView.findViewById(R.id.overdueDate)).setText("有效期至：" + TimeUtil.getFormatDate("yyyy-MM-dd", coupon.getOverdueDate()));
		((TextView) convertView.findViewById(R.id.state)).setText(coupon.isOverdue() ? "已过期" : entry.isUsed() ? "可使用" : "不可使用");
		return convertView;
	}
}
