/*
 * Runs repeating tasks on one shared scheduled pool of ten threads, reached through the
 * companion's schedule function.
 */
package ads.core

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

class TaskScheduler {
    private val executor = ScheduledThreadPoolExecutor(10, NamedThreadFactory())

    companion object {
        private val instance = TaskScheduler()

        fun schedule(initialDelay: Long, delay: Long, unit: TimeUnit, runnable: Runnable) =
            instance.scheduleRepeating(initialDelay, delay, unit, runnable)
    }

    fun scheduleRepeating(initialDelay: Long, delay: Long, unit: TimeUnit, runnable: Runnable) {
        synchronized(this) {
            // With a fixed delay, each run starts the given delay after the previous run ends. If
            // a run throws, later runs are suppressed, and the returned future is discarded.
            executor.scheduleWithFixedDelay(runnable, initialDelay, delay, unit)
        }
    }

    private class NamedThreadFactory : ThreadFactory {
        private val group = ThreadGroup("AsyncTasks")

        override fun newThread(runnable: Runnable) = Thread(group, runnable)
    }
}
