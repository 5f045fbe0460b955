/*
 * Hosts an HTML creative in an MraidView that reports to this view; the page loads at construction
 * and is marked MRAID-viewable once onPageLoaded arrives.
 */
package io.liftoff.liftoffads.banners

import android.app.Activity
import io.liftoff.liftoffads.Ad
import sdk.MraidView
import ads.core.AdEventListener
import ads.core.Logger

class HtmlBannerView(
    activity: Activity,
    ad: Ad,
    listener: AdEventListener,
): AdBannerView(activity, ad, listener) {
    private val mraidView = MraidView(activity, this)

    init {
        mraidView.loadHtml(ad.html)
        addView(mraidView)
    }

    override val TAG = "HTMLBannerView"

    override fun onPageLoaded() {
        Logger.debug(TAG, "onPageLoaded")
        mraidView.isMRAIDViewable = true
    }
}
