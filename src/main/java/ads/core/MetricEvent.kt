/*
 * Event that carries one metric message to the listener.
 */
package ads.core

import proto.ApiMessages.MetricMessage

class MetricEvent(val metric: MetricMessage) : Event(Event.EventType.METRIC)
