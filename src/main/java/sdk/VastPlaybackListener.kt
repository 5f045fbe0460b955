/*
 * Implemented by the VAST banner view; VastTracking calls onTrack and onError.
 */
package sdk

import ads.core.AdError
import java.net.URL

/**
 * What a VAST banner hears beyond the player's own events; VastTracking sends its pings through
 * onTrack.
 */
interface VastPlaybackListener {
    fun onTrack(url: URL)
    fun onError(error: AdError)
    fun onCompanionClick()
}
