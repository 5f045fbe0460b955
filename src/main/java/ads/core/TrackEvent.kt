/*
 * Event carrying a tracking URL under the TRACK type.
 */
package ads.core

import java.net.URL

class TrackEvent(val url: URL) : Event(Event.EventType.TRACK)
