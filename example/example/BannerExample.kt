package example

import adserver.StandInAdServer
import ads.core.AdsSdk
import android.app.Activity
import android.net.Uri
import android.view.MotionEvent
import app.ads.AdSize
import io.liftoff.liftoffads.banners.BannerAdView
import io.liftoff.liftoffads.banners.HtmlBannerView
import io.liftoff.liftoffads.banners.VastBannerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import sdk.MraidView
import testing.idleFor
import testing.idleUntil

/**
 * The host app's part, under Robolectric: it starts the stand-in ad server and the SDK, shows an
 * HTML banner and a VAST banner, clicks each once and destroys them. Run it with
 * `mvn -B test -Dtest=BannerExample`.
 */
@RunWith(RobolectricTestRunner::class)
class BannerExample {
    /**
     * Robolectric's setup drives the activity through create, start and resume, so it can hold the
     * banner as its content view at once.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Shared by both runs of show, which clears it first so that the impression wait only sees the
     * current banner's callbacks.
     */
    private val callbacks = mutableListOf<String>()

    private val listener = object : BannerAdView.BannerListener {
        override fun onBannerLoaded(banner: BannerAdView) = print("onBannerLoaded")
        override fun onBannerFailed(banner: BannerAdView, reason: String?) = print("onBannerFailed: $reason")
        override fun onBannerImpression(banner: BannerAdView) = print("onBannerImpression")
        override fun onBannerDisplayFailed(banner: BannerAdView, reason: String?) = print("onBannerDisplayFailed: $reason")
        override fun onBannerClicked(banner: BannerAdView) = print("onBannerClicked")

        private fun print(callback: String) {
            callbacks.add(callback)
            println("app: $callback")
        }
    }

    private fun show(creative: StandInAdServer.Creative, adUnitID: String, click: (BannerAdView, StandInAdServer) -> Unit) {
        val server = StandInAdServer(creative).start()
        AdsSdk.start("example-api-key", "example-app", server.url)
        callbacks.clear()

        val banner = BannerAdView(activity, adUnitID, AdSize(320, 50), listener)
        activity.setContentView(banner)
        banner.load(null)
        // Pumps the main looper until the impression arrives, so the click step only runs on a
        // banner that has counted as displayed.
        idleUntil { callbacks.contains("onBannerImpression") }
        click(banner, server)
        banner.destroy()
        // The metric report reaches the server only after destroy, so waiting here keeps the
        // server up until the report has arrived.
        idleUntil { server.metricReports.isNotEmpty() }
        server.stop()
    }

    @Test
    fun run() {
        show(StandInAdServer.Creative("<a onclick=\"mraid.open('https://ads.example/landing')\">Play now</a>"), "html-banner") { banner, _ ->
            // What the page's script does when the ad is tapped.
            val mraid = (banner.getChildAt(0) as HtmlBannerView).getChildAt(0) as MraidView
            (shadowOf(mraid).getJavascriptInterface(MraidView.BRIDGE) as MraidView.Bridge).open("https://ads.example/landing")
            idleFor(10)
        }

        val video = "https://ads.example/video.mp4"
        // Gives the shadow player a 2000 ms duration for this video source, which the playback
        // loop in the click step runs past.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(video)), ShadowMediaPlayer.MediaInfo(2000, 0))
        show(StandInAdServer.Creative("<img src='endcard.png'>", video), "vast-banner") { banner, server ->
            // Play the video to its end, letting the player's progress ticks through, then tap the companion.
            repeat(12) { Thread.sleep(20); idleFor(200) }
            // Child 1 of the VastBannerView is the companion view; child 0 holds the video.
            val companion = (banner.getChildAt(0) as VastBannerView).getChildAt(1)
            // A single ACTION_UP at (1, 1) stands for the user's tap on the companion.
            companion.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
            idleUntil { server.pings.any { it.startsWith("companion_click") } }
        }
    }
}
