// Stand-in for the kankan wheel widget library: told when a move of a WheelView starts and finishes.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
