/*
 * Tests the core pieces below the banner: the EventBus registry, the repeating TaskScheduler,
 * AdLoader.CLIENT, ClickHandler's choice between store and URL, and the conversion of AdError to
 * its proto form. Tests that touch the network run a local server from serve and pump the main
 * looper with idleUntil until their callbacks have run.
 */
package ads.core

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import proto.ApiMessages.SdkErrorMessage.SdkErrorReason
import proto.ApiMessages.TwirpErrorMessage.TwirpErrorCode
import testing.idleUntil
import testing.newActivity
import testing.serve
import testing.url
import java.io.IOException
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    @Test
    fun eventBusIsFoundUntilUnregisteredAndPostReachesItsListener() {
        val received = mutableListOf<Event>()
        val bus = EventBus { received.add(it) }
        val event = TrackEvent(URL("http://127.0.0.1/t"))

        // Building a bus registers it under its id, so find returns the same instance until
        // unregister.
        assertSame(bus, EventBus.find(bus.id))
        bus.post(event)
        assertEquals(listOf(event), received)
        bus.unregister()
        assertNull(EventBus.find(bus.id))
    }

    @Test
    fun taskSchedulerRunsATaskAgainAndAgain() {
        val runs = CountDownLatch(3)
        // Zero delay and a 10 ms period; the latch reaches zero only after three runs, so the
        // await shows repetition within five seconds.
        TaskScheduler.schedule(0, 10, TimeUnit.MILLISECONDS) { runs.countDown() }
        assertTrue(runs.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun clientLoadAnswersOnTheMainThreadAndFailsForNonHttpUrls() {
        val server = serve(204)
        var answer: Result<AdLoader.LoadResult>? = null
        // The callback asserts that it runs on the main looper, which is why the test pumps that
        // looper with idleUntil.
        AdLoader.CLIENT.load(URL(server.url)) {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            answer = it
        }
        idleUntil { answer != null }
        // The 204's status code and reason phrase both come through in the LoadResult.
        assertEquals(204, answer!!.getOrThrow().code)
        assertEquals("No Content", answer!!.getOrThrow().message)
        server.stop(0)

        var failed: Result<AdLoader.LoadResult>? = null
        // A file URL is refused with an IllegalArgumentException, delivered through the Result
        // rather than thrown.
        AdLoader.CLIENT.load(URL("file:/tmp/ad")) { failed = it }
        idleUntil { failed != null }
        assertTrue(failed!!.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun storeClickOnAnAllowedHostRequestsTheUrlAndOpensTheStoreOrFallsBackToTheUrl() {
        var requests = 0
        // Counts hits on /click, to show that the click URL is requested as well as the store
        // being opened.
        val server = serve(200).apply { createContext("/click") { requests++; it.sendResponseHeaders(200, -1); it.close() } }
        val activity = newActivity()
        val click = ClickEvent(URL("${server.url}/click"), Event.ClickType.PLAY_STORE)

        ClickHandler.handleClick(click, "com.example.game", listOf("127.0.0.1"), activity)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", store.dataString)
        // The click URL request is asynchronous, so it is awaited.
        idleUntil { requests == 1 }

        // With no store app, the same click opens the URL.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(click.url.toString()))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(view, browser)
        // With checkActivities on, starting an intent that nothing resolves fails. The store
        // intent has no match, while the fake browser resolves the view intent, so the handler
        // falls back to opening the URL.
        shadowOf(activity.application).checkActivities(true)
        ClickHandler.handleClick(click, "com.example.game", listOf("127.0.0.1"), activity)
        assertEquals(click.url.toString(), shadowOf(activity).nextStartedActivity.dataString)
        server.stop(0)
    }

    @Test
    fun otherClicksOpenTheUrl() {
        val activity = newActivity()
        val url = "https://ads.example/landing"
        // A PLAY_STORE click whose host is not allowed and a BROWSER click both open the plain URL
        // with no target package.
        ClickHandler.handleClick(ClickEvent(URL(url), Event.ClickType.PLAY_STORE), "b", listOf("other.host"), activity)
        ClickHandler.handleClick(ClickEvent(URL(url), Event.ClickType.BROWSER), "b", listOf("ads.example"), activity)
        repeat(2) {
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
            assertNull(intent.`package`)
        }
    }

    @Test
    fun errorsBecomeTheirProtoMessages() {
        val cause = sdkErrorWithCause(SdkErrorReason.AD_EXPIRED, "Load failed", IOException("timeout"))
        // The cause's toString is appended after a colon, and a cause without a message shows 'no
        // message'.
        assertEquals("Load failed: java.io.IOException: timeout", cause.message)
        assertEquals("Load failed: java.lang.IllegalStateException: no message",
            sdkErrorWithCause(SdkErrorReason.AD_EXPIRED, "Load failed", IllegalStateException()).message)

        val sdk = AdError.toProto(cause)
        assertEquals(SdkErrorReason.AD_EXPIRED, sdk.sdkError.reason)
        assertEquals(cause.message, sdk.sdkError.message)

        // A TwirpError keeps its method, code and message in the twirpError branch.
        val twirp = AdError.toProto(AdError.TwirpError("RequestAds", TwirpErrorCode.REQUEST_FAILED, "refused"))
        assertEquals("RequestAds", twirp.twirpError.method)
        assertEquals(TwirpErrorCode.REQUEST_FAILED, twirp.twirpError.reason)
        assertEquals("refused", twirp.twirpError.message)
    }
}
