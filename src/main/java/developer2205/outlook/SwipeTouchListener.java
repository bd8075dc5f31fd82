/*
 * Turns a touch gesture on a view into one of four directional callbacks or a click. On press it
 * records the position and time. On release it picks the dominant axis: a move longer than the
 * slop and faster than the minimum fling velocity becomes a swipe, and anything else calls
 * performClick. The wrapped listener sees each event first and can consume it.
 */
package developer2205.outlook;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

class SwipeTouchListener implements View.OnTouchListener {

	private final ViewEventListener swipeListener;
	private final float touchSlop;
	private final int minFlingVelocity;
	private long downTime;
	private float downX;
	private float downY;

	SwipeTouchListener(Context context, ViewEventListener listener, float scale) {
		swipeListener = listener;
		ViewConfiguration vc = ViewConfiguration.get(context);
		// The scaled paging slop is already in pixels; only the caller's scale applies.
		touchSlop = vc.getScaledPagingTouchSlop() * scale;
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
	}

	public void swipeUp(View view) {
		OwaHelper.logDebug("SwipeDetector", "^");
		swipeListener.onQuaternaryClick(view);
	}

	public void swipeRight(View view) {
		OwaHelper.logDebug("SwipeDetector", "->");
		swipeListener.onTertiaryClick(view);
	}

	public void swipeLeft(View view) {
		OwaHelper.logDebug("SwipeDetector", "<-");
		swipeListener.onSecondaryClick(view);
	}

	public void swipeDown(View view) {
		OwaHelper.logDebug("SwipeDetector", "Down");
		swipeListener.onPrimaryClick(view);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// When the wrapped listener consumes an event, gesture tracking skips it, so a consumed
		// ACTION_DOWN leaves the previous down values in place.
		if (swipeListener.onTouch(view, event))
			return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downTime = System.currentTimeMillis();
			downX = event.getX();
			downY = event.getY();
			// Returning true for the down event is what keeps the later up event coming to this
			// listener.
			return true;
		}
		case MotionEvent.ACTION_UP: {
			long duration = System.currentTimeMillis() - downTime;
			float up_x = event.getX();
			float up_y = event.getY();
			float distX = downX - up_x;
			float absDistX = Math.abs(distX);
			float distY = downY - up_y;
			float absDistY = Math.abs(distY);
			OwaHelper.logDebug("SwipeDetector",
					"distX:" + Float.toString(absDistX) + "/" + Float.toString(touchSlop));
			OwaHelper.logDebug("SwipeDetector",
					"distY:" + Float.toString(absDistY) + "/" + Float.toString(touchSlop));
			// was horizontal swipe
			if (absDistX > absDistY) {
				// The distance must exceed the slop and also duration times velocity per second.
				// Example: 300 ms at 100 px/s needs more than 30 px, with the integer division
				// truncating.
				if (absDistX > touchSlop && (absDistX > duration * minFlingVelocity / 1000)) {
					// distX is down minus up, so a negative value means the finger moved right.
					if (distX < 0) {
						swipeRight(view);
						return true;
					}
					if (distX > 0) {
						swipeLeft(view);
						return true;
					}
				} else {
					return view.performClick();
				}
			}
			// was vertical swipe
			else {
				// A tap with no movement also lands here: both distances are 0, which is not above
				// the slop, so it becomes a click.
				if (absDistY > touchSlop && (absDistY > duration * minFlingVelocity / 1000)) {
					if (distY < 0) {
						swipeDown(view);
						return true;
					}
					if (distY > 0) {
						swipeUp(view);
						return true;
					}
				} else {
					return view.performClick();
				}
			}
			break;
		}
		}
		return false;
	}

}
