// Stand-in for androidx.media2's PlaybackParams, which no registry here serves: only what
// app.ads.VideoPlayerView calls.
package androidx.media2.player

class PlaybackParams private constructor(val audioFallbackMode: Int, val speed: Float) {
    companion object {
        const val AUDIO_FALLBACK_MODE_DEFAULT = android.media.PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT
    }

    class Builder {
        /**
         * Unset values take defaults here; media2's getters return null instead.
         */
        private var audioFallbackMode = AUDIO_FALLBACK_MODE_DEFAULT
        private var speed = 1.0f

        fun setAudioFallbackMode(mode: Int) = apply { audioFallbackMode = mode }

        fun setSpeed(speed: Float) = apply { this.speed = speed }

        fun build() = PlaybackParams(audioFallbackMode, speed)
    }
}
