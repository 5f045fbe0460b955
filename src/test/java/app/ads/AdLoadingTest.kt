package app.ads

import adserver.StandInAdServer
import ads.core.AdsSdk
import ads.util.Encryptor
import io.liftoff.liftoffads.banners.HtmlBannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.RecordingListener
import testing.htmlAd
import testing.idleUntil
import testing.payload
import testing.serve
import testing.showBanner
import testing.url

@RunWith(RobolectricTestRunner::class)
class AdLoadingTest {
    private val listener = RecordingListener()
    /**
     * Started for each test and stopped after it by stop.
     */
    private val server = StandInAdServer(StandInAdServer.Creative("<p>ad</p>")).start()

    @After
    fun stop() = server.stop()

    private fun load(payload: String? = null) = showBanner(listener).apply {
        load(payload)
        idleUntil { listener.events.isNotEmpty() }
    }

    @Test
    fun startedSdkRequestsAnAdFromTheServerAndShowsIt() {
        AdsSdk.start("key", "app", server.url)
        val banner = load()

        assertEquals("loaded", listener.events[0])
        assertTrue(banner.getChildAt(0) is HtmlBannerView)
        val request = server.adRequests.single()
        assertEquals("unit-1", request.adUnitId)
        assertEquals(320, request.size.width)
        assertEquals(50, request.size.height)
        // The request carries the banner's ad unit and size, plus device facts from
        // DeviceInfoCollector.
        assertTrue(request.deviceInfo.screenWidthDp > 0 && request.deviceInfo.osVersion.isNotEmpty())
    }

    @Test
    fun payloadShowsItsAdWithNoRequest() {
        AdsSdk.start("key", "app", server.url)
        val banner = load(payload(htmlAd()))

        assertEquals(listOf("loaded"), listener.events)
        assertTrue(banner.getChildAt(0) is HtmlBannerView)
        assertTrue(server.adRequests.isEmpty())
    }

    @Test
    fun failedLoadsAreReported() {
        // AdsSdk offers no way to clear its client, so the private field is nulled by reflection
        // to get the not-initialized state.
        AdsSdk::class.java.getDeclaredField("client").apply { isAccessible = true }.set(AdsSdk, null)
        load()
        assertEquals("failed: SDK was not initialized before requesting ad unit: unit-1", listener.events.single())

        // A server built with a null creative answers with no ads.
        val empty = StandInAdServer(null).start()
        AdsSdk.start("key", "app", empty.url)
        listener.events.clear()
        load()
        assertEquals("failed: No ads returned for ad unit ID unit-1", listener.events.single())
        empty.stop()

        // The error body is encrypted like any response body, and the failure message carries its
        // plain text.
        val failing = serve(500, Encryptor.transform("overloaded".toByteArray()))
        AdsSdk.start("key", "app", failing.url)
        listener.events.clear()
        load()
        assertEquals("failed: Received 500 HTTP response: overloaded", listener.events.single())
        failing.stop(0)

        listener.events.clear()
        // A payload that does not parse as an encrypted batch fails, and the listener hears a
        // parse failure.
        load("bm90IGFuIGFkIGJhdGNo")
        assertTrue(listener.events.single().startsWith("failed: Failed to parse encrypted response batch"))
    }
}
