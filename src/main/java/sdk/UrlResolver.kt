/*
 * Wraps java.net.URL parsing. On success it returns the URL; on a MalformedURLException it posts
 * an ErrorEvent that carries the reason, the text and the exception, and then returns null.
 */
package sdk

import ads.core.ErrorEvent
import ads.core.Event
import ads.core.sdkErrorWithCause
import proto.ApiMessages.SdkErrorMessage.SdkErrorReason
import java.net.MalformedURLException
import java.net.URL

/**
 * Parses URLs from the ad; an invalid one is posted to onEvent as an ErrorEvent with the given
 * reason.
 */
class UrlResolver(private val onEvent: (Event) -> Unit) {
    fun parseUrl(text: String, reason: SdkErrorReason): URL? = try {
        URL(text)
    } catch (e: MalformedURLException) {
        onEvent(ErrorEvent(sdkErrorWithCause(reason, "Invalid URL '$text'", e)))
        null
    }
}
