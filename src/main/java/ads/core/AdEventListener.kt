/*
 * A single-method interface, so a lambda can serve as the event listener.
 */
package ads.core

/**
 * Receives the events posted on an EventBus or sent by a banner's creative view.
 */
fun interface AdEventListener {
    fun onAdEvent(event: Event)
}
