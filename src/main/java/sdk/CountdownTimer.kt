/*
 * Posts one Runnable on a Handler bound to the main looper. cancel removes that Runnable from the
 * queue, which also ends repeating, because each run reposts the same Runnable.
 */
package sdk

import android.os.Handler
import android.os.Looper

/**
 * Runs action on the main thread after millis, and again every millis when repeating, until
 * cancelled.
 */
class CountdownTimer(private val millis: Long, private val repeating: Boolean, private val action: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            // The next tick is posted before action runs, so an action that calls cancel still
            // removes it.
            if (repeating) handler.postDelayed(this, millis)
            action()
        }
    }

    fun start() {
        handler.postDelayed(tick, millis)
    }

    fun cancel() {
        handler.removeCallbacks(tick)
    }
}
