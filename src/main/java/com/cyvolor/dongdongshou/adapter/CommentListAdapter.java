/*
 * Adapts a list of CommentEntry items for a courier's reviews. Each row shows the reviewer
 * account, the comment text and the evaluation date formatted through TimeUtil.
 */
package com.cyvolor.dongdongshou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.entry.CommentEntry;
import com.cyvolor.dongdongshou.util.TimeUtil;

import java.util.List;

/**
 * 快递员评价列表
 */
public class CommentListAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<CommentEntry> mList;

	public CommentListAdapter(Context context, List<CommentEntry> list) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_comment, parent, false);
		}
		// Every field is rewritten on each bind, so recycled rows carry no text from an earlier
		// comment.
		CommentEntry comment = mList.get(position);
		((TextView) convertView.findViewById(R.id.account)).setText(comment.getAccount());
		((TextView) convertView.findViewById(R.id.content)).setText(comment.getContent());
		((TextView) convertView.findViewById(R.id.date)).setText(TimeUtil.getFormatDate(null, comment.getEvaluateDate()));
		return convertView;
	}
}
