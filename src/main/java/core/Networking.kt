/*
 * One lazily built instance wraps AdLoader.CLIENT, and send passes each URL to it with no
 * callback.
 */
package core

import ads.core.AdLoader
import java.net.URL

/**
 * Fire-and-forget requests (impression and tracking pings), sent through the shared AdLoader.
 */
class Networking private constructor(private val loader: AdLoader) {
    companion object {
        private val instance by lazy { Networking(AdLoader.CLIENT) }

        fun shared() = instance
    }

    fun send(url: URL) {
        loader.load(url)
    }
}
