/*
 * Shows its picture fitted and centred, then lets the user pinch to zoom and drag it. One Matrix
 * holds the whole transform: fit resets it whenever the drawable or size changes, the scale
 * detector multiplies it, touch moves translate it, and applyMatrix pulls it back inside the view
 * after each change. Zoom is measured against mBaseScale, the fit scale, and kept between 1 and 4
 * times it.
 */
package com.cyvolor.dongdongshou.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、拖动的图片
 */
public class ZoomImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private Matrix mMatrix;
	private ScaleGestureDetector mScaleDetector;
	private float mBaseScale = 1f;
	private float mLastX, mLastY;
	/**
	 * Pointer count of the previous event, or -1 after a finger lifts; a move pans only when its
	 * count matches.
	 */
	private int mLastPointers;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = currentScale() / mBaseScale;
				// Clamps the step so the result stays within 1x to 4x of the fit: with zoom
				// already 3, a detector factor of 2 is cut to 4/3 and a factor of 0.2 is raised to
				// 1/3.
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** 图片居中完整显示 */
	private void fit() {
		Drawable d = getDrawable();
		// mMatrix is checked because the ImageView constructor may set a drawable before this
		// class's fields are assigned; a zero width means no layout yet, and onSizeChanged calls
		// this again.
		if (mMatrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		// The smaller ratio keeps the whole image inside: a 2000x1000 image in a 1000x1000 view
		// gets 0.5, and is then moved down 250 to centre it.
		mBaseScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		mMatrix.setScale(mBaseScale, mBaseScale);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * mBaseScale) / 2,
				(getHeight() - d.getIntrinsicHeight() * mBaseScale) / 2);
		setImageMatrix(mMatrix);
	}

	private float currentScale() {
		float[] v = new float[9];
		mMatrix.getValues(v);
		// Only uniform scales and translations are applied, so the X scale is the zoom.
		return v[Matrix.MSCALE_X];
	}

	/** 限制拖动范围：比控件小时居中，比控件大时不留空白 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		float dx = 0, dy = 0;
		// Example: a view 1000 wide with the image now 800 wide at left 50 gives dx 50 and centres
		// it; an image 1500 wide at left 20 gives dx -20, so no gap shows on the left.
		if (r.width() <= getWidth()) {
			dx = (getWidth() - r.width()) / 2 - r.left;
		} else if (r.left > 0) {
			dx = -r.left;
		} else if (r.right < getWidth()) {
			dx = getWidth() - r.right;
		}
		if (r.height() <= getHeight()) {
			dy = (getHeight() - r.height()) / 2 - r.top;
		} else if (r.top > 0) {
			dy = -r.top;
		} else if (r.bottom < getHeight()) {
			dy = getHeight() - r.bottom;
		}
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);
		// The 1% margin absorbs float error, so an image back at its fit scale counts as not
		// zoomed.
		boolean zoomed = currentScale() > mBaseScale * 1.01f;
		if (getParent() != null) {
			// 放大时自己处理拖动，不让外层ViewPager翻页
			getParent().requestDisallowInterceptTouchEvent(zoomed || event.getPointerCount() > 1);
		}
		// Drag follows the centroid of all pointers, so two fingers can pan while pinching.
		float x = 0, y = 0;
		int n = event.getPointerCount();
		for (int i = 0; i < n; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x /= n;
		y /= n;
		int action = event.getActionMasked();
		// Pans only when zoomed and the pointer count is unchanged; otherwise the centroid would
		// jump as fingers are added or lifted.
		if (action == MotionEvent.ACTION_MOVE && n == mLastPointers && zoomed) {
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			applyMatrix();
		}
		mLastX = x;
		mLastY = y;
		// After a finger lifts, the next move only records its position instead of panning.
		mLastPointers = (action == MotionEvent.ACTION_POINTER_UP) ? -1 : n;
		// Always consumed, so the view keeps receiving the rest of the gesture.
		return true;
	}
}
