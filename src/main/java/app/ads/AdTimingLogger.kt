/*
 * Measures the time between successive stages of one ad's life and sends each gap as a metric to
 * the supplied MetricLogger. An event is accepted only when its order is exactly one past the
 * current event's, so REQUEST must come first after construction or reset. Every later accepted
 * event logs the milliseconds since the previous one under its type from eventMetricMap, and reset
 * prepares for the next ad.
 */
package app.ads

import java.util.Date
import ads.core.AdsSdk
import proto.ApiMessages

class AdTimingLogger(private val logger: MetricLogger) {
    private var currentEvent: AdTimingEvent = AdTimingEvent.UNKNOWN
    private var lastEventTime: Long? = null

    fun recordEvent(event: AdTimingEvent) {
        // ignore multiple clicks
        if (event == AdTimingEvent.CLICK && currentEvent == AdTimingEvent.CLICK) { return }

        // Ensure that the event is the next expected event
        if (event.order != currentEvent.order + 1) {
            AdsSdk.logWarning("AdTimingLogger", "Timing event ${event.name} passed while current event is ${currentEvent.name}")
            return
        }

        when (event) {
            // Ignore the first event, just record the timestamp
            AdTimingEvent.REQUEST -> {
                lastEventTime = Date().time
                currentEvent = event
            }
            else -> {
                // Get the corresponding metric, skipping if we don't have a match
                val metricType = eventMetricMap[event]
                if (metricType == ApiMessages.MetricType.UNKNOWN_METRIC_TYPE) {
                        AdsSdk.logWarning(
                            "AdTimingLogger",
                                "Timing event ${event.name} not associated with a known metric type"
                        )
                        return
                }

                // With no start timestamp no duration can be computed, so the event is rejected
                // and currentEvent does not advance.
                lastEventTime?.let {
                    val currentTime = Date().time
                    val duration = currentTime - it
                    // Log the metric
                    val metric = ApiMessages.MetricMessage.newBuilder()
                            .setMetricType(metricType)
                            .setDurationMs(duration)
                            .build()
                    logger.logMetric(metric)
                    currentEvent = event
                    lastEventTime = currentTime
                } ?: run {
                    AdsSdk.logWarning(
                        "AdTimingLogger",
                            "observe called with event ${event.name}, but eventAt is null"
                    )
                    return
                }
            }
        }
    }

    /**
     * Clears the current event and its timestamp.
     */
    fun reset() {
        currentEvent = AdTimingEvent.UNKNOWN
        lastEventTime = null
    }
}
