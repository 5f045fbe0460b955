/*
 * Base frame for a banner creative that forwards its creative's fail, track, error and click
 * callbacks to the AdEventListener it was built with, wrapping raw URLs into TrackEvent or
 * ClickEvent first.
 */
package io.liftoff.liftoffads.banners

import android.app.Activity
import android.widget.FrameLayout
import io.liftoff.liftoffads.Ad
import sdk.AdEventHandler
import ads.core.Event as AdEvent
import ads.core.AdEventListener
import ads.core.ClickEvent
import ads.core.ErrorEvent
import ads.core.FailEvent
import ads.core.TrackEvent
import java.net.URL

abstract class AdBannerView(
    activity: Activity,
    protected val ad: Ad,
    protected val listener: AdEventListener,
) : FrameLayout(activity), AdEventHandler {
    abstract val TAG: String

    override fun onFail(fail: FailEvent) {
        listener.onAdEvent(fail)
    }

    override fun onTrack(url: URL) {
        listener.onAdEvent(TrackEvent(url))
    }

    override fun onErrorEvent(error: ErrorEvent) {
        listener.onAdEvent(error)
    }

    override fun onClick(url: URL) {
        // Every click reported through this path is tagged BROWSER; the VAST companion sends its
        // PLAY_STORE clicks to the listener directly instead.
        listener.onAdEvent(ClickEvent(url, AdEvent.ClickType.BROWSER))
    }
}
