package com.dorlavan.core.app.ui

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import fabanim.FabAnimationListener

import viewanim.ViewAnimations
import viewanim.ViewAnimator

class ScrollFABBehavior(
    context: Context,
    attrs: AttributeSet,
) : FloatingActionButton.Behavior() {

    // Y position that moves the button below the visible screen
    private val hiddenTranslation by lazy { Resources.getSystem().displayMetrics.heightPixels.toFloat() }
    private var animator: ViewAnimator? = null
    private var animationStarted = false

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int,
    ): Boolean {
        // Accepts nested scrolls on every axis, so every scroll reaches onNestedPreScroll. Each new
        // scroll may start one animation, so a scroll the other way brings the button back.
        animationStarted = false
        return true
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int,
    ) {
        // While animationStarted is true, further scroll events are ignored until the next scroll
        // starts.
        if (!animationStarted) {
            val scrollDown = dy > 0
            // Created on the first scroll for the first child seen, then reused.
            if (animator == null) {
                animator = ViewAnimations.animate(child).apply {
                    setDuration(500)
                    setListener(FabAnimationListener(this@ScrollFABBehavior))
                }
            }
            animationStarted = true
            if (scrollDown) {
                // dy > 0 moves the button's y to the screen height, below the screen. The null
                // checks skip this if the view is gone.
                animator!!.viewRef.get()?.animate()?.y(hiddenTranslation)
                animator!!.start()
            } else {
                // dy of zero or less counts as scrolling up and brings the button back to its
                // laid-out position.
                animator!!.translationY(0f)
                animator!!.start()
            }
        }
    }

    override fun onNestedFling(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        target: View,
        velocityX: Float,
        velocityY: Float,
        consumed: Boolean,
    ): Boolean {
        // Returning false leaves the fling to the scrolling view.
        return false
    }

    override fun onNestedPreFling(
        coordinatorLayout: CoordinatorLayout,
        child: FloatingActionButton,
        target: View,
        velocityX: Float,
        velocityY: Float,
    ): Boolean {
        return false
    }
}
