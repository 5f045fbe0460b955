/*
 * Helpers that build SdkError values, one of which appends the class and message of a cause.
 */
package ads.core

import ads.core.AdError.SdkError
import proto.ApiMessages.SdkErrorMessage.SdkErrorReason

fun sdkError(reason: SdkErrorReason, message: String) = SdkError(reason, message)

fun sdkErrorWithCause(reason: SdkErrorReason, message: String, throwable: Throwable): SdkError {
    // Example: message "Load failed" with an IOException that has no message gives "Load failed:
    // java.io.IOException: no message".
    val cause = "${throwable::class.java.canonicalName}: ${throwable.message ?: "no message"}"

    return sdkError(reason, "$message: $cause")
}
