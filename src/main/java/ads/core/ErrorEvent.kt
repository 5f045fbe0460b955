/*
 * Event that hands an AdError to listeners under the ERROR type.
 */
package ads.core

class ErrorEvent(val error: AdError) : Event(Event.EventType.ERROR)
