// Stand-in for androidx.media2's SessionPlayer, which no registry here serves: only what
// app.ads.VideoPlayerView calls.
package androidx.media2.common

/**
 * Unlike media2's SessionPlayer, this declares no player methods.
 */
abstract class SessionPlayer {
    abstract class PlayerCallback {
        open fun onPlayerStateChanged(player: SessionPlayer, state: Int) {}
        open fun onPlaybackCompleted(player: SessionPlayer) {}
        open fun onSeekCompleted(player: SessionPlayer, position: Long) {}
    }
}
