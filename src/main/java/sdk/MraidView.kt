/*
 * Loads ad HTML into a JavaScript-enabled WebView after a script that defines window.mraid, and
 * links the page and the AdEventHandler in both directions. A page call to mraid.open reaches
 * Bridge.open through the injected interface; the URL is then parsed and passed to onClick.
 * Setting isMRAIDViewable pushes the state into the page and fires its viewableChange listeners.
 * Page completion and main-frame load errors reach the handler through the WebViewClient.
 */
package sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ads.core.ErrorEvent
import ads.core.FailEvent
import ads.core.sdkError
import proto.ApiMessages.SdkErrorMessage.SdkErrorReason

/**
 * A WebView that shows an ad's HTML with a minimal mraid object put in before it: open(url),
 * isViewable() and 'viewableChange' listeners, bridged to the handler.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class MraidView(activity: Activity, private val handler: AdEventHandler) : WebView(activity) {
    /**
     * A bad URL becomes an ErrorEvent for the handler; the cast holds because UrlResolver only
     * ever posts ErrorEvents.
     */
    private val urlResolver = UrlResolver { handler.onErrorEvent(it as ErrorEvent) }

    var isMRAIDViewable = false
        set(value) {
            field = value
            // Each assignment runs _setViewable in the page, which stores the flag and calls every
            // listener, even when the value is unchanged.
            evaluateJavascript("mraid._setViewable($value)", null)
        }

    init {
        settings.javaScriptEnabled = true
        addJavascriptInterface(Bridge(), BRIDGE)
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                handler.onPageLoaded()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of sub-resources such as images are ignored; only a failed main
                // document fails the ad.
                if (request.isForMainFrame) {
                    handler.onFail(FailEvent(sdkError(SdkErrorReason.WEBVIEW_LOAD_FAILED, "${error.description}")))
                }
            }
        }
    }

    fun loadHtml(html: String) {
        // The script is put first, so window.mraid exists before any of the ad's own scripts run.
        loadDataWithBaseURL(null, "<script>$MRAID_JS</script>$html", "text/html", "UTF-8", null)
    }

    inner class Bridge {
        /**
         * Called from the page's thread; the handler hears it on the main thread.
         */
        @JavascriptInterface
        fun open(url: String) {
            // An invalid URL gives null, so only the ErrorEvent is reported and no click.
            post { urlResolver.parseUrl(url, SdkErrorReason.MRAID_INVALID_OPEN_URL)?.let { handler.onClick(it) } }
        }
    }

    companion object {
        const val BRIDGE = "mraidBridge"

        /**
         * addEventListener keeps only viewableChange callbacks and drops other event names.
         */
        private const val MRAID_JS = "window.mraid={viewable:false,listeners:[]," +
            "open:function(u){$BRIDGE.open(u)}," +
            "isViewable:function(){return this.viewable}," +
            "addEventListener:function(e,f){if(e=='viewableChange')this.listeners.push(f)}," +
            "_setViewable:function(v){this.viewable=v;this.listeners.forEach(function(f){f(v)})}};"
    }
}
