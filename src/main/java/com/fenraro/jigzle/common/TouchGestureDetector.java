/*
 * Turns a stream of MotionEvents into single-finger gestures reported to a GestureListener: down,
 * scroll with per-step deltas and velocity, tap, up and fling. tracking is true from ACTION_DOWN
 * until the first scroll report. An up while still tracking is a tap, and an up after scrolling
 * may be a fling. A second finger ends tracking and drops the velocity tracker; going back to one
 * finger resumes deltas from the finger that stays down. Each call returns the OR of the listener
 * results for that event.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;

public class TouchGestureDetector {

	public interface GestureListener {
        boolean onDown(MotionEvent e);
        boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy, float vx, float vy);
        boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy);
        boolean onTap(MotionEvent e);
        boolean onUp(MotionEvent e);
    }

	/**
	 * Thresholds are dp scaled by density: slop 3 dp, fling 50 to 8000 dp/s. For example, at
	 * density 2 the slop is 6 px (squared 36), the minimum 100 px/s and the maximum 16000 px/s.
	 */
	private int minFlingVelocity, maxFlingVelocity;
    private int touchSlopSquared;
    private VelocityTracker velocityTracker;
    private boolean tracking;
    private float lastX, lastY;
    private MotionEvent downEvent, upEvent;
    /**
     * Off by default, so the first move is reported at once.
     */
    private boolean touchSlopEnabled = false;
    private final GestureListener listener;

    public TouchGestureDetector(Context context, GestureListener listener) {
    	this(context, listener, null);
    }

    public TouchGestureDetector(Context context, GestureListener listener, Handler handler) {
    	// The listener is required; a null one throws immediately.
    	if (listener == null)
    		throw new NullPointerException("OnGestureListener must not be null");
        this.listener = listener;
        final float density = context.getResources().getDisplayMetrics().density;
        final int touchSlop = (int) (3 * density);
        minFlingVelocity = (int) ((50 * density) + 0.5f);
        maxFlingVelocity = (int) ((8000 * density) + 0.5f);
        touchSlopSquared = touchSlop * touchSlop;
    }

    public void setTouchSlopEnabled(boolean enable) {
    	touchSlopEnabled = enable;
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        final int action = event.getAction();
        final float y = event.getY();
        final float x = event.getX();

        // The tracker is created lazily, and every event, the down included, is added before
        // dispatch.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(event);
        
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
			lastX = x;
			lastY = y;
			// The previous down copy is recycled before a fresh copy is kept; downEvent is passed
			// as e1 to onScroll and onFling.
			if (downEvent != null) {
				downEvent.recycle();
			}
			downEvent = MotionEvent.obtain(event);
			tracking = true;
			handled |= listener.onDown(event);
			break;

        case MotionEvent.ACTION_MOVE:
	        if (event.getPointerCount() <= 1)
	        {
				// Deltas run from the last reported position to the current one, so a finger
				// moving from x 100 to x 90 gives dx = 10.
				final float dx = lastX - x;
				final float dy = lastY - y;
				velocityTracker.computeCurrentVelocity(1000);
				final float vx = velocityTracker.getXVelocity();
				final float vy = velocityTracker.getYVelocity();
	        	
				// The first report waits until the finger leaves the slop circle, unless slop is
				// disabled. After that, onScroll receives every step where either delta is at least
				// 1 px.
				if (tracking) {
					// Distances use whole pixels from the down point. For example, a move of (5,
					// 4) gives 41, which exceeds 36 at density 2 and so scrolls.
					int deltaX = (int) (x - downEvent.getX());
	                int deltaY = (int) (y - downEvent.getY());
	                int distance = (deltaX * deltaX) + (deltaY * deltaY);
	                if (distance > touchSlopSquared || !touchSlopEnabled) {
		                handled |= listener.onScroll(downEvent, event, dx, dy, vx, vy);
	                	lastX = x;
	                	lastY = y;
	                	tracking = false;
	                }
				}
				else {
		            if (Math.abs(dx) >= 1 || Math.abs(dy) >= 1 ) {
		                handled |= listener.onScroll(downEvent, event, dx, dy, vx, vy);
		                lastX = x;
		                lastY = y;
		            }
				}
	        }
            break;

        case MotionEvent.ACTION_UP:
        	// This copy is kept as upEvent after the listeners run, replacing the earlier one.
        	final MotionEvent currentUpEvent = MotionEvent.obtain(event);
        	if (tracking) {
        		handled = listener.onTap(event);
        	}
            handled |= listener.onUp(event);
            if (!tracking) {
                // Velocity is capped at maxFlingVelocity. onFling fires only when either axis
                // exceeds minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final float vy = velocityTracker.getYVelocity();
                final float vx = velocityTracker.getXVelocity();
                if ((Math.abs(vy) > minFlingVelocity) || (Math.abs(vx) > minFlingVelocity)) {
                    handled |= listener.onFling(downEvent, event, vx, vy);
                }
            }

            if (upEvent != null) {
                upEvent.recycle();
            }
            upEvent = currentUpEvent;
            // The tracker is released at the end of each gesture; the next event obtains a fresh
            // one.
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
        	resetTracking();
            break;
        case MotionEvent.ACTION_POINTER_UP:
        	if (event.getPointerCount() == 2) {
        		// continue from the pointer that stays down
        		int index = ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) != 0 ? 0 : 1;
        		lastX = event.getX(index);
        		lastY = event.getY(index);
        		velocityTracker.recycle();
        		velocityTracker = VelocityTracker.obtain();
        	}
            break;
        case MotionEvent.ACTION_CANCEL:
        	// CANCEL falls through into the OUTSIDE case's break.
        	resetTracking();
        case MotionEvent.ACTION_OUTSIDE:
            break;

        default:
            break;
        }

        return handled;
    }

	/**
	 * Expects velocityTracker to be non-null, which holds inside onTouchEvent because it is
	 * obtained at the top of each call. downEvent is left in place.
	 */
	private void resetTracking() {
		velocityTracker.recycle();
		velocityTracker = null;
		tracking = false;
	}
}
