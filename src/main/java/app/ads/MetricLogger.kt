/*
 * A banner owns one MetricLogger. setAdResponse records the ad's ID, logMetric queues metrics,
 * flush sends the whole queue as one ReportMetricRequest, and logError sends a ReportErrorRequest
 * at once. Both kinds of request carry the ad unit ID and the latest ad ID, which stays empty
 * until setAdResponse is called.
 */
package app.ads

import android.content.Context
import ads.core.AdError
import ads.core.AdsSdk
import proto.ApiMessages

/**
 * Sends a banner's metrics and errors to the ad server. Metrics are kept until flush; errors go out
 * at once. Nothing is sent before the SDK's start.
 */
class MetricLogger(context: Context, private val adUnitID: String) {
    private val metrics = mutableListOf<ApiMessages.MetricMessage>()
    private var adID = ""

    fun setAdResponse(response: ApiMessages.AdResponse) {
        adID = response.id
    }

    fun logMetric(metric: ApiMessages.MetricMessage) {
        metrics.add(metric)
    }

    fun flush() {
        val client = AdsSdk.apiClient() ?: return
        // An empty queue sends nothing; if the SDK has not started, the queue is kept rather than
        // dropped.
        if (metrics.isEmpty()) return

        val request = ApiMessages.ReportMetricRequest.newBuilder()
            .setAdUnitId(adUnitID)
            .setAdId(adID)
            .addAllMetrics(metrics)
            .build()
        // The queue is emptied once the request is built, and a failed report is only logged,
        // never requeued.
        metrics.clear()

        client.reportMetric(request) { result ->
            result.onFailure { AdsSdk.logWarning("MetricLogger", "Metric report failed: ${it.message}") }
        }
    }

    fun logError(error: AdError) {
        val client = AdsSdk.apiClient() ?: return

        val request = ApiMessages.ReportErrorRequest.newBuilder()
            .setAdUnitId(adUnitID)
            .setAdId(adID)
            .setError(AdError.toProto(error))
            .build()

        client.reportError(request) { result ->
            result.onFailure { AdsSdk.logWarning("MetricLogger", "Error report failed: ${it.message}") }
        }
    }
}
