/*
 * Models SDK failures as a sealed Throwable with two cases, so they can be thrown, caught by
 * runCatching and carried inside events. toProto turns either case into the protobuf ErrorMessage,
 * setting the sdk or the twirp error field to match.
 */
package ads.core

import proto.ApiMessages.ErrorMessage
import proto.ApiMessages.SdkErrorMessage
import proto.ApiMessages.SdkErrorMessage.SdkErrorReason
import proto.ApiMessages.TwirpErrorMessage
import proto.ApiMessages.TwirpErrorMessage.TwirpErrorCode

sealed class AdError : Throwable() {
    data class SdkError(val reason: SdkErrorReason, override val message: String) : AdError()
    data class TwirpError(val method: String, val reason: TwirpErrorCode, override val message: String?) : AdError()

    companion object {
        /**
         * The when covers every sealed case, so adding a subclass will not compile until it gets a
         * branch here.
         */
        fun toProto(error: AdError): ErrorMessage = when (error) {
            is SdkError -> {
                val msg = SdkErrorMessage.newBuilder()
                    .setReason(error.reason)
                    .setMessage(error.message)

                ErrorMessage.newBuilder().setSdkError(msg).build()
            }

            is TwirpError -> {
                val msg = TwirpErrorMessage.newBuilder()
                    .setMethod(error.method)
                    .setReason(error.reason)
                    .setMessage(error.message)

                ErrorMessage.newBuilder().setTwirpError(msg).build()
            }
        }
    }
}
