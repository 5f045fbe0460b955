// Stand-in for androidx.media2's MediaPlayer, which no registry here serves: only what
// app.ads.VideoPlayerView calls, handing the playback to android.media.MediaPlayer.
package androidx.media2.player

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import androidx.media.AudioAttributesCompat
import androidx.media2.common.SessionPlayer
import androidx.media2.common.UriMediaItem
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executor

class MediaPlayer(private val context: Context) : SessionPlayer() {
    companion object {
        const val PLAYER_STATE_IDLE = 0
        const val PLAYER_STATE_PAUSED = 1
        const val PLAYER_STATE_PLAYING = 2
        const val PLAYER_STATE_ERROR = 3
        const val SEEK_CLOSEST = android.media.MediaPlayer.SEEK_CLOSEST
    }

    abstract class PlayerCallback : SessionPlayer.PlayerCallback()

    private val player = android.media.MediaPlayer()
    private var item: UriMediaItem? = null
    private var params: PlaybackParams? = null
    private var callback: Pair<Executor, SessionPlayer.PlayerCallback>? = null

    var playerState = PLAYER_STATE_IDLE
        private set

    val duration: Long
        get() = player.duration.toLong()

    val currentPosition: Long
        get() = player.currentPosition.toLong()

    init {
        player.setOnCompletionListener {
            playerState = PLAYER_STATE_PAUSED
            notify { it.onPlaybackCompleted(this) }
        }
        player.setOnErrorListener { _, _, _ ->
            setState(PLAYER_STATE_ERROR)
            true
        }
        player.setOnSeekCompleteListener { notify { it.onSeekCompleted(this, currentPosition) } }
    }

    /**
     * Methods here return nothing, whereas media2 returns a ListenableFuture of PlayerResult.
     */
    fun setMediaItem(item: UriMediaItem) {
        this.item = item
    }

    fun setAudioAttributes(attributes: AudioAttributesCompat) {
        player.setAudioAttributes(attributes.unwrap() as AudioAttributes)
    }

    fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
    }

    /**
     * Only the latest callback is kept, whereas media2 notifies every registered one.
     */
    fun registerPlayerCallback(executor: Executor, callback: SessionPlayer.PlayerCallback) {
        this.callback = executor to callback
    }

    /**
     * The future completes once the player is prepared. A source that cannot be opened puts the
     * player in the error state instead.
     */
    fun prepare(): ListenableFuture<Unit> {
        val future = SettableFuture.create<Unit>()
        player.setOnPreparedListener {
            setState(PLAYER_STATE_PAUSED)
            future.set(Unit)
        }
        // If the source cannot be opened, the future never completes, unlike media2, which
        // completes it with an error result.
        try {
            player.setDataSource(context, item!!.uri)
            player.prepareAsync()
        } catch (e: Exception) {
            // Reported after the caller has had the chance to register its callback.
            Handler(Looper.getMainLooper()).post { setState(PLAYER_STATE_ERROR) }
        }
        return future
    }

    fun play() {
        params?.let { player.playbackParams = android.media.PlaybackParams().setSpeed(it.speed).setAudioFallbackMode(it.audioFallbackMode) }
        player.start()
        setState(PLAYER_STATE_PLAYING)
    }

    fun pause() {
        player.pause()
        setState(PLAYER_STATE_PAUSED)
    }

    fun seekTo(position: Long, mode: Int) {
        player.seekTo(position, mode)
    }

    fun close() {
        player.release()
    }

    private fun setState(state: Int) {
        playerState = state
        notify { it.onPlayerStateChanged(this, state) }
    }

    private fun notify(event: (SessionPlayer.PlayerCallback) -> Unit) {
        callback?.let { (executor, callback) -> executor.execute { event(callback) } }
    }
}
