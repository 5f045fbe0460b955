/*
 * Forwards to android.util.Log under the caller's tag; warnings always go out, and debug lines
 * only while debugEnabled is true.
 */
package ads.core

import android.util.Log

/**
 * The SDK's one logger. Debug lines are written only once the app turns debugEnabled on.
 */
object Logger {
    @Volatile
    var debugEnabled = false

    fun isDebugEnabled() = debugEnabled

    fun debug(tag: String, message: String) {
        if (debugEnabled) Log.d(tag, message)
    }

    fun warning(tag: String, message: String) {
        Log.w(tag, message)
    }
}
