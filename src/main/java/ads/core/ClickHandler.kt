/*
 * Opens an ad click in one of two ways. Store clicks whose URL host is on the allowed list open
 * the app store page for the bundle; every other click opens its URL with a plain view intent.
 */
package ads.core

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import java.net.URL

object ClickHandler {
    fun handleClick(clickEvent: ClickEvent, bundle: String, validClickHosts: List<String>, activity: Activity) {
        val url = clickEvent.url

        if (clickEvent.clickType == Event.ClickType.PLAY_STORE && validClickHosts.contains(url.host)) {
            // The click URL is still requested in the background, with its result ignored, before
            // the store opens.
            AdLoader.CLIENT.load(url)

            try {
                activity.startActivity(buildPlayStoreIntent(bundle))
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(buildViewIntent(url))
            }
        } else {
            activity.startActivity(buildViewIntent(url))
        }
    }

    private fun buildViewIntent(url: URL) = Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))

    private fun buildPlayStoreIntent(bundle: String) = Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("https://play.google.com/store/apps/details?id=${bundle}")
        `package` = "com.android.vending"
    }
}
