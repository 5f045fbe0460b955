/*
 * Holds the one process-wide API client that start builds from the key, app ID and server address.
 * apiClient hands it out, or null before start, and the two log helpers forward to Logger.
 */
package ads.core

/**
 * The SDK's start. Until start is called there is no API client, and ad loads fail with
 * NOT_INITIALIZED.
 */
object AdsSdk {
    const val SDK_VERSION = "1.0.0"

    /**
     * Volatile, so a client set by start on one thread is seen by loads on others.
     */
    @Volatile
    private var client: HawkerClient? = null

    /**
     * serverUrl is the part of the ad server's address before /twirp.
     */
    fun start(apiKey: String, appID: String, serverUrl: String = "https://api.example") {
        client = HawkerClient(apiKey, SDK_VERSION, appID, serverUrl)
    }

    fun apiClient(): HawkerClient? = client

    fun logDebug(tag: String, message: String) = Logger.debug(tag, message)

    fun logWarning(tag: String, message: String) = Logger.warning(tag, message)
}
