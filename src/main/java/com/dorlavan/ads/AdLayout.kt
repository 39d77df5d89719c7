/*
 * Hosts one banner ad in a FrameLayout and shows the layout only when the banner's listener asks
 * for it. The static loadBanner builds the banner on first use and stores it in a BannerHolder
 * shared with its BannerListener. On every call it hides the layout and reloads the banner if ads
 * are enabled. Detaching destroys the banner and clears the holder.
 */
package com.dorlavan.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import adkit.AdMediation
import adkit.BannerHolder
import adkit.BannerListener

import adsdk.AdSize

import adview.BannerView

import mathutils.DisplayMath

class AdLayout(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    /**
     * Null until loadBanner builds a banner, and null again after detach; the same holder is
     * handed to the banner's listener.
     */
    private var bannerWrapper: BannerHolder? = null

    private fun setVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden ad takes no space in the parent.
        visibility = if (visible) VISIBLE else GONE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        bannerWrapper?.banner?.destroy()
        // A later loadBanner builds a new banner in place of the destroyed one.
        bannerWrapper?.banner?.let { removeView(it) }
        bannerWrapper = null
    }

    companion object {

        @JvmStatic
        fun loadBanner(layout: AdLayout, mediation: AdMediation, adsEnabled: Boolean) {

            // The banner is built once per layout until it is detached. Later calls reuse it and
            // only toggle enabled and reload.
            if (adsEnabled && layout.bannerWrapper == null) {
                val manager = mediation.mediationManager
                val bannerAtomic = BannerHolder()
                val context = layout.context

                val banner = BannerView(context, manager).apply {
                    setRefreshInterval(15)
                    val displayMetrics = context.resources.displayMetrics
                    // Screen size in dp is pixels divided by density. For example, 1080 by 2400 px
                    // at density 2.625 gives about 411 by 914 dp, so the width check fails and
                    // BANNER is used.
                    val height = DisplayMath.roundDp(displayMetrics.heightPixels / displayMetrics.density)
                    val width = DisplayMath.roundDp(displayMetrics.widthPixels / displayMetrics.density)
                    // Wide ad format only on large screens
                    setSize(if (height > 720F && width >= 728F) AdSize.LEADERBOARD else AdSize.BANNER)
                    setAdListener(BannerListener(layout::setVisible, bannerAtomic))
                }

                bannerAtomic.banner = banner
                layout.addView(banner)
                layout.bannerWrapper = bannerAtomic
            }

            layout.setVisible(false)

            layout.bannerWrapper?.let { wrapper ->
                wrapper.enabled = adsEnabled

                if (adsEnabled) {
                    wrapper.banner.load()
                }
            }
        }
    }

}
