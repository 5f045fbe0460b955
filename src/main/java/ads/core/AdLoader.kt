/*
 * Declares a URL loader whose shared client runs loads one at a time on a single background thread
 * and delivers each result on the main thread.
 */
package ads.core

import android.os.Handler
import android.os.Looper
import java.net.URL
import java.util.concurrent.Executors

interface AdLoader {
    companion object {
        val CLIENT: AdLoader by lazy {
            val executor = Executors.newSingleThreadExecutor()
            val handler = Handler(Looper.getMainLooper())

            HttpClient(executor, handler)
        }
    }

    class LoadResult(val code: Int, val message: String)

    fun load(url: URL, completionHandler: (Result<LoadResult>) -> Unit = {})
}
