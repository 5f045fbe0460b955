/*
 * Support code for Robolectric tests of BannerAdView: it steps the main looper by hand, starts
 * local HTTP servers with fixed answers, and builds ad payloads. A test makes a RecordingListener
 * and shows a banner inside a set-up Activity. It points the banner at a serve() server through
 * its url, then calls idleUntil or idleFor so that the work other threads post to the main looper
 * runs. Finally it checks the listener's events in order.
 */
package testing

import android.app.Activity
import android.os.Looper
import android.util.Base64
import ads.util.Encryptor
import app.ads.AdSize
import com.sun.net.httpserver.HttpServer
import io.liftoff.liftoffads.banners.BannerAdView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import proto.ApiMessages.AdResponse
import proto.ApiMessages.AdResponseBatch
import proto.ApiMessages.CreativeType
import java.net.InetSocketAddress
import java.time.Duration

/** Runs the main looper, its clock going on, until condition holds, for work that other threads post to it. */
fun idleUntil(condition: () -> Boolean) {
    // The ten-second limit is wall time, not looper time, so a condition that never holds fails
    // the test instead of hanging it.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep gives other threads time to post their work before each 10 ms step of the
        // looper clock.
        Thread.sleep(5)
        idleFor(10)
    }
}

/** Advances the main looper's clock, running what falls due. */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** A server on 127.0.0.1 that answers every request with status and body. */
fun serve(status: Int, body: ByteArray = ByteArray(0)): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            // An empty body sends length -1, which HttpServer takes to mean no body; any other
            // body is sent with its exact length.
            it.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        start()
    }

/**
 * The port is the one the system chose, because the server was created with port 0.
 */
val HttpServer.url get() = "http://127.0.0.1:${address.port}"

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

class RecordingListener : BannerAdView.BannerListener {
    // Each callback is recorded as a string in arrival order, with a failure's reason, so a
    // missing reason gives "failed: null".
    val events = mutableListOf<String>()

    override fun onBannerLoaded(banner: BannerAdView) { events.add("loaded") }
    override fun onBannerFailed(banner: BannerAdView, reason: String?) { events.add("failed: $reason") }
    override fun onBannerImpression(banner: BannerAdView) { events.add("impression") }
    override fun onBannerDisplayFailed(banner: BannerAdView, reason: String?) { events.add("display failed: $reason") }
    override fun onBannerClicked(banner: BannerAdView) { events.add("clicked") }
}

/**
 * Wraps the ad in a one-element batch, passes its bytes through Encryptor.transform, then
 * Base64-encodes them with DEFAULT flags, which wrap lines every 76 characters.
 */
fun payload(ad: AdResponse.Builder): String = Base64.encodeToString(
    Encryptor.transform(AdResponseBatch.newBuilder().addResponses(ad).build().toByteArray()), Base64.DEFAULT)

/** An ad of the given type and markup, as a server would send it. */
fun htmlAd(type: CreativeType = CreativeType.HTML, impressionUrl: String = "http://127.0.0.1:9/ping/impression"): AdResponse.Builder =
    AdResponse.newBuilder().setId("ad-1").setBundle("com.example.advertised").setHtml("<p>ad</p>")
        .setPublisherCreativeType(type).setImpressionUrl(impressionUrl).setExpirationSeconds(60)

/** A banner in the activity's content, so that it is on screen. */
fun showBanner(listener: RecordingListener, activity: Activity = newActivity()) =
    BannerAdView(activity, "unit-1", AdSize(320, 50), listener).also { activity.setContentView(it) }
