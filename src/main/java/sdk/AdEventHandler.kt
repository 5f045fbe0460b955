/*
 * The banner view implements this interface. onPageLoaded has an empty default, so a handler need
 * not override it.
 */
package sdk

import ads.core.ErrorEvent
import ads.core.FailEvent
import java.net.URL

/**
 * What a creative view reports to the banner view that holds it.
 */
interface AdEventHandler {
    fun onClick(url: URL)
    fun onTrack(url: URL)
    fun onFail(fail: FailEvent)
    fun onErrorEvent(error: ErrorEvent)
    fun onPageLoaded() {}
}
