/*
 * Turns fling gestures on a view into four direction callbacks. onTouch hands each event to a
 * GestureDetector whose listener classifies flings, and subclasses override onSwipeLeft,
 * onSwipeRight, onSwipeTop or onSwipeBottom, which do nothing by default.
 */
package com.app.sesh.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void onSwipeLeft() {

    }

    public void onSwipeRight() {

    }

    public void onSwipeTop() {

    }

    public void onSwipeBottom() {

    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        //equivalent of touch event
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture at its first event; otherwise onTouch returns
            // false, no later events arrive and no fling is ever reported.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                //difference between two points on Y axis --> up and down
                float diffY = e2.getY() - e1.getY();
                //difference between two point on X axis --> left and right
                float diffX = e2.getX() - e1.getX();
                // The axis with the larger movement decides; the swipe must also travel more than
                // 100 pixels and move faster than 100 pixels per second on that axis. Example:
                // diffX = -150, diffY = 40, velocityX = -800 takes the horizontal branch and calls
                // onSwipeLeft; y grows downward, so positive diffY means bottom.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                    result = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }
}
