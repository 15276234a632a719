/*
 * Wraps a WebView so its host screen gets page, error, download and cross-host link events through
 * one Listener. setListener() sets that Listener together with the Activity that launches file
 * choosers. The WebViewClient and WebChromeClient installed in init forward to the listener, and
 * every event before setListener() or after onDestroy() is dropped. File chooser results travel
 * from the host activity through onActivityResult() and fileCallback to the page. fileCallback
 * holds at most one pending request, which is answered with null when it is replaced or the view
 * is destroyed.
 */
package com.garlevan.addsoundtovideo.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import unnamed.AppConfig

/**
 * WebView that reports page starts, finishes and errors, download requests and links to other hosts
 * to a Listener, and runs file choosers through the host activity.
 */
class AdvancedWebView(context: Context, attributeSet: AttributeSet?) : WebView(context, attributeSet) {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)

        fun onPageFinished(url: String?)

        /**
         * description is the error text, for example "net::ERR_INTERNET_DISCONNECTED".
         */
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)

        fun onDownloadRequested(
            url: String?,
            suggestedFilename: String?,
            mimeType: String?,
            contentLength: Long,
            contentDisposition: String?,
            userAgent: String?
        )

        /**
         * A link to another host than the current page's; the page is still loaded here.
         */
        fun onExternalPageRequest(url: String?)
    }

    private var activity: Activity? = null
    private var listener: Listener? = null
    /**
     * The page's pending file request; the host must pass its onActivityResult() here, or the page
     * waits until the next chooser or onDestroy() answers it with null.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    init {
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                listener?.onPageStarted(url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                listener?.onPageFinished(url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Errors of sub-resources (images, scripts) leave the page itself usable.
                if (request?.isForMainFrame == true) {
                    // A null error is reported as WebViewClient.ERROR_UNKNOWN with a null
                    // description.
                    listener?.onPageError(
                        error?.errorCode ?: ERROR_UNKNOWN,
                        error?.description?.toString(),
                        request.url?.toString()
                    )
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val target = request?.url
                // url here is this WebView's current page, not the request; before any page has
                // loaded it is null and nothing is reported.
                val currentHost = url?.let { Uri.parse(it).host }
                // Only top-level navigation to a different host counts: host a to host A is the
                // same host, host a to host b is reported, and frames or hostless targets such as
                // data: are ignored.
                if (target != null && request.isForMainFrame && target.host != null && currentHost != null &&
                    !target.host.equals(currentHost, ignoreCase = true)
                ) {
                    listener?.onExternalPageRequest(target.toString())
                }
                // Always false, so the WebView loads every link itself, including the ones just
                // reported.
                return false
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Without a host activity or a chooser intent the request is declined; returning
                // false tells the WebView this view won't call filePathCallback.
                val host = activity ?: return false
                val chooserIntent = fileChooserParams?.createIntent() ?: return false
                // A chooser still open is answered with nothing before the new one starts.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                return try {
                    host.startActivityForResult(chooserIntent, REQUEST_CODE_FILE_PICKER)
                    true
                } catch (e: ActivityNotFoundException) {
                    // The launch failed, so the callback is dropped and false is returned instead
                    // of leaving the page waiting.
                    fileCallback = null
                    false
                }
            }
        }

        // guessFileName() builds a name from the Content-Disposition header, the URL and the MIME
        // type; nothing is downloaded here, and the listener decides what to do.
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            listener?.onDownloadRequested(
                url,
                URLUtil.guessFileName(url, contentDisposition, mimeType),
                mimeType,
                contentLength,
                contentDisposition,
                userAgent
            )
        }
    }

    /**
     * Until this runs, every callback is dropped and file choosers are declined.
     */
    fun setListener(activity: Activity, listener: Listener) {
        this.activity = activity
        this.listener = listener
    }

    /**
     * Goes back one page when there is history and returns false; returns true when there is none,
     * so the caller may leave.
     */
    fun onBackPressed(): Boolean {
        if (canGoBack()) {
            goBack()
            return false
        }
        return true
    }

    /**
     * The page comes from the app's server, so its relative links resolve against that server.
     */
    fun loadHtml(html: String) {
        loadDataWithBaseURL(AppConfig.getInAppBaseUrl(), html, "text/html", "UTF-8", null)
    }

    /**
     * Hands the result of a file chooser started by this view to the page. (View declares a hidden
     * onActivityResult of the same shape, hence override.)
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results for other request codes belong to the activity and are ignored here.
        if (requestCode != REQUEST_CODE_FILE_PICKER) return
        // parseResult() gives null for a cancelled chooser, and the page is told that too.
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
        fileCallback = null
    }

    fun onDestroy() {
        // A pending file request is answered with null first, so the page is not left waiting on a
        // destroyed view.
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        // Listener and activity are cleared so the view keeps no reference to the screen;
        // destroy() comes last because the view can't be used after it.
        listener = null
        activity = null
        (parent as? ViewGroup)?.removeView(this)
        stopLoading()
        destroy()
    }

    companion object {
        /**
         * Only ties startActivityForResult() to onActivityResult(); it must not clash with the
         * host activity's own request codes.
         */
        private const val REQUEST_CODE_FILE_PICKER = 51426
    }
}
