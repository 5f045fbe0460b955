package app.ads

import proto.ApiMessages

/**
 * Defines a mapping from timing events to metrics.  The metric value represents the duration between
 * the current event and the event before it.
 */
val eventMetricMap: Map<AdTimingEvent, ApiMessages.MetricType> = mapOf(
    AdTimingEvent.RESPONSE to ApiMessages.MetricType.AD_REQUEST_TO_RESPONSE_DURATION_MS,
    AdTimingEvent.SHOW to ApiMessages.MetricType.AD_RESPONSE_TO_SHOW_DURATION_MS,
    AdTimingEvent.DISPLAY to ApiMessages.MetricType.AD_SHOW_TO_DISPLAY_DURATION_MS,
    AdTimingEvent.CLICK to ApiMessages.MetricType.AD_DISPLAY_TO_CLICK_DURATION_MS
).withDefault { ApiMessages.MetricType.UNKNOWN_METRIC_TYPE }
