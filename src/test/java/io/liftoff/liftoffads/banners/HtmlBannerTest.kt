package io.liftoff.liftoffads.banners

import adserver.StandInAdServer
import ads.core.AdsSdk
import android.content.Intent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import proto.ApiMessages.CreativeType
import proto.ApiMessages.MetricType
import proto.ApiMessages.SdkErrorMessage.SdkErrorReason
import sdk.MraidView
import testing.RecordingListener
import testing.htmlAd
import testing.idleFor
import testing.idleUntil
import testing.payload
import testing.showBanner
import testing.url
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class HtmlBannerTest {
    private val listener = RecordingListener()
    private val server = StandInAdServer(StandInAdServer.Creative("<p>Play now</p>")).start()

    init {
        AdsSdk.start("key", "app", server.url)
    }

    @After
    fun stop() = server.stop()

    private fun loaded(banner: BannerAdView) = banner.apply { idleUntil { listener.events.isNotEmpty() } }

    @Test
    fun htmlAdIsShownReachesItsImpressionOpensItsClickAndReportsItsMetrics() {
        val banner = loaded(showBanner(listener).apply { load(null) })
        val mraid = (banner.getChildAt(0) as HtmlBannerView).getChildAt(0) as MraidView
        // The ad's HTML follows the injected mraid script, so it ends the loaded data.
        assertTrue(shadowOf(mraid).lastLoadDataWithBaseURL.data.endsWith("<p>Play now</p>"))

        // Firing page finish by hand leads the banner to mark the page viewable.
        shadowOf(mraid).webViewClient.onPageFinished(mraid, null)
        assertEquals("mraid._setViewable(true)", shadowOf(mraid).lastEvaluatedJavascript)
        // The impression ping only follows once the clock moves on, and its query carries the ad
        // ID that the metric report is checked against.
        idleFor(1000)
        idleUntil { server.pings.isNotEmpty() }
        val adID = server.pings.single().substringAfter("impression?ad=")

        (shadowOf(mraid).getJavascriptInterface(MraidView.BRIDGE) as MraidView.Bridge).open("https://ads.example/landing")
        // Lets the posted Bridge.open work run, so the click opens a VIEW intent.
        idleFor(10)
        val intent = shadowOf(banner.context as android.app.Activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://ads.example/landing", intent.dataString)
        assertEquals(listOf("loaded", "impression", "clicked"), listener.events)

        // destroy sends the four timing metrics, from request to response through to display to
        // click.
        banner.destroy()
        idleUntil { server.metricReports.isNotEmpty() }
        val report = server.metricReports.single()
        assertEquals("unit-1", report.adUnitId)
        assertEquals(adID, report.adId)
        assertEquals(listOf(MetricType.AD_REQUEST_TO_RESPONSE_DURATION_MS, MetricType.AD_RESPONSE_TO_SHOW_DURATION_MS,
            MetricType.AD_SHOW_TO_DISPLAY_DURATION_MS, MetricType.AD_DISPLAY_TO_CLICK_DURATION_MS),
            report.metricsList.map { it.metricType })
    }

    @Test
    fun adNeverShownExpiresAndASecondLoadIsIgnored() {
        // The banner's activity is fresh and the banner is never set as its content, so it loads
        // but is never displayed.
        val banner = loaded(BannerAdView(testing.newActivity(), "unit-1", app.ads.AdSize(320, 50), listener).apply { load(null) })
        // A second load on a banner that already holds an ad is ignored, so only one ad request
        // reaches the server.
        banner.load(null)
        // At 59 seconds the ad has not expired; after another 300 seconds it has, and the listener
        // hears a display failure.
        idleFor(59_000)
        assertEquals(listOf("loaded"), listener.events)
        idleFor(300_000)
        assertEquals(listOf("loaded", "display failed: ad was not displayed before it expired"), listener.events)
        assertEquals(1, server.adRequests.size)
        idleUntil { server.errorReports.isNotEmpty() }
        assertEquals(SdkErrorReason.AD_EXPIRED, server.errorReports.single().error.sdkError.reason)
    }

    @Test
    fun destroyStopsTheTimers() {
        val banner = loaded(BannerAdView(testing.newActivity(), "unit-1", app.ads.AdSize(320, 50), listener).apply { load(null) })
        banner.destroy()
        // Once destroy has stopped the timers, ten minutes pass with no expiry callback.
        idleFor(600_000)
        assertEquals(listOf("loaded"), listener.events)
    }

    @Test
    fun bannerErrorsReachTheServer() {
        // An UNKNOWN creative type fails the display right after loading.
        loaded(showBanner(listener).apply { load(payload(htmlAd(CreativeType.UNKNOWN_CREATIVE_TYPE))) })
        assertEquals(listOf("loaded", "display failed: UNKNOWN_CREATIVE_TYPE"), listener.events)

        listener.events.clear()
        // An impression URL that does not parse is reported as an error, yet the impression event
        // still fires.
        val banner = loaded(showBanner(listener).apply { load(payload(htmlAd(impressionUrl = "not a url"))) })
        idleFor(1000)
        val mraid = (banner.getChildAt(0) as HtmlBannerView).getChildAt(0) as MraidView
        (shadowOf(mraid).getJavascriptInterface(MraidView.BRIDGE) as MraidView.Bridge).open("not a url")
        idleFor(10)
        // A main-frame request: isForMainFrame is all that MraidView asks of it.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> true }
        shadowOf(mraid).webViewClient.onReceivedError(mraid, request as WebResourceRequest, object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host not found"
        })
        // Only the main-frame error fails the display; the bad open URL is reported but adds no
        // event.
        assertEquals(listOf("loaded", "impression", "display failed: host not found"), listener.events)

        // The four reports arrive in the order the problems happened, and the first carries the ad
        // unit and the ad's ID.
        idleUntil { server.errorReports.size == 4 }
        val reasons = server.errorReports.map { it.error.sdkError.reason }
        assertEquals(listOf(SdkErrorReason.AD_RESPONSE_INVALID_CREATIVE_TYPE, SdkErrorReason.AD_RESPONSE_INVALID_IMPRESSION_URL,
            SdkErrorReason.MRAID_INVALID_OPEN_URL, SdkErrorReason.WEBVIEW_LOAD_FAILED), reasons)
        assertEquals("unit-1", server.errorReports[0].adUnitId)
        assertEquals("ad-1", server.errorReports[0].adId)
    }
}
