/*
 * Tests the video banner and VideoPlayerView with Robolectric's shadow media player, which the
 * init block gives a 4000 ms clip for the video URL. play advances the clock in 250 ms steps and
 * sleeps briefly before each step, so the player's timer thread can post progress. pings strips
 * query strings, so ping names can be compared as a set.
 */
package io.liftoff.liftoffads.banners

import adserver.StandInAdServer
import ads.core.AdsSdk
import android.app.Activity
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import app.ads.VideoPlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import sdk.MraidView
import testing.RecordingListener
import testing.idleFor
import testing.idleUntil
import testing.newActivity
import testing.showBanner
import testing.url

@RunWith(RobolectricTestRunner::class)
class VastBannerTest {
    /**
     * Used only as the VAST media URL and as the key for the shadow player's media info.
     */
    private val video = "http://127.0.0.1:9/video.mp4"
    private val activity = newActivity()
    private val listener = RecordingListener()
    private val server = StandInAdServer(StandInAdServer.Creative("<img src='endcard.png'>", video)).start()

    init {
        AdsSdk.start("key", "app", server.url)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(video)), ShadowMediaPlayer.MediaInfo(4000, 0))
    }

    @After
    fun stop() = server.stop()

    /** Lets the progress timer's thread post its ticks while the clock runs. */
    private fun play(millis: Long) = repeat((millis / 250).toInt()) {
        Thread.sleep(20)
        idleFor(250)
    }

    private fun pings() = server.pings.map { it.substringBefore('?') }.toSet()

    @Test
    fun videoPlaysIsTrackedAndGivesWayToItsClickableCompanion() {
        val banner = showBanner(listener, activity).apply { load(null) }
        idleUntil { listener.events.contains("impression") }
        val vast = banner.getChildAt(0) as VastBannerView
        val companion = vast.getChildAt(1) as MraidView
        assertTrue(shadowOf(companion).lastLoadDataWithBaseURL.data.endsWith("<img src='endcard.png'>"))
        // The companion is loaded at once but stays invisible while the video plays.
        assertEquals(View.INVISIBLE, companion.visibility)
        idleUntil { pings().containsAll(listOf("creative_view", "impression", "vast_impression")) }

        // The first 3750 ms reach start and all three quartiles; 500 ms more pass the 4000 ms end,
        // after which the companion replaces the video.
        play(3900)
        idleUntil { pings().containsAll(listOf("first_quartile", "midpoint", "start", "third_quartile")) }
        play(500)
        assertEquals(View.VISIBLE, companion.visibility)
        assertEquals(View.INVISIBLE, vast.getChildAt(0).visibility)

        companion.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        val store = shadowOf(activity).nextStartedActivity
        // Tapping the companion opens the store page for the advertised bundle and reports a
        // click.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.advertised", store.dataString)
        assertEquals("clicked", listener.events.last())
        // Eleven distinct ping names: the video's events, the companion's view and click, and the
        // clickthrough.
        idleUntil { pings().size == 11 }
        assertEquals(setOf("clickthrough", "companion_click", "companion_creative_view", "complete", "creative_view",
            "first_quartile", "impression", "midpoint", "start", "third_quartile", "vast_impression"), pings())
    }

    @Test
    fun videoThatFailsFailsTheDisplay() {
        // Registering again for the same source replaces the clip with one that errors 1000 ms in.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(video)),
            ShadowMediaPlayer.MediaInfo(4000, 0).apply { scheduleErrorAtOffset(1000, 1, 0) })
        showBanner(listener, activity).load(null)
        idleUntil { listener.events.contains("loaded") }
        // play(1500) runs six steps, 1500 ms, which passes the error point.
        play(1500)
        assertEquals("display failed: Video player in error state", listener.events.last())
        idleUntil { server.errorReports.isNotEmpty() }
        assertEquals("VIDEO_FAILED_TO_PLAY", server.errorReports.single().error.sdkError.reason.name)
    }

    @Test
    fun playerPausesRewindsSeeksAndReleases() {
        val progress = mutableListOf<Long>()
        var ready = false
        // Threads whose names start with Timer- are listed before and after, so the difference is
        // the player's own timer thread.
        val timers = { Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet() }
        val before = timers()
        val player = VideoPlayerView(activity, object : VideoPlayerView.PlayerListener {
            override fun onReady() { ready = true }
            override fun onProgress(position: Long, duration: Long) { progress.add(position) }
            override fun onFailure() {}
            override fun onComplete() {}
        })
        activity.setContentView(player)
        player.setVideoUri(Uri.parse(video))
        idleUntil { ready }
        assertEquals(4000, player.duration)

        player.play()
        // Seeking to 2000 while playing puts the next progress reports at or past 2000.
        player.seekTo(2000)
        play(500)
        assertTrue(progress.last() >= 2000)
        player.pause()
        progress.clear()
        play(500)
        assertTrue(progress.isEmpty())

        // rewind goes back to the start, so progress falls below 1000 again.
        player.rewind()
        play(500)
        assertTrue(progress.last() < 1000)
        val ownTimer = timers() - before
        player.release()
        // Waits up to a second for each of the player's timer threads to end after release.
        ownTimer.forEach { it.join(1000) }
        assertTrue(ownTimer.isNotEmpty() && ownTimer.none { it.isAlive })
    }
}
