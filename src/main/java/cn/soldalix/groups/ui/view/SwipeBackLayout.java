/*
 * FrameLayout that calls OnSwipeBackListener when the user flings rightwards across it, unless the
 * fling starts on an excluded view or a child has taken over the move. dispatchTouchEvent tracks
 * per gesture whether children consumed the moves. onInterceptTouchEvent and onTouchEvent feed
 * events to a gesture detector, where only onFling acts, checking a 116dp distance and a velocity
 * of 600 px/s.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.ipipa.android.framework.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public final class SwipeBackLayout extends FrameLayout implements GestureDetector.OnGestureListener {

    private GestureDetectorCompat gestureDetector;
    private OnSwipeBackListener swipeListener;
    /**
     * getHitRect gives bounds in the parent's coordinates, which match this layout's event
     * coordinates only for direct children.
     */
    private List<View> excludedViews = new ArrayList<View>();
    private int minDistance;
    private int minVelocity;
    /**
     * Set by a cancel event, or when children start handling moves partway through; reset on every
     * down event.
     */
    private boolean cancelled;
    /**
     * -1 until the first move of a gesture; then 1 or 0 for whether children handled that move.
     */
    private int firstTouchState;

    public SwipeBackLayout(Context context, OnSwipeBackListener listener) {
        super(context);

        swipeListener = listener;
        gestureDetector = new GestureDetectorCompat(context, this);
        minDistance = KeyboardUtils.dpToPx(context, 116);
        // In pixels per second, the unit of GestureDetector fling velocities.
        minVelocity = 600;
    }


    private boolean hitsExcludedView(MotionEvent event) {
        boolean hits = false;
        Rect r = new Rect();
        for (View view : excludedViews) {
            view.getHitRect(r);
            if (r.contains((int) event.getX(), (int) event.getY())) {
                hits = true;
                break;
            }
        }

        return hits;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = true;
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            this.cancelled = false;
            this.firstTouchState = -1;
        } else if (action == MotionEvent.ACTION_UP && !this.cancelled && this.gestureDetector.onTouchEvent(event)) {
            return true;
        }

        handled = super.dispatchTouchEvent(event);

        if (MotionEvent.ACTION_CANCEL == event.getAction()) {
            this.cancelled = true;
        } else if (action == MotionEvent.ACTION_MOVE && !this.cancelled) {
            // 子视图开始处理移动事件后, 取消滑动返回
            int state = handled ? 1 : 0;
            if (this.firstTouchState == -1) {
                this.firstTouchState = state;
            } else if (state > this.firstTouchState) {
                this.cancelled = true;
            }
        }

        return handled;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Requires e2.x minus e1.x to be at least minDistance, so only rightward flings count,
        // while either horizontal velocity direction passes.
        boolean handled = !hitsExcludedView(e1) && e2.getX() - e1.getX() >= minDistance && Math.abs(velocityX) >= minVelocity;

        if (handled) {
            swipeListener.onSwipeBack();
        }

        return handled;
    }

    @Override
    public final void onLongPress(MotionEvent e) {

    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent e) {

    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // While a gesture is cancelled, the up event gets default interception. Otherwise every
        // event goes to the detector, which returns true only for a handled fling, so children
        // keep receiving events until then.
        return event.getAction() == MotionEvent.ACTION_UP && this.cancelled ? super.onInterceptTouchEvent(event) : this.gestureDetector.onTouchEvent(event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Touches inside excluded views are left unconsumed.
        if (hitsExcludedView(event)) {
            handled = false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.gestureDetector.onTouchEvent(event);
            handled = true;
        } else {
            handled = gestureDetector.onTouchEvent(event);
        }
        return handled;
    }

    public interface OnSwipeBackListener {
        void onSwipeBack();
    }
}
