/*
 * Plays a VAST video creative and, once playback completes, swaps it for an MRAID companion view.
 * Player callbacks come in through PlayerListener and VastPlaybackListener and are translated into
 * impression, tracking, click, error and fail events for the AdEventListener. Progress is bucketed
 * into quartile tracking events, and companion taps send click and tracking URLs. A playback
 * failure becomes a FailEvent, which the hosting BannerAdView treats as a display failure.
 */
package io.liftoff.liftoffads.banners

import android.app.Activity
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import io.liftoff.liftoffads.Ad
import proto.ApiMessages.SdkErrorMessage.SdkErrorReason
import proto.ApiMessages.Vast
import proto.ApiMessages.Vast.Creative.TrackingEvent
import ads.core.AdError
import ads.core.Event as AdEvent
import ads.core.AdEventListener
import ads.core.ClickEvent
import ads.core.ErrorEvent
import ads.core.FailEvent
import ads.core.Logger
import ads.core.TrackEvent
import ads.core.sdkError
import sdk.MraidView
import sdk.UrlResolver
import sdk.VastPlaybackListener
import sdk.VastTracking
import app.ads.VideoPlayerView
import kotlin.math.max
import kotlin.math.min

class VastBannerView(
    activity: Activity,
    ad: Ad,
    listener: AdEventListener,
): AdBannerView(activity, ad, listener),
    VideoPlayerView.PlayerListener,
    VastPlaybackListener
{
    override val TAG = "VASTBannerView"

    // Built on first use without synchronization, so it must only be touched from one thread.
    private val vastTracking: VastTracking by lazy(LazyThreadSafetyMode.NONE) { VastTracking(this.ad.vast, this) }
    private val videoPlayer = VideoPlayerView(activity, this).also {
        it.setVideoUri(Uri.parse(ad.vast.creative.url))
        addView(it)
    }

    // Added after the player so it sits on top, but stays invisible until onComplete.
    private val companionView = MraidView(activity, this).also {
        it.visibility = View.INVISIBLE
        it.loadHtml(ad.vast.companion.html)
        // A tap on the companion is its click.
        it.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) onCompanionClick()
            false
        }
        addView(it)
    }

    // URLs that fail to parse produce no event below and are skipped.
    private val urlResolver = UrlResolver(listener::onAdEvent)

    override fun onError(error: AdError) {
        listener.onAdEvent(ErrorEvent(error))
    }

    override fun onProgress(position: Long, duration: Long) {
        // Example: position 3000 of 10000 gives 0.3, which maps to FIRST_QUARTILE; a progress of
        // exactly 0 or 1, or a zero duration (infinite or NaN), maps to UNKNOWN_TYPE and tracks
        // nothing.
        val progress = min(1f, max(0f, position / duration.toFloat()))
        val eventType = when {
            progress > 0 && progress < 0.25 -> TrackingEvent.Type.START
            progress >= 0.25 && progress < 0.5 -> TrackingEvent.Type.FIRST_QUARTILE
            progress >= 0.5 && progress < 0.75 -> TrackingEvent.Type.MIDPOINT
            progress >= 0.75 && progress < 1 -> TrackingEvent.Type.THIRD_QUARTILE
            else -> TrackingEvent.Type.UNKNOWN_TYPE
        }
        if (eventType != TrackingEvent.Type.UNKNOWN_TYPE) {
            vastTracking.track(eventType)
        }
    }

    override fun onCompanionClick() {
        val companion = ad.vast.companion
        // Only STATIC companions produce clicks; others ignore taps.
        if (companion.resourceType != Vast.CompanionAd.ResourceType.STATIC) return
        urlResolver.parseUrl(
            companion.clickthroughUrl,
            SdkErrorReason.COMPANION_INVALID_CLICKTHROUGH_URL
        )?.let {
            listener.onAdEvent(ClickEvent(it, AdEvent.ClickType.PLAY_STORE))
        }
        companion.clickTrackingUrlsList.forEach {
            urlResolver.parseUrl(it, SdkErrorReason.COMPANION_INVALID_CLICK_TRACKING_URL)?.let {
                listener.onAdEvent(TrackEvent(it))
            }
        }
    }

    override fun onReady() {
        Logger.debug(TAG, "onReady")
        // Impression URLs, the impression event and CREATIVE_VIEW tracking follow the start of
        // playback.
        videoPlayer.play()
        ad.vast.impressionUrlsList.forEach {
            urlResolver.parseUrl(it, SdkErrorReason.VAST_INVALID_IMPRESSION_URL)?.let {
                listener.onAdEvent(TrackEvent(it))
            }
        }
        listener.onAdEvent(AdEvent(AdEvent.EventType.IMPRESSION))
        vastTracking.track(TrackingEvent.Type.CREATIVE_VIEW)
    }

    override fun onComplete() {
        Logger.debug(TAG, "onComplete")
        // Swaps the finished video for the companion and marks it viewable before recording
        // completion and companion view tracking.
        videoPlayer.visibility = View.INVISIBLE
        companionView.visibility = View.VISIBLE
        companionView.isMRAIDViewable = true
        vastTracking.track(TrackingEvent.Type.COMPLETE)
        vastTracking.trackCompanion(Vast.CompanionAd.TrackingEvent.Type.CREATIVE_VIEW)
    }

    override fun onFailure() {
        Logger.debug(TAG, "onFailure")
        val error = sdkError(
            SdkErrorReason.VIDEO_FAILED_TO_PLAY,
            "Video player in error state"
        )
        listener.onAdEvent(FailEvent(error))
    }
}
