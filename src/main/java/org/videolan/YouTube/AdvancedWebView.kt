/*
 * Wraps a WebView so that page events reach both a listener and a client the caller sets, and
 * every loadUrl carries stored headers. The constructor installs one internal WebViewClient
 * through super.setWebViewClient, while the overriding setWebViewClient only stores the caller's
 * client, so the internal one stays installed for the view's whole life. That internal client
 * passes each start, finish and error first to the listener and then to the stored client. The
 * settings helpers write straight to the view's WebSettings or to the process-wide CookieManager.
 */
package org.videolan.YouTube

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A WebView that reports its pages' start, finish and errors to a [Listener], also after a
 * WebViewClient of the caller's is set, and sends the headers added with [addHttpHeader] on
 * every load.
 */
class AdvancedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?)
        fun onExternalPageRequest(url: String?)
    }

    private var listener: Listener? = null
    /**
     * The client given to setWebViewClient; it gets each event after the listener, and while it is
     * null only the listener hears of events.
     */
    private var customWebViewClient: WebViewClient? = null
    /**
     * Headers for loadUrl; adding a name that is already present replaces its value.
     */
    private val httpHeaders = HashMap<String, String>()

    init {
        // Must go to super: the override below would only store this client and never install it,
        // so no event would reach the listener.
        super.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                listener?.onPageStarted(url, favicon)
                customWebViewClient?.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                listener?.onPageFinished(url)
                customWebViewClient?.onPageFinished(view, url)
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                listener?.onPageError(errorCode, description, failingUrl)
                customWebViewClient?.onReceivedError(view, errorCode, description, failingUrl)
            }
        })
    }

    fun setListener(activity: Activity?, listener: Listener?) {
        this.listener = listener
    }

    /**
     * Keeps the installed client in place; replacing it would cut the listener off from page
     * events.
     */
    override fun setWebViewClient(client: WebViewClient) {
        customWebViewClient = client
    }

    fun setGeolocationEnabled(enabled: Boolean) {
        settings.setGeolocationEnabled(enabled)
    }

    fun setMixedContentAllowed(allowed: Boolean) {
        // Always-allow lets an HTTPS page load HTTP content; never-allow blocks all of it.
        settings.mixedContentMode = if (allowed) WebSettings.MIXED_CONTENT_ALWAYS_ALLOW else WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }

    fun setCookiesEnabled(enabled: Boolean) {
        // CookieManager is one instance for the whole process, so this switch applies to every web
        // view of the app.
        CookieManager.getInstance().setAcceptCookie(enabled)
    }

    fun setThirdPartyCookiesEnabled(enabled: Boolean) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled)
    }

    fun addHttpHeader(name: String, value: String) {
        httpHeaders[name] = value
    }

    override fun loadUrl(url: String) {
        // Hands over a copy, so later addHttpHeader calls do not change a load already made; only
        // this one-argument overload adds the headers, and loadUrl(url, headers) sends just the
        // map it is given.
        super.loadUrl(url, HashMap(httpHeaders))
    }

    /** Goes back in the history and answers false when it can; otherwise answers true. */
    fun onBackPressed(): Boolean {
        if (canGoBack()) {
            goBack()
            return false
        }
        return true
    }

    fun onDestroy() {
        destroy()
    }
}
