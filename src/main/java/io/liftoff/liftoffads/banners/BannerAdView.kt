/*
 * Loads a single ad for an ad unit, from an encrypted payload or a network request, then builds a
 * creative view for its creative type and hosts it. Creative views report back through onAdEvent,
 * which dispatches to handlers that log metrics, send tracking URLs and notify the BannerListener.
 * State moves from IDLE to LOADING, then to READY or FAILED, and load only proceeds from IDLE. An
 * expiry timer fails the banner if no impression arrives in time, while a 100 ms impression timer
 * watches the hosted view for viewability; destroy flushes metrics and cancels both timers.
 */
package io.liftoff.liftoffads.banners

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import io.liftoff.liftoffads.Ad
import proto.ApiMessages.CreativeType
import proto.ApiMessages.SdkErrorMessage.SdkErrorReason
import ads.core.AdError
import ads.core.Event as AdEvent
import core.BannerState
import ads.core.ClickEvent
import ads.core.ClickHandler
import ads.core.ErrorEvent
import ads.core.FailEvent
import ads.core.Logger
import core.Networking
import ads.core.TrackEvent
import ads.core.sdkError
import ads.core.sdkErrorWithCause
import ui.DensityConverter
import ui.ViewVisibility
import app.ads.AdLoader
import app.ads.AdSize
import app.ads.AdTimingEvent
import app.ads.AdTimingLogger
import sdk.CountdownTimer
import app.ads.MetricLogger
import sdk.UrlResolver

