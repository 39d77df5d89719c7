/*
 * Slides a bottom navigation bar off screen while nested content scrolls forward, and brings it
 * back when the content scrolls back, by animating the bar's vertical translation.
 */
package com.dorlavan.reminder.eventrecyclerview;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<com.google.android.material.bottomnavigation.BottomNavigationView> {

    /**
     * Animates translationY back to 0. It is public and static so other code can reveal the bar
     * after it was hidden.
     */
    public static void show(View view) {
        view.clearAnimation();
        view.animate().translationY(0).start();
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, com.google.android.material.bottomnavigation.BottomNavigationView child, View target,
                          int dxConsumed,
                          int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target,
                dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // A nested scroll that consumed no vertical distance leaves the bar where it is.
        if (dyConsumed == 0)
            return;

        // Positive dy hides the bar by moving it down by its own height, so a 56 px bar ends at
        // translationY 56; negative dy shows it again.
        if (dyConsumed > 0) {
            child.clearAnimation();
            child.animate().translationY(child.getHeight()).start();
        } else {
            show(child);
        }
    }

    /**
     * Uses equality rather than a bit test, so a scroll that reports both axes at once is not
     * accepted.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout c, com.google.android.material.bottomnavigation.BottomNavigationView child, View directTargetChild,
                                       View target, int axes, int type) {
        // only vertical nested scrolling is handled
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

}
