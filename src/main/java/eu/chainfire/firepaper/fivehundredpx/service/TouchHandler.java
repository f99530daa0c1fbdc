/*
 * Turns MotionEvents into tap gestures: one, two or three quick taps with one finger, and taps
 * with two or three fingers. Each down event posts delayed runnables on the supplied handler. When
 * they run, they read counters built up since then, call the matching listener and reset the
 * counters. A cancel, or a move farther than a tenth of the shorter screen side from every
 * recorded down position, zeroes the counters. Runnables already pending then report nothing
 * unless new downs follow.
 */
package eu.chainfire.firepaper.fivehundredpx.service;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import eu.chainfire.firepaper.fivehundredpx.Logger;

public class TouchHandler {
    protected Context context = null;
    protected Handler handler = null;
    
    /**
     * maxmove is the drag threshold in pixels. trackmove is set by a down and cleared by any up,
     * even while other fingers stay down.
     */
    private int maxmove = 0;
    private boolean trackmove = false;
    
    /**
     * singleFingers is nonzero while a 500 ms single-finger window is open, and singleTaps counts
     * first-finger downs within it. multiFingers is the highest pointer count seen since the last
     * 300 ms check. downPosition holds down points by pointer index, 10 slots.
     */
    private int singleFingers = 0;
    private int singleTaps = 0;
    private int multiFingers = 0;
    private Point[] downPosition = new Point[10];
    
    private OnTapListener onSingleTap = null;
    private OnTapListener onDoubleTap = null;
    private OnTapListener onTripleTap = null;
    private OnTapListener onTwoFingerTap = null;
    private OnTapListener onThreeFingerTap = null;
    
	public TouchHandler(Context context, Handler handler) {
	    this.context = context;
	    this.handler = handler;
	    
	    DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    // On a 1080x1920 display, min is 1080 and the threshold is 108 pixels.
	    this.maxmove = Math.min(dm.widthPixels, dm.heightPixels) / 10;
	}
	
	public void setOnSingleTap(OnTapListener listener) { onSingleTap = listener; }
	public void setOnDoubleTap(OnTapListener listener) { onDoubleTap = listener; }
	public void setOnTripleTap(OnTapListener listener) { onTripleTap = listener; }
    public void setOnTwoFingerTap(OnTapListener listener) { onTwoFingerTap = listener; }
    public void setOnThreeFingerTap(OnTapListener listener) { onThreeFingerTap = listener; }
	
    /**
     * Storing at an index clears every higher slot, so index 0 with null wipes the table. Indexes
     * of 10 or more are ignored.
     */
    private void setDownPosition(int index, Point p) {
        if (index < this.downPosition.length) {
            for(int i = index + 1; i < this.downPosition.length; i++)
                this.downPosition[i] = null;
            this.downPosition[index] = p;
        }
    }

    private void setDownPosition(MotionEvent event) {
        setDownPosition(event.getActionIndex(), new Point((int)event.getX(event.getActionIndex()), (int)event.getY(event.getActionIndex())));
    }

    private Point getDownPosition(int index) {
        if (index >= this.downPosition.length) return null;
        return this.downPosition[index];
    }

    /**
     * Returns the array capacity, 10, not the number of filled slots; callers skip null entries.
     */
    private int getDownPositionCount() {
        return this.downPosition.length;
    }

    /**
     * Gives the smallest distance, truncated to int, from the action pointer to any stored down
     * point. A down at (100,100) and a pointer at (160,180) give sqrt(3600+6400) = 100.
     */
    private int getDownPositionDistance(MotionEvent event) {
        if (getDownPositionCount() > 0) {
            int index = event.getActionIndex();
            int cx = (int)event.getX(index);
            int cy = (int)event.getY(index);
            int dist = -1;
            for(int i = 0; i < getDownPositionCount(); i++) {
                Point p = getDownPosition(i);
                if (p != null) {
                    int n = (int) Math.sqrt(
                            Math.pow(Math.abs(cx - p.x), 2) +
                            Math.pow(Math.abs(cy - p.y), 2)
                        );
                    // With no stored points the result stays -1, which never exceeds maxmove, so
                    // no reset follows.
                    if (dist == -1) dist = n;
                    else dist = Math.min(dist, n);
                }
            }
            return dist;
        }
        return 0;
    }
    