class BannerAdView(
    private val activity: Activity,
    private val adUnitID: String,
    private val size: AdSize,
    private val listener: BannerListener,
) : FrameLayout(activity) {
    /**
     * Fixes the frame to the ad size's width and height, each passed through
     * DensityConverter.toPx.
     */
    init {
        layoutParams = FrameLayout.LayoutParams(
            DensityConverter.toPx(activity, size.width),
            DensityConverter.toPx(activity, size.height)
        )
    }

    /**
     * Nothing shown sets this back to IDLE, so load succeeds once per instance.
     */
    private var state: BannerState = BannerState.IDLE
    private val metricLogger = MetricLogger(activity, adUnitID)
    private val timingLogger = AdTimingLogger(metricLogger)
    private var expireTimer: CountdownTimer? = null
    private var impressionTimer: CountdownTimer? = null
    private var ad: Ad? = null
    private var adView: View? = null
    /**
     * Hands onAdEvent to the resolver as its event callback.
     */
    private val urlResolver = UrlResolver(::onAdEvent)

    // Marks the banner as failed and tells the listener that displaying the ad failed.
    private fun reportDisplayFailure(error: AdError) {
        failAndReset(error)
        listener.onBannerDisplayFailed(this, error.message)
    }

    // Marks the banner as failed and tells the listener that loading the ad failed.
    private fun reportFailure(error: AdError) {
        failAndReset(error)
        listener.onBannerFailed(this, error.message)
    }

    // Ensures that the ad is not null before continuing with the flow.
    private fun requireAd(source: String) : Ad? {
        // A null ad is reported as a FATAL_DATA_ERROR display failure naming the source, and
        // callers stop through "?: return".
        if (ad == null) {
            reportDisplayFailure(sdkError(
                SdkErrorReason.FATAL_DATA_ERROR,
                "$source catastrophic error: null ad"
            ))
        }
        return ad
    }

    private fun failAndReset(error: AdError) {
        // Both timers are cancelled so no expiry failure or impression can fire after the banner
        // has failed; the hosted view is left in place.
        expireTimer?.cancel()
        impressionTimer?.cancel()
        metricLogger.logError(error)
        state = BannerState.FAILED
        if (Logger.isDebugEnabled()) {
            Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun onAdEvent(event: AdEvent) {
        // The casts rely on each event type arriving as its matching subclass; unknown types are
        // only logged as INVALID_AD_EVENT and do not fail the banner.
        when (event.type) {
            AdEvent.EventType.IMPRESSION -> handleImpression()
            AdEvent.EventType.CLICK -> handleClick(event as ClickEvent)
            AdEvent.EventType.FAIL -> handleFailEvent(event as FailEvent)
            AdEvent.EventType.ERROR -> handleErrorEvent(event as ErrorEvent)
            AdEvent.EventType.TRACK -> handleTrack(event as TrackEvent)
            else -> metricLogger.logError(sdkError(
                SdkErrorReason.INVALID_AD_EVENT,
                "${event.type}"
            ))
        }
    }

    private fun handleClick(event: ClickEvent) {
        val ad = requireAd("Click event") ?: return
        Logger.debug("LOBanner", "Click received with URL = ${event.url}")
        timingLogger.recordEvent(AdTimingEvent.CLICK)
        // The click is checked against the response's valid click hosts before the listener hears
        // of it.
        ClickHandler.handleClick(
            event,
            ad.bundle,
            ad.adResponse.validClickHostsList,
            activity
        )
        listener.onBannerClicked(this)
    }

    private fun handleErrorEvent(event: ErrorEvent) {
        // Error events are only logged, while fail events end the banner through
        // reportDisplayFailure.
        metricLogger.logError(event.error)
    }

    private fun handleFailEvent(event: FailEvent) {
        reportDisplayFailure(event.error)
    }

    private fun handleImpression() {
        // Cancelling expiry first keeps an ad that has been shown from being reported as expired
        // later.
        expireTimer?.cancel()
        val ad = requireAd("Impression event") ?: return
        timingLogger.recordEvent(AdTimingEvent.DISPLAY)
        val url = urlResolver.parseUrl(
            ad.impressionUrl,
            SdkErrorReason.AD_RESPONSE_INVALID_IMPRESSION_URL
        )
        // An impression URL that fails to parse is skipped, yet the listener is still told of the
        // impression.
        if (url != null) Networking.shared().send(url)
        listener.onBannerImpression(this)
    }

    private fun handleTrack(event: TrackEvent) {
        Networking.shared().send(event.url)
    }

    private fun showAd() {
        val ad = requireAd("showAd()") ?: return
        timingLogger.recordEvent(AdTimingEvent.SHOW)

        // Clears any previous creative before the new one is added.
        removeAllViews()
        try {
            val view = when (ad.creativeType) {
                // HTML and HTML_VIDEO both render in an HtmlBannerView; any other type fails the
                // display and returns before adView is set.
                CreativeType.HTML,
                CreativeType.HTML_VIDEO,
                -> HtmlBannerView(activity, ad, ::onAdEvent)
                CreativeType.VAST_VIDEO -> VastBannerView(activity, ad, ::onAdEvent)
                else -> {
                    reportDisplayFailure(sdkError(
                        SdkErrorReason.AD_RESPONSE_INVALID_CREATIVE_TYPE,
                        ad.creativeType.toString()
                    ))
                    return
                }
            }
            adView = view
            addView(view)
        } catch (e: Exception) {
            reportDisplayFailure(sdkErrorWithCause(
                SdkErrorReason.UNEXPECTED_VIEW_ERROR,
                "Ad show failed",
                e
            ))
        }
    }

    private fun onAdLoaderResult(result: Result<Ad>) {
        timingLogger.recordEvent(AdTimingEvent.RESPONSE)
        result.onSuccess {
            metricLogger.setAdResponse(it.adResponse)
            // The ad must be stored before showAd runs, because showAd reads it through requireAd.
            ad = it
            state = BannerState.READY
            // Expiry is given in seconds and converted to milliseconds, so 30 seconds becomes
            // 30000.
            expireTimer = CountdownTimer(it.expirationSeconds * 1000, false) {
                reportDisplayFailure(sdkError(
                    SdkErrorReason.AD_EXPIRED,
                    "ad was not displayed before it expired"
                ))
            }.apply { start() }
            // Runs the viewability check until the view is viewable, then emits a single
            // impression and cancels itself.
            impressionTimer = CountdownTimer(100, true) {
                if (ViewVisibility.isViewable(adView)) {
                    onAdEvent(AdEvent(AdEvent.EventType.IMPRESSION))
                    impressionTimer?.cancel()
                }
            }.apply { start() }
            // The listener hears of the load before the creative view is built and attached.
            listener.onBannerLoaded(this)
            showAd()
        }
        result.onFailure {
            // Non-AdError failures are wrapped as UNEXPECTED_AD_LOAD_ERROR so the listener always
            // gets an AdError message.
            if (it is AdError) reportFailure(it)
            else reportFailure(sdkErrorWithCause(
                SdkErrorReason.UNEXPECTED_AD_LOAD_ERROR,
                "Ad load failed",
                it
            ))
        }
    }

    /**
     * Leaves state and child views unchanged.
     */
    fun destroy() {
        metricLogger.flush()
        expireTimer?.cancel()
        impressionTimer?.cancel()
    }

    fun load(payload: String?) {
        // Calls after the first are logged and ignored.
        if (state != BannerState.IDLE) {
            Logger.debug("LOBanner", "load() called for banner $adUnitID while in invalid state $state")
            return
        }
        timingLogger.reset()
        timingLogger.recordEvent(AdTimingEvent.REQUEST)
        state = BannerState.LOADING
        // A null or empty payload falls back to a network load, so passing "" behaves like passing
        // null.
        if (payload != null && payload.isNotEmpty()) {
            AdLoader.parseEncryptedPayload(payload, ::onAdLoaderResult)
        } else {
            AdLoader.loadAd(
                context = activity,
                adUnitID = adUnitID,
                size = size,
                callback = ::onAdLoaderResult
            )
        }
    }

    /**
     * onBannerFailed is only raised by load failures; missing ads, expiry, fail events and view
     * errors raise onBannerDisplayFailed.
     */
    interface BannerListener {
        // Ad loading events.
        fun onBannerLoaded(banner: BannerAdView)
        fun onBannerFailed(banner: BannerAdView, reason: String?)
        // Display results.
        fun onBannerImpression(banner: BannerAdView)
        fun onBannerDisplayFailed(banner: BannerAdView, reason: String?)
        // Banner click.
        fun onBannerClicked(banner: BannerAdView)
    }
}
