/*
 * Tests AdTimingLogger's ordering rule and the codes HawkerClient attaches to its failures.
 * failure makes one RequestAds call to a given address and returns the TwirpError it fails with.
 */
package app.ads

import adserver.StandInAdServer
import ads.core.AdError.TwirpError
import ads.core.AdsSdk
import ads.core.HawkerClient
import ads.util.Encryptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import proto.ApiMessages.MetricType
import proto.ApiMessages.RequestAdsRequest
import proto.ApiMessages.TwirpErrorMessage.TwirpErrorCode
import testing.idleUntil
import testing.newActivity
import testing.serve
import testing.url

@RunWith(RobolectricTestRunner::class)
class MetricsTest {
    @Test
    fun timingLoggerTakesOnlyTheNextEventInOrder() {
        val server = StandInAdServer(null).start()
        AdsSdk.start("key", "app", server.url)
        val metrics = MetricLogger(newActivity(), "unit-1")
        val timing = AdTimingLogger(metrics)

        // RESPONSE before any REQUEST is dropped. REQUEST is taken. SHOW skips RESPONSE and is
        // dropped. RESPONSE is then taken, which yields one request-to-response metric. The later
        // REQUEST is out of order, and after reset the logger waits for REQUEST again, so the last
        // RESPONSE adds nothing.
        timing.recordEvent(AdTimingEvent.RESPONSE)
        timing.recordEvent(AdTimingEvent.REQUEST)
        timing.recordEvent(AdTimingEvent.SHOW)
        timing.recordEvent(AdTimingEvent.RESPONSE)
        timing.recordEvent(AdTimingEvent.REQUEST)
        timing.reset()
        timing.recordEvent(AdTimingEvent.RESPONSE)
        // Metrics leave only on flush; the no-ads server still records the report.
        metrics.flush()

        idleUntil { server.metricReports.isNotEmpty() }
        assertEquals(listOf(MetricType.AD_REQUEST_TO_RESPONSE_DURATION_MS), server.metricReports.single().metricsList.map { it.metricType })
        server.stop()
    }

    private fun failure(serverUrl: String): TwirpError {
        var result: Result<*>? = null
        HawkerClient("key", "1.0", "app", serverUrl).requestAds(RequestAdsRequest.getDefaultInstance()) { result = it }
        idleUntil { result != null }
        // Every failure here must be a TwirpError, or the cast fails the test.
        return result!!.exceptionOrNull() as TwirpError
    }

    @Test
    fun hawkerClientFailuresKeepTheirCodes() {
        // A non-200 status yields RESPONSE_NON_200_STATUS_CODE, and the decrypted body is put into
        // the message.
        val refusing = serve(403, Encryptor.transform("bad key".toByteArray()))
        val error = failure(refusing.url)
        assertEquals(TwirpErrorCode.RESPONSE_NON_200_STATUS_CODE, error.reason)
        assertEquals("Received 403 HTTP response: bad key", error.message)
        assertEquals("RequestAds", error.method)

        // A length-delimited field that claims more bytes than the body has.
        val garbled = serve(200, Encryptor.transform(byteArrayOf(0x0A, 0x7F)))
        assertEquals(TwirpErrorCode.RESPONSE_DESERIALIZATION_FAILED, failure(garbled.url).reason)

        // The stopped server's port refuses the connection, which gives REQUEST_FAILED with the
        // exception's class name in the message.
        refusing.stop(0)
        val absent = failure(refusing.url)
        assertEquals(TwirpErrorCode.REQUEST_FAILED, absent.reason)
        assertTrue(absent.message!!.contains("ConnectException"))
        garbled.stop(0)
    }
}
