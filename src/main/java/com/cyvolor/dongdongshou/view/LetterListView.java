/*
 * Vertical index bar that draws its labels (定位, 热门, 全部, then A to Z) in equal slices of its height
 * and reports the label under the finger. While it is touched it tints its background and
 * highlights the chosen label; on release or cancel it clears both. The listener hears only
 * changes of label, not every move.
 */
package com.cyvolor.dongdongshou.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 城市列表右侧的字母索引栏
 */
public class LetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LABELS = { "定位", "热门", "全部", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mChoose = -1;

	public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With a height of 580px and 29 labels, each slice is 20px; the text size is 70% of the
		// slice, capped at 12sp.
		float itemHeight = (float) getHeight() / LABELS.length;
		mPaint.setTextSize(Math.min(itemHeight * 0.7f, 12 * getResources().getDisplayMetrics().scaledDensity));
		for (int i = 0; i < LABELS.length; i++) {
			mPaint.setColor(i == mChoose ? 0xFFDA231B : 0xFF7E8894);
			// The baseline is the slice top plus half of the slice height plus the text size,
			// which roughly centers each label in its slice.
			canvas.drawText(LABELS[i], getWidth() / 2f, itemHeight * i + (itemHeight + mPaint.getTextSize()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The index is the slice under the finger: y 250 on a 580px bar gives 250 / 580 * 29 =
		// 12.5, so index 12, label J.
		int index = (int) (event.getY() / getHeight() * LABELS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			setBackgroundColor(0);
			break;
		default:
			setBackgroundColor(0x22000000);
			// Indexes from touches dragged above or below the bar are ignored, and the same index
			// is not reported twice in a row.
			if (index != mChoose && index >= 0 && index < LABELS.length) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LABELS[index]);
				}
			}
			break;
		}
		invalidate();
		// Returning true keeps this view receiving the rest of the gesture, including the final UP
		// that clears the highlight.
		return true;
	}
}
