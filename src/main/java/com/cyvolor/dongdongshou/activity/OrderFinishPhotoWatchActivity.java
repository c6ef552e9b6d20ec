/*
 * Shows the photos of a finished order as a swipeable gallery of zoomable images. The launching
 * intent supplies one comma-separated string of image URLs, and setData splits it into imageUrl.
 * The pager adapter then builds a ZoomImageView for each page only when the pager asks for it and
 * loads that page's image through ImageLoadHelper. A page-change listener keeps the
 * "current/total" counter text in step with the visible page.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.entry.LoginEntry;
import com.cyvolor.dongdongshou.util.ImageLoadHelper;
import com.cyvolor.dongdongshou.view.ZoomImageView;

/**
 * 完成单查看照片
 */
public class OrderFinishPhotoWatchActivity extends BaseActivity implements View.OnClickListener{
	private ViewPager mViewPager; 
	private AlbumPagerAdapter mAdapter; 
	/**
	 * Indexed by page position; the adapter fills a slot when it creates a page's view, so
	 * destroyItem can later find that same view and remove it.
	 */
	private ImageView[] mImageViews; // 每个item对应的view
	private ImageLoadHelper imageloadhelper;
	private TextView mcurrentNumber;
	private String[] imageUrl;
	private String orderFinishImgs;
	LoginEntry loginEntry = LoginEntry.Instance();
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_finishphoto_watch);
        initView();  
    }
    
    private void initView(){
    	Intent intent = getIntent();
    	// Precondition: the intent must carry extras with a non-null "orderFinishImgs", since
    	// getExtras() and the later split both dereference it.
    	orderFinishImgs = intent.getExtras().getString("orderFinishImgs");
	    imageloadhelper=ImageLoadHelper.Instance(OrderFinishPhotoWatchActivity.this);
	    System.out.println("orderFinishImgs="+orderFinishImgs);
	    findViewById(R.id.back).setOnClickListener(this);
		mViewPager = (ViewPager) OrderFinishPhotoWatchActivity.this.findViewById(R.id.id_viewpager); 
		mViewPager.setOnPageChangeListener(new mPageChangeListener());
		mcurrentNumber =(TextView)findViewById(R.id.currentNumber);
		// Runs last because setData uses both mViewPager and mcurrentNumber, which are only
		// assigned above.
		setData(orderFinishImgs);	    	
    }
    
    
    protected void setData(String orderFinishImgs){
		// For example "a.jpg,b.jpg,c.jpg" yields three URLs, so three pages and an initial counter
		// of "1/3".
		imageUrl = orderFinishImgs.split(",");
		// Sized before the adapter is attached, because instantiateItem writes into this array by
		// position as soon as the pager requests pages.
		mImageViews = new ImageView[imageUrl.length];
    	mAdapter = new AlbumPagerAdapter(OrderFinishPhotoWatchActivity.this); 
		mViewPager.setAdapter(mAdapter); 
		mcurrentNumber.setText("1/"+imageUrl.length);
    }
	
	/**
	 * 相册滑动事件
	 */
	private class mPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int arg0) {}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		@Override
		public void onPageSelected(int position) {
			// Pager positions start at zero, so one is added; position 2 of three images shows
			// "3/3".
			mcurrentNumber.setText((position+1)+"/"+imageUrl.length);
		}
	}
	
	@Override
	public void onClick(View v) {
		LoginEntry.Instance();
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
	
	class AlbumPagerAdapter extends PagerAdapter { 
		private Context mContext; 
		public AlbumPagerAdapter(Context context) { 
			mContext = context; 
		}  
		@Override  
		public int getCount() { 
			return imageUrl.length; 
		}  
		@Override  
		public boolean isViewFromObject(View view, Object object) { 
			// instantiateItem returns the view itself as the page key, so plain identity
			// comparison is enough.
			return view == object; 
		}  
		@Override  
		public Object instantiateItem(ViewGroup container, int position) { 
			ZoomImageView imageView = new ZoomImageView(OrderFinishPhotoWatchActivity.this,null); 
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
			container.addView(imageView); 
			// Recorded so destroyItem can look up the view for this position when the pager
			// discards the page.
			mImageViews[position] = imageView;
			imageloadhelper.displayImage2(imageUrl[position], imageView);
			return imageView; 
		}  
		@Override  
		public void destroyItem(ViewGroup container, int position, Object object) { 
			// Removes the view recorded for this position, which is the same object that
			// instantiateItem returned for it.
			container.removeView(mImageViews[position]); 
		} 
	} 
}