	public void onTouchEvent(MotionEvent event) {        
        String debug_action = "" + event.getActionMasked();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: debug_action = "down"; break;
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP: debug_action = "up"; break;
            case MotionEvent.ACTION_CANCEL: debug_action = "cancel"; break;
            case MotionEvent.ACTION_MOVE: debug_action = "move"; break;
        }
        Logger.d(
                "[FINGERS] EVENT action:%s index:%d %.0f:%.0f",
                debug_action,
                event.getActionIndex(),
                event.getX(event.getActionIndex()),
                event.getY(event.getActionIndex())
        );
        
        // A cancel drops all recorded points and counts, so pending runnables find nothing to
        // report.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            setDownPosition(0, null);
            multiFingers = 0;
            singleFingers = 0;
            singleTaps = 0;
        }
        
        if ((event.getActionMasked() == MotionEvent.ACTION_DOWN) || (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)) {
            trackmove = true;
            // Pointer index plus one stands for the finger count: the second finger, index 1, sets
            // multiFingers to 2. This also zeroes the single-tap counts, so a two-finger tap is
            // not also reported as a single tap.
            if (event.getActionIndex() + 1 > multiFingers) {
                multiFingers = event.getActionIndex() + 1;
                if (multiFingers > 1) {
                    singleFingers = 0;
                    singleTaps = 0;
                }
            }

            // Only downs at index 0 count as taps. The first opens a 500 ms window, and each later
            // one inside it increments singleTaps. Three taps in the window give singleTaps 3 and
            // a triple tap. Four or more match no listener.
            if (event.getActionIndex() == 0) {
                if (singleFingers == 0) {
                    singleFingers = 1;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ((singleTaps == 1) && (onSingleTap != null)) {
                                onSingleTap.onTap();  
                            } else if ((singleTaps == 2) && (onDoubleTap != null)) {
                                onDoubleTap.onTap();  
                            } else if ((singleTaps == 3) && (onTripleTap != null)) {
                                onTripleTap.onTap();  
                            }
                            // The window closes whether or not a listener ran, so the next
                            // first-finger down opens a new one.
                            singleFingers = 0;
                            singleTaps = 0;
                        }
                    }, 500);
                }
                singleTaps++;
            }

            setDownPosition(event);
            Logger.d("[FINGERS] --> %d", (singleFingers > 0 ? 1 : multiFingers));
            // Every down posts its own 300 ms check. The first to run reports the count and zeroes
            // it, so later checks find 0 unless more downs came. A lone finger leaves multiFingers
            // at 1, which fires nothing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((multiFingers == 2) && (onTwoFingerTap != null)) {
                        onTwoFingerTap.onTap();  
                    } else if ((multiFingers == 3) && (onThreeFingerTap != null)) {
                        onThreeFingerTap.onTap();  
                    }
                    multiFingers = 0;
                }
            }, 300);
        }
        
        if ((event.getActionMasked() == MotionEvent.ACTION_UP) || (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)) {
            // An up only stops move tracking. The counters remain until the pending runnables read
            // them.
            trackmove = false;
        }
        
        if ((event.getActionMasked() == MotionEvent.ACTION_MOVE) && (trackmove)) {
            int d = getDownPositionDistance(event);
            // Past the threshold the touch counts as a drag, and every pending gesture is
            // discarded.
            if (d > maxmove) {
                setDownPosition(0, null);
                multiFingers = 0;
                singleFingers = 0;
                singleTaps = 0;
            }
            Logger.d("[FINGERS] DISTANCE %d:%d", d, maxmove);
        }
	}
	
    /**
     * onTap is called from the runnables posted on the handler given to the constructor, so it
     * runs on that handler's thread.
     */
    public interface OnTapListener {
        public void onTap();
    }
}
