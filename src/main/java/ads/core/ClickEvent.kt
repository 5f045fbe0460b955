/*
 * Event carrying the clicked URL and the way the click should be opened.
 */
package ads.core

import java.net.URL

class ClickEvent(val url: URL, val clickType: Event.ClickType) : Event(Event.EventType.CLICK)
