// Stand-in for androidx.media2's VideoView, which no registry here serves: only what
// app.ads.VideoPlayerView calls. It draws no video frames.
package androidx.media2.widget

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.media2.common.SessionPlayer

open class VideoView(context: Context) : FrameLayout(context) {
    private var player: SessionPlayer? = null

    /**
     * This is a plain View, not media2's MediaControlView.
     */
    val mediaControlView: View = View(context).also { addView(it) }

    fun setPlayer(player: SessionPlayer) {
        this.player = player
    }
}
