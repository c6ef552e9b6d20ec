/*
 * Loads network images into ImageViews. A hit in the 20-entry in-memory LRU cache is shown at
 * once; on a miss, a new thread downloads and decodes the bitmap, caches it and posts it to the
 * main thread. The view's tag holds the URL last requested for it, so a late download meant for a
 * recycled view is dropped instead of showing the wrong image.
 */
package com.cyvolor.dongdongshou.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

/** 网络图片加载（后台下载，内存缓存） */
public class ImageLoadHelper {

	private static ImageLoadHelper instance;
	/**
	 * sizeOf is not overridden, so the cache counts entries and keeps the 20 most recently used
	 * bitmaps whatever their byte size.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

	private ImageLoadHelper() {
	}

	/**
	 * The Context argument is not used; the single instance is created once under the class lock.
	 */
	public static synchronized ImageLoadHelper Instance(Context context) {
		if (instance == null) {
			instance = new ImageLoadHelper();
		}
		return instance;
	}

	public void displayImage2(final String url, final ImageView imageView) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		imageView.setTag(url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				// A failed or undecodable download yields null, which is not cached and leaves the
				// view showing whatever it had.
				if (bitmap == null) {
					return;
				}
				cache.put(url, bitmap);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}.start();
	}

	private static Bitmap load(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
