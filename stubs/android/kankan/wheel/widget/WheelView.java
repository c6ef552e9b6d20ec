// Stand-in for the kankan wheel widget library: a vertical list of the adapter's items around the current
// one (highlighted with the foreground drawable). A drag or fling up/down, or a tap on another item, moves
// the current item and tells the scrolling listeners (started, then finished); setCurrentItem does not.
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private AbstractWheelTextAdapter adapter;
	private int visibleItems = 5;
	private int currentItem;
	private int foregroundResId;
	private float downY;
	private boolean dragging;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuild();
	}

	public void setWheelBackground(int resource) {
		setBackgroundResource(resource);
	}

	public void setWheelForeground(int resource) {
		foregroundResId = resource;
		rebuild();
	}

	/**
	 * The colours are ignored here; the library keeps them for the shadow gradient it draws over
	 * the top and bottom items.
	 */
	public void setShadowColor(int start, int middle, int end) {
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		adapter = viewAdapter;
		currentItem = clamp(currentItem);
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * An index outside the items is clamped to the nearest one here, while the library, when not
	 * cyclic, leaves the current item unchanged.
	 */
	public void setCurrentItem(int index) {
		currentItem = clamp(index);
		rebuild();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int clamp(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		return Math.max(0, Math.min(index, count - 1));
	}

	private void moveTo(int index) {
		index = clamp(index);
		if (index == currentItem)
			return;
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners))
			l.onScrollingStarted(this);
		currentItem = index;
		rebuild();
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners))
			l.onScrollingFinished(this);
	}

	private void rebuild() {
		removeAllViews();
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int half = visibleItems / 2;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			if (i < 0 || i >= adapter.getItemsCount()) {
				View blank = adapter.getItem(0, null, this); // keeps the rows' height, shows nothing
				blank.setVisibility(View.INVISIBLE);
				addView(blank);
				continue;
			}
			View item = adapter.getItem(i, null, this);
			if (i == currentItem && foregroundResId != 0)
				item.setBackgroundResource(foregroundResId);
			final int index = i;
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					moveTo(index);
				}
			});
			addView(item);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			dragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP && getChildCount() > 0) {
			float dy = downY - event.getY();
			if (Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				int rowHeight = Math.max(1, getHeight() / getChildCount());
				int steps = Math.round(dy / rowHeight);
				moveTo(currentItem + (steps != 0 ? steps : (dy > 0 ? 1 : -1)));
			}
		}
		return true;
	}
}
