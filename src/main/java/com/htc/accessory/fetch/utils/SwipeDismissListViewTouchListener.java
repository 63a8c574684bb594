/*
 * Keeps one gesture at a time in the down fields. ACTION_DOWN picks the row under the finger when
 * the list is not touch-scrolling and canDismiss allows it; ACTION_MOVE turns the gesture into a
 * swipe once sideways movement passes the touch slop and beats vertical movement, cancels the
 * list's own handling and moves the row with the finger; ACTION_UP or ACTION_CANCEL slides the row
 * out or springs it back. Only one row is dismissed per gesture, so onDismiss always gets a
 * one-element array.
 */
package com.htc.accessory.fetch.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Touch listener for a ListView: a row dragged sideways past half the list's width slides out and
 * is reported to DismissCallbacks.onDismiss; a shorter drag springs back. Set makeScrollListener()
 * as the list's scroll listener, so that no swipe starts while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /**
         * reverseSortedPositions holds the dismissed positions, highest first.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    /**
     * Milliseconds for both the slide-out and the spring-back.
     */
    private static final long ANIMATION_TIME = 200;

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * Touch slop in pixels, scaled to the screen; sideways movement up to this is not a swipe.
     */
    private final int slop;
    /**
     * True only while the scroll listener reports a touch scroll.
     */
    private boolean paused;
    private boolean swiping;
    private float downX;
    private float downY;
    private View downView;
    private int downPosition;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks, Context context) {
        this.listView = listView;
        this.callbacks = callbacks;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only SCROLL_STATE_TOUCH_SCROLL pauses swiping; idle and fling both clear it.
                paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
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
                downView = null;
                // pointToPosition works in the list's own coordinates, while the raw screen
                // coordinates are kept for measuring the drag.
                downPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (!paused && downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
                    // ListView children cover only the visible rows, so the child index is the
                    // position minus the first visible one: position 12 with row 10 first visible
                    // is child 2.
                    downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                    downX = event.getRawX();
                    downY = event.getRawY();
                }
                // Returns false so the list still gets the down event and can scroll or click as
                // usual.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (downView == null || paused) {
                    return false;
                }
                float deltaX = event.getRawX() - downX;
                // With a slop of 24 px, moving 30 px sideways and 10 px down starts a swipe; 30 px
                // sideways and 40 px down does not.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(event.getRawY() - downY)) {
                    // From here on the list neither scrolls nor clicks for this gesture.
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // A copy of the event, set to cancel, makes the list drop its pending click,
                    // long press and scroll; it is recycled because obtain() handed it out.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Moves are consumed while swiping, so the list does not scroll under the row.
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downView == null) {
                    return false;
                }
                // Copied into finals because the fields are cleared right below, before the
                // animation ends, and the end action still needs the row and position.
                final View row = downView;
                final int position = downPosition;
                final boolean wasSwiping = swiping;
                float distance = event.getRawX() - downX;
                downView = null;
                swiping = false;
                // Dismisses only on ACTION_UP after a swipe that went past half the width in
                // integer pixels: for a width of 1080 the distance must exceed 540. A cancel
                // always springs back.
                if (wasSwiping && event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(distance) > listView.getWidth() / 2) {
                    // Slides a full width in the drag's direction; the end action puts the row
                    // back at 0 before onDismiss so the view is in place when the list reuses it.
                    row.animate().translationX(Math.signum(distance) * listView.getWidth()).setDuration(ANIMATION_TIME).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            row.setTranslationX(0);
                            callbacks.onDismiss(listView, new int[] { position });
                        }
                    });
                } else {
                    row.animate().translationX(0).setDuration(ANIMATION_TIME);
                }
                // Reports the event as handled only when it ended a swipe.
                return wasSwiping;
        }
        return false;
    }
}
