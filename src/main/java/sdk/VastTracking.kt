/*
 * track and trackCompanion pick the URLs of a matching type from the creative's or the companion's
 * tracking list and hand them to send. send lets each type through only once, and it reports bad
 * URLs through the listener's onError.
 */
package sdk

import ads.core.ErrorEvent
import proto.ApiMessages.SdkErrorMessage.SdkErrorReason
import proto.ApiMessages.Vast
import proto.ApiMessages.Vast.CompanionAd
import proto.ApiMessages.Vast.Creative.TrackingEvent

/**
 * Sends the tracking URLs of a VAST creative and its companion, each event type once per ad.
 */
class VastTracking(private val vast: Vast, private val listener: VastPlaybackListener) {
    /**
     * Holds values of both Type enums; they are different classes, so their values never collide.
     */
    private val sent = mutableSetOf<Enum<*>>()
    private val urlResolver = UrlResolver { listener.onError((it as ErrorEvent).error) }

    fun track(type: TrackingEvent.Type) {
        send(type, vast.creative.trackingEventsList.filter { it.type == type }.map { it.url })
    }

    fun trackCompanion(type: CompanionAd.TrackingEvent.Type) {
        send(type, vast.companion.trackingEventsList.filter { it.type == type }.map { it.url })
    }

    private fun send(type: Enum<*>, urls: List<String>) {
        // add returns false for a type already seen, so a repeat call sends nothing, even if the
        // first call found no URLs.
        if (!sent.add(type)) return
        urls.forEach { text ->
            urlResolver.parseUrl(text, SdkErrorReason.VAST_INVALID_TRACKING_URL)?.let { listener.onTrack(it) }
        }
    }
}
