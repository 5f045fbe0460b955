// Stand-in for androidx.media2's UriMediaItem, which no registry here serves: only what
// app.ads.VideoPlayerView calls.
package androidx.media2.common

import android.net.Uri

/**
 * Unlike media2's class, this extends no MediaItem.
 */
class UriMediaItem private constructor(val uri: Uri) {
    class Builder(private val uri: Uri) {
        fun build() = UriMediaItem(uri)
    }
}
