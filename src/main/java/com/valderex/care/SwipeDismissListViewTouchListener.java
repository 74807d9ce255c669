/*
 * Turns a sideways drag on a ListView row into a dismissal. On ACTION_DOWN, onTouch finds the row
 * under the finger and asks DismissCallbacks.canDismiss. Moves feed a VelocityTracker, and once
 * the drag is clearly horizontal the row slides with the finger. On release the row either
 * animates off the list and is reported through onDismiss, or springs back. The listener from
 * makeScrollListener writes the shared paused flag, so it must be installed on the same list for
 * touch-scrolling to block swipes. Per-gesture state lives in fields that reset() clears between
 * gestures.
 */
package com.valderex.care;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/* Lets the user swipe a row of a list sideways to dismiss it. */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * dismiss always passes a one-element array holding the dismissed row's position.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private ListView listView;
    private DismissCallbacks callbacks;
    private int touchSlop;
    private int minFlingVelocity;
    private long animationTime;
    /**
     * Written by the scroll listener and read by onTouch, so a swipe neither starts nor moves
     * while the user is dragging the list.
     */
    private boolean paused;

    private View rowView;
    private int rowPosition;
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Non-null only between a DOWN on a dismissible row and the matching UP or CANCEL; MOVE and UP
     * use it as the sign that a gesture is being tracked.
     */
    private VelocityTracker velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // Sixteen times the platform minimum, so only a fast flick dismisses a row that has
        // travelled less than half the list's width.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /* Stops swiping while the list is being scrolled */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only SCROLL_STATE_TOUCH_SCROLL pauses; idle and fling states clear the flag
                // again.
                paused = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears whatever a gesture without UP or CANCEL left behind, recycling its
                // tracker before a new one is obtained.
                reset();
                if (!paused) {
                    // The list's own touch coordinates match the children's hit rects, which
                    // getHitRect gives in the parent's coordinates.
                    rowView = rowAt((int) event.getX(), (int) event.getY());
                    if (rowView != null) {
                        rowPosition = listView.getPositionForView(rowView);
                        if (callbacks.canDismiss(rowPosition)) {
                            downX = event.getRawX();
                            downY = event.getRawY();
                            velocityTracker = VelocityTracker.obtain();
                            velocityTracker.addMovement(event);
                        } else {
                            rowView = null;
                        }
                    }
                }
                // Returning false lets the list still treat the touch as a possible click or
                // scroll until a swipe is recognised.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // With a touch slop of 8, a move of dx 20 and dy 9 starts a swipe; dy 10 does not,
                // since 10 is not below 20 / 2.
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Keeps the list's ancestors from intercepting the rest of this gesture.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // the list must not take this touch as a click or a scroll
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    rowView.setTranslationX(deltaX);
                    // Consuming the move keeps the list from scrolling while the row follows the
                    // finger.
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                // 1000 gives the velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float distance = event.getRawX() - downX;
                // A flick back toward the start point is no fling, and a release at the start
                // point gives a signum of 0, which a moving velocity never matches.
                boolean fling = Math.abs(velocityX) >= minFlingVelocity && Math.signum(velocityX) == Math.signum(distance);
                // Width uses integer division: on a 1080 px list a drag of 600 px dismisses even
                // when slow, while 500 px needs a fling; a positive distance sends the row off to
                // the right.
                if (swiping && (Math.abs(distance) > listView.getWidth() / 2 || fling)) {
                    dismiss(rowView, rowPosition, distance > 0);
                } else if (swiping) {
                    // Without a swipe no row moved, so only the tracker needs releasing.
                    rowView.animate().translationX(0).setDuration(animationTime);
                }
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    rowView.animate().translationX(0).setDuration(animationTime);
                }
                reset();
                break;
        }
        return false;
    }

    /**
     * Scans only the attached children; a touch between or below them gives null, and no swipe
     * starts.
     */
    private View rowAt(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    /**
     * onDismiss runs only when the slide-out animation ends, after reset() has cleared rowView, so
     * the row and its position are captured here.
     */
    private void dismiss(final View view, final int position, boolean toRight) {
        int width = listView.getWidth();
        view.animate()
                .translationX(toRight ? width : -width)
                .setDuration(animationTime)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onDismiss(listView, new int[] { position });
                        // the row's view is reused for another row
                        view.setTranslationX(0);
                    }
                });
    }

    /**
     * The null check lets reset run twice in a row without recycling a tracker twice; downX and
     * rowPosition are left as they are and are overwritten by the next DOWN.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        rowView = null;
        swiping = false;
    }
}
