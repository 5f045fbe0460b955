/*
 * Produces a single Ad for a caller, either by asking the SDK's API client for ads for an ad unit
 * and size, or by unpacking a Base64 payload that Encryptor turns into a serialized response
 * batch. Both paths pass the batch to buildAd and report through a callback that takes a Result,
 * and an empty batch becomes an AD_RESPONSE_NO_FILL failure.
 */
package app.ads

import android.content.Context
import android.util.Base64
import io.liftoff.liftoffads.Ad
import java.util.UUID
import ads.core.AdsSdk
import proto.ApiMessages
import ads.core.sdkError
import ads.core.sdkErrorWithCause
import ads.util.Encryptor

object AdLoader {

    /**
     * Only the first response is used and any later entries in the batch are dropped. An empty
     * batch yields null so the caller can report no fill.
     */
    private fun buildAd(batch: ApiMessages.AdResponseBatch): Ad? {
        if (batch.responsesCount == 0) return null
        val resp = batch.getResponses(0)
        return Ad(
            resp.id,
            resp.bundle,
            resp.markupCase,
            resp.html,
            resp.vast,
            resp.unifiedHtml,
            resp.native,
            resp.publisherCreativeType,
            resp.logicalSize,
            resp.impressionUrl,
            resp.skipDelaySeconds.value,
            if (resp.hasSkipOption()) resp.skipOption else null,
            resp,
            resp.timestampMs
        )
    }

    /**
     * Parse and decrypt an encrypted ad response payload.
     *
     * Expected flow:
     * 1. Base64-decode the payload
     * 2. Decrypt with [Encryptor]
     * 3. Parse AdResponseBatch proto from decrypted bytes
     * 4. Extract the first ad from the batch
     */
    fun parseEncryptedPayload(payload: String, callback: (Result<Ad>) -> Unit) {
        // Any exception from decoding, decrypting or parsing is caught below and reported as
        // AD_RESPONSE_NO_FILL with the cause attached, so a malformed payload carries the same
        // reason as an empty batch.
        try {
            val encryptedBytes = Base64.decode(payload, Base64.DEFAULT)
            val decrypted = Encryptor.transform(encryptedBytes)
            val batch = ApiMessages.AdResponseBatch.parseFrom(decrypted)
            val ad = buildAd(batch)
            if (ad != null) {
                callback(Result.success(ad))
            } else {
                callback(Result.failure(sdkError(ApiMessages.SdkErrorMessage.SdkErrorReason.AD_RESPONSE_NO_FILL,
                    "No ads in encrypted payload")))
            }
        } catch (e: Exception) {
            callback(Result.failure(sdkErrorWithCause(ApiMessages.SdkErrorMessage.SdkErrorReason.AD_RESPONSE_NO_FILL,
                "Failed to parse encrypted response batch", e)))
        }
    }

    fun loadAd(
        context: Context,
        adUnitID: String,
        size: AdSize,
        callback: (Result<Ad>) -> Unit
    ) {
        val client = AdsSdk.apiClient()
        // Without an API client the SDK has not been set up, so this fails with NOT_INITIALIZED
        // before collecting device info or building a request.
        if (client == null) {
            callback(Result.failure(sdkError(ApiMessages.SdkErrorMessage.SdkErrorReason.NOT_INITIALIZED,
                "SDK was not initialized before requesting ad unit: $adUnitID")))
            return
        }

        val deviceInfo = DeviceInfoCollector(context).collect()
        val adSize = ApiMessages.SizeMessage.newBuilder()
            .setWidth(size.width)
            .setHeight(size.height)

        // Each call gets a fresh random request ID and the current wall-clock time, and the size
        // builder is built when it is set on the request.
        val request = ApiMessages.RequestAdsRequest.newBuilder()
            .setRequestId(UUID.randomUUID().toString())
            .setTimestampMs(System.currentTimeMillis())
            .setDeviceInfo(deviceInfo)
            .setAdUnitId(adUnitID)
            .setSize(adSize)
            .build()

        client.requestAds(request) { result ->
            result.onSuccess { batch ->
                val ad = buildAd(batch)
                if (ad != null) {
                    callback(Result.success(ad))
                } else {
                    callback(Result.failure(sdkError(ApiMessages.SdkErrorMessage.SdkErrorReason.AD_RESPONSE_NO_FILL,
                        "No ads returned for ad unit ID $adUnitID")))
                }
            }
            // Transport or server errors are forwarded unchanged, without an SDK error reason.
            result.onFailure { err -> callback(Result.failure(err)) }
        }
    }
}
