/*
 * Implements AdLoader by opening an HTTP connection on the given executor. The status code and
 * message, or the failure, are then posted through the handler.
 */
package ads.core

import android.os.Handler
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor

internal class HttpClient(private val executor: Executor, private val handler: Handler) : AdLoader {
    override fun load(url: URL, completionHandler: (Result<AdLoader.LoadResult>) -> Unit) {
        executor.execute {
            val result = runCatching { fetch(url) }

            handler.post { completionHandler(result) }
        }
    }

    private fun fetch(url: URL): AdLoader.LoadResult {
        Logger.debug("HTTPClient", "Requesting URL: $url")

        // A URL whose connection is not HTTP, such as a file: URL, fails here and reaches the
        // caller as a failed Result through runCatching.
        val connection = (url.openConnection() as? HttpURLConnection) ?:
            throw IllegalArgumentException("URL protocol is not HTTP: $url")

        try {
            connection.connect()

            return AdLoader.LoadResult(code = connection.responseCode, message = connection.responseMessage)
        } finally {
            connection.disconnect()
        }
    }
}
