/*
 * Hosts the order-status tabs: a ViewPager whose pages are OrderStatusTestFragment instances, one
 * per order status, with a TabPageIndicator showing their titles. startTab sets the adapter on the
 * pager first and then attaches the indicator, which reads the titles and the count from that
 * adapter.
 */
package com.cyvolor.dongdongshou.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseFragment;
import com.cyvolor.dongdongshou.entry.OrderStatus;
import com.cyvolor.dongdongshou.view.tab.TabPageIndicator;

public class GetOrderFragment extends BaseFragment {	
	//标题
	private String[] tabTitles={"待接单","待选择","待付款","已付款","已提货","已完成","已过期","已取消"};
	//订单状态
	private String[] orderStatus={OrderStatus.ORDER_REQUESTED,OrderStatus.WAIT_FOR_CHOICE,OrderStatus.WAIT_FOR_PAY,OrderStatus.ORDER_PAIED,OrderStatus.ORDER_PICK_UP,
			OrderStatus.ORDER_ACCOMPLISHED,OrderStatus.ORDER_OVERDUE,OrderStatus.ORDER_BEEN_CANCELED};
	private ViewPager viewpager;
	private TabPageIndicator indicator;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_getorder, container, false);
		initView(view);
		return view;
	}
	private void initView(View view) {		
		viewpager = (ViewPager) view.findViewById(R.id.viewpager);
		indicator=(TabPageIndicator) view.findViewById(R.id.indicator);
		startTab();
	}
    private void startTab() {    	
        // The child fragment manager is used because these pages live inside this fragment.
        FragmentPagerAdapter adapter = new GoogleMusicAdapter(getChildFragmentManager());
        viewpager.setAdapter(adapter);
        indicator.setVisibility(View.VISIBLE);	
        indicator.setViewPager(viewpager);
    }
    /**
     * tabTitles and orderStatus are parallel arrays of eight entries, so tab i shows tabTitles[i]
     * and loads orderStatus[i]; adding a tab means adding to both arrays at the same index.
     */
    class GoogleMusicAdapter extends FragmentPagerAdapter {
        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
        	// Position 2 gives the 待付款 tab and OrderStatus.WAIT_FOR_PAY. The modulo never wraps,
        	// because getCount equals tabTitles.length.
        	return OrderStatusTestFragment.newInstance(orderStatus[position%tabTitles.length]);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position % tabTitles.length].toUpperCase();
        }
        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }	
}
