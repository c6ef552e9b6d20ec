/*
 * Shows one image in a zoomable view, loading the URL from the "imageUrl" extra through the shared
 * image loader when the activity is created.
 */
package com.cyvolor.dongdongshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.cyvolor.dongdongshou.R;
import com.cyvolor.dongdongshou.base.BaseActivity;
import com.cyvolor.dongdongshou.util.ImageLoadHelper;
import com.cyvolor.dongdongshou.view.ZoomImageView;

/**
 * 查看大图
 *
 */
public class BigImageShowActivity extends BaseActivity{
	private ImageLoadHelper imageloadhelper;
	private ZoomImageView mimage;
	
	private String imageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //无标题  
		setContentView(R.layout.activity_big_image_show);
		initView();
	}
	/**
	 * 
	 *方法描述 : 初始化页面
	 */
	private void initView(){
		imageloadhelper = ImageLoadHelper.Instance(BigImageShowActivity.this);
		Intent intent = getIntent();
		// The caller must supply extras; if the "imageUrl" key is missing, null is passed straight
		// to displayImage2.
		imageUrl = intent.getExtras().getString("imageUrl");
		mimage=(ZoomImageView) findViewById(R.id.imageView);
		imageloadhelper.displayImage2(imageUrl, mimage);
	}
}
