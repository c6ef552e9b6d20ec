/*
 * Lists couriers who took an order. Each row shows the driver's name and head image and has a
 * choose button. A tap reports that driver's account id through ChooseCourierListener. The
 * listener is optional and can be set or replaced at any time, because it is read at click time.
 */
package com.cyvolor.dongdongshou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.entry.CourierEntry;
import com.cyvolor.dongdongshou.util.ImageLoadHelper;

import java.util.List;

/**
 * 接单快递员列表（可选择）
 */
public class ChooseCourierListAdapter extends BaseAdapter {

	public interface ChooseCourierListener {
		void callBackByInterface(String receiverId);
	}

	private final Context mContext;
	private final List<CourierEntry> mList;
	/**
	 * May stay null. Taps on choose are then ignored.
	 */
	private ChooseCourierListener mListener;

	public ChooseCourierListAdapter(Context context, List<CourierEntry> list) {
		mContext = context;
		mList = list;
	}

	public void setChooseCourierListener(ChooseCourierListener listener) {
		mListener = listener;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_choose_courier, parent, false);
		}
		// Declared final so the click handler below captures this row's driver. The handler is
		// replaced on every bind, so a recycled row never reports its previous driver.
		final CourierEntry.Driver driver = mList.get(position).getDriver();
		((TextView) convertView.findViewById(R.id.driverName)).setText(driver.getDriverName());
		ImageView head = (ImageView) convertView.findViewById(R.id.headImg);
		// The old image is cleared first, so a recycled row does not show the previous courier
		// while the new image loads.
		head.setImageDrawable(null);
		ImageLoadHelper.Instance(mContext).displayImage2(driver.getHeadImg(), head);
		convertView.findViewById(R.id.choose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.callBackByInterface(driver.getAccount().getId());
				}
			}
		});
		return convertView;
	}
}
