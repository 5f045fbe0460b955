/*
 * Event that hands an AdError to listeners under the FAIL type, kept apart from ERROR.
 */
package ads.core

class FailEvent(val error: AdError) : Event(Event.EventType.FAIL)
