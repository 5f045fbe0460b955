/*
 * Sends protobuf requests to three RPC methods over HTTP POST. Each call runs on a background pool
 * and hands a Result to its callback on the main thread. The public methods differ only in method
 * name and response parser. sendAsync wraps send in runCatching, so every outcome, thrown or
 * returned, reaches the callback. send builds the endpoint URL, sets protobuf and LO- headers,
 * writes the transformed request, checks for HTTP 200 and parses the transformed body, mapping
 * each failure to a TwirpError code.
 */
package ads.core

import ads.core.AdError.TwirpError
import android.os.Handler
import android.os.Looper
import ads.util.Encryptor
import com.google.protobuf.MessageLite
import com.google.protobuf.Parser
import proto.ApiMessages.AdResponseBatch
import proto.ApiMessages.ReportErrorRequest
import proto.ApiMessages.ReportMetricRequest
import proto.ApiMessages.RequestAdsRequest
import proto.ApiMessages.TwirpErrorMessage.TwirpErrorCode.REQUEST_FAILED
import proto.ApiMessages.TwirpErrorMessage.TwirpErrorCode.RESPONSE_DESERIALIZATION_FAILED
import proto.ApiMessages.TwirpErrorMessage.TwirpErrorCode.RESPONSE_NON_200_STATUS_CODE
import proto.Types.EmptyMessage
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class HawkerClient(
    private val apiKey: String,
    private val sdkVersion: String,
    private val appID: String,
    private val baseUrl: String = "https://api.example",
) {
    private val handler = Handler(Looper.getMainLooper())
    private val executor = ThreadPoolExecutor(1, 10, 1, TimeUnit.MINUTES, LinkedBlockingQueue(), HawkerThreadFactory())

    fun requestAds(request: RequestAdsRequest, callback: (Result<AdResponseBatch>) -> Unit) {
        sendAsync("RequestAds", request, AdResponseBatch.parser(), callback)
    }

    fun reportMetric(request: ReportMetricRequest, callback: (Result<EmptyMessage>) -> Unit) {
        sendAsync("ReportMetric", request, EmptyMessage.parser(), callback)
    }

    fun reportError(request: ReportErrorRequest, callback: (Result<EmptyMessage>) -> Unit) {
        sendAsync("ReportError", request, EmptyMessage.parser(), callback)
    }

    private fun <T : MessageLite> sendAsync(method: String, request: MessageLite, deserializer: Parser<T>, callback: (Result<T>) -> Unit) {
        executor.execute {
            val result = runCatching { send(method, request, deserializer) }

            // Posting to the main looper runs the callback on the UI thread once the network work
            // has finished.
            handler.post { callback(result) }
        }
    }

    private fun <T : MessageLite> send(method: String, request: MessageLite, deserializer: Parser<T>): T {
        try {
            // For method ReportError the URL is the base URL followed by
            // /twirp/hawker.Hawker/ReportError.
            val url = URL("${baseUrl}/twirp/hawker.Hawker/${method}")

            (url.openConnection() as HttpURLConnection).run {
                doInput = true
                doOutput = true
                requestMethod = "POST"
                // Both limits are 30 000 ms, so a connect or read that stalls fails after 30
                // seconds and comes back as REQUEST_FAILED.
                connectTimeout = 30_000
                readTimeout = 30_000

                setRequestProperty("Accept", "application/protobuf")
                setRequestProperty("Content-Type", "application/protobuf")
                setRequestProperty("LO-Content-Encoding", "1")
                setRequestProperty("LO-SDK-Version", sdkVersion)
                setRequestProperty("LO-API-Key", apiKey)
                setRequestProperty("LO-App-ID", appID)
                setRequestProperty("LO-Platform", "android")

                try {
                    connect()

                    // The serialized request passes through Encryptor.transform before it is
                    // written. The error body and the success body below pass through the same
                    // call before they are read.
                    val payload = Encryptor.transform(request.toByteArray())

                    BufferedOutputStream(outputStream).run {
                        write(payload)
                        flush()
                    }

                    // Reading responseCode finishes the exchange. Any status other than 200 is
                    // thrown, with the status and any error body text appended to the message.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        var message = "Received $responseCode HTTP response"

                        if (errorStream != null) {
                            message += ": ${Encryptor.transform(errorStream.readBytes()).toString(Charsets.UTF_8)}"
                        }

                        throw TwirpError(method, RESPONSE_NON_200_STATUS_CODE, message)
                    }

                    val body = Encryptor.transform(inputStream.readBytes())

                    try {
                        return deserializer.parseFrom(body)
                    } catch (e: Exception) {
                        // Parse failures get their own code, which keeps them apart from transport
                        // errors.
                        throw TwirpError(method, RESPONSE_DESERIALIZATION_FAILED, e.toString())
                    }
                } finally {
                    // This runs on every path, including the throws above, so each connection is
                    // released.
                    disconnect()
                }
            }
        } catch (e: Exception) {
            // AdError extends Throwable rather than Exception, so the TwirpErrors thrown above
            // pass this catch unchanged. Only other exceptions, such as I/O or timeout failures,
            // become REQUEST_FAILED.
            throw TwirpError(method, REQUEST_FAILED, e.toString())
        }
    }

    private class HawkerThreadFactory : ThreadFactory {
        private val group = ThreadGroup("HawkerClient")

        override fun newThread(runnable: Runnable) = Thread(group, runnable)
    }
}
