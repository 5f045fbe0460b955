/*
 * Plays one media URI with a media2 MediaPlayer, hides the built-in controls and reports
 * readiness, progress, completion and errors to a PlayerListener. setVideoUri prepares the player
 * and registers a callback for completion, errors and finished seeks, and play starts a Timer task
 * whose ticks are posted to the UI thread. The playbackCompleted flag, set on completion and
 * cleared by rewind, stops play from running past the end, and release must be the last call.
 */
package app.ads

import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.media.AudioAttributesCompat
import androidx.media2.common.SessionPlayer
import androidx.media2.common.UriMediaItem
import androidx.media2.player.MediaPlayer
import androidx.media2.player.PlaybackParams
import androidx.media2.widget.VideoView
import java.util.Timer
import java.util.TimerTask
import ads.core.AdsSdk
import ads.util.BuildVersion

class VideoPlayerView(context: Context, private val listener: PlayerListener) :
    VideoView(context) {

    interface PlayerListener {
        fun onReady()
        fun onProgress(position: Long, duration: Long)
        fun onFailure()
        fun onComplete()
    }

    private val timer = Timer()
    private var progressTask : TimerTask? = null
    private val mediaPlayer = MediaPlayer(context)
    private var playbackCompleted = false

    private val callback = PlayerEventCallback()

    inner class PlayerEventCallback : MediaPlayer.PlayerCallback() {
        override fun onPlaybackCompleted(player: SessionPlayer) {
            super.onPlaybackCompleted(player)
            // Once the flag is set, later play calls, including those after a seek, pause at once.
            // The final progress call reports position equal to duration.
            playbackCompleted = true
            cancelProgressTask()
            listener.onProgress(mediaPlayer.duration, mediaPlayer.duration)
            listener.onComplete()
        }

        override fun onPlayerStateChanged(player: SessionPlayer, state: Int) {
            super.onPlayerStateChanged(player, state)
            when (state) {
                MediaPlayer.PLAYER_STATE_ERROR -> {
                    AdsSdk.logDebug("VideoPlayerView", "state changed to ERROR")
                    cancelProgressTask()
                    listener.onFailure()
                }
                MediaPlayer.PLAYER_STATE_PAUSED -> {
                    AdsSdk.logDebug("VideoPlayerView", "state changed to PAUSED")
                }
                MediaPlayer.PLAYER_STATE_PLAYING -> {
                    AdsSdk.logDebug("VideoPlayerView", "state changed to PLAYING")
                }
                MediaPlayer.PLAYER_STATE_IDLE -> {
                    AdsSdk.logDebug("VideoPlayerView", "state changed to IDLE")
                }
            }
        }

        override fun onSeekCompleted(player: SessionPlayer, position: Long) {
            // Every completed seek resumes playback, so seekTo and rewind also act as play.
            play()
        }
    }

    init {
        id = ViewGroup.generateViewId()

        setPlayer(mediaPlayer)
        // disable control view
        removeView(mediaControlView)
    }

    fun release() {
        cancelProgressTask()
        // Cancelling the Timer is permanent, so a later play would throw when scheduling a new
        // task and the view cannot be reused after release.
        timer.cancel()
        mediaPlayer.close()
    }

    fun pause() {
        if (mediaPlayer.playerState == MediaPlayer.PLAYER_STATE_PAUSED) {
            return
        }
        cancelProgressTask()
        mediaPlayer.pause()
    }

    fun play() {
        mediaPlayer.play()
        // once playback has completed, keep the player paused instead of tracking progress
        if (playbackCompleted) {
            mediaPlayer.pause()
        } else {
            startProgressTimer()
        }
    }

    fun setVideoUri(uri: Uri) {

        val executor = ContextCompat.getMainExecutor(context)

        val audioAttrs = AudioAttributesCompat.Builder()
            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
            .build()

        mediaPlayer.setPlaybackParams(PlaybackParams.Builder()
            .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT)
            .setSpeed(1.0f)
            .build())
        mediaPlayer.setAudioAttributes(audioAttrs)
        mediaPlayer.setMediaItem(UriMediaItem.Builder(uri).build())

        // onReady runs on the main thread when the prepare future completes, and the player
        // callback is delivered on the same executor.
        mediaPlayer.prepare().addListener({ listener.onReady() }, executor)
        mediaPlayer.registerPlayerCallback(executor, callback)

    }

    val duration: Long
        get() = mediaPlayer.duration

    fun rewind() {
        mediaPlayer.seekTo(0L, MediaPlayer.SEEK_CLOSEST)
        // Clearing the flag lets the play that follows the seek's completion start the progress
        // timer again instead of pausing.
        playbackCompleted = false
    }

    fun seekTo(position: Long) {
        mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST)
    }

    private fun cancelProgressTask() {
        if (progressTask != null) {
            progressTask?.cancel()
        }
    }

    private fun startProgressTimer() {
        // The tick period follows the display refresh rate where it can be read, else 60 Hz.
        // 1000/60 is about 16.7, truncated to 16 ms, and at 120 Hz it is 8 ms.
        val framerate = if (BuildVersion.isAtLeast(Build.VERSION_CODES.R) && display != null) {
            display.refreshRate
        } else {
            60f
        }

        // Any running task is cancelled first so only one task ticks at a time.
        cancelProgressTask()

        progressTask = object : TimerTask() {
            override fun run() {
                // Timer threads are not the UI thread, so the listener call is posted to the view.
                post { listener.onProgress(mediaPlayer.currentPosition, mediaPlayer.duration) }
            }
        }

        timer.schedule(progressTask, 0, (1000 / framerate).toLong())
    }

}
