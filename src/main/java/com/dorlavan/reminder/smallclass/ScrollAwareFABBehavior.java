/*
 * A coordinator layout behavior for a floating action button. It slides the button out of view
 * when vertical nested scrolling moves content down, and back when scrolling moves it up. It
 * registers only for vertical scrolls and depends on any TabLayout sibling.
 */
package com.dorlavan.reminder.smallclass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Static, so other code can bring the button back to its resting place outside a scroll.
     */
    public static void showButton(FloatingActionButton button) {
        button.animate().translationY(0)
                .setInterpolator(new LinearInterpolator()).start();
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // User scrolled down -> slide the FAB out below the screen
        if (dyConsumed > 0) {
            // The hide distance is twice the button height plus its bottom margin. For example, a
            // height of 56px and a margin of 16px gives 128px, enough to clear the bottom edge.
            int bottom_margin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
            child.animate().translationY(child.getHeight() * 2 + bottom_margin)
                    .setInterpolator(new LinearInterpolator()).start();
        }
        // User scrolled up -> bring the FAB back
        else if (dyConsumed < 0) {
            // A dyConsumed of zero matches neither branch, so the button stays where it is.
            showButton(child);
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Returning false for horizontal scrolls means this behavior gets no nested scroll
        // callbacks for them.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // Marks any TabLayout sibling as a dependency, so the coordinator reports that view's
        // changes to this behavior.
        return dependency instanceof TabLayout;
    }
}
