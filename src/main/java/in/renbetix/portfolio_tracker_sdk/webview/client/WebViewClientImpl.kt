package `in`.renbetix.portfolio_tracker_sdk.webview.client

import android.graphics.Bitmap
import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import `in`.renbetix.portfolio_tracker_sdk.core.SentryManager
import `in`.renbetix.portfolio_tracker_sdk.core.utils.Logger
import `in`.renbetix.portfolio_tracker_sdk.webview.container.WebViewLoadingListener

/**
 * Custom WebViewClient to manage the loading state of the WebView.
 * Overrides page loading events to provide start/finish/error callbacks to the container.
 *
 * Internal implementation - not part of public SDK API.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal class WebViewClientImpl(
    private val loadingListener: WebViewLoadingListener
) : WebViewClient() {

    // String TAG used for all internal logging messages.
    private val TAG = "SdkWebViewClient"

    /**
     * Logs the requested URL and keeps the WebView from loading it.
     * */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Every navigation request is logged at error level and then blocked, so the page can
        // never move to another URL on its own.
        try {
            Logger.e(TAG, "shouldOverrideUrlLoading: ${request?.url?.toString()}")
            return true
        }
        catch (e: Exception) {
            // Only whether the view is null is recorded, and the URL is stringified even when it
            // is null.
            SentryManager.captureException(e, mapOf(
                "function_name" to "WebViewClientImpl.shouldOverrideUrlLoading",
                "message" to "Error in shouldOverrideUrlLoading",
                "web_view" to (view != null),
                "web_resource_request" to request.toString(),
                "url" to request?.url.toString()
                )
            )

            Logger.e(TAG, "Error in shouldOverrideUrlLoading", e)
            // This returns true as well, so a failure while logging still blocks the navigation
            // instead of letting it load.
            return true
        }
    }

    /**
     * Called when the page starts loading.
     * @param view The WebView that is initiating the callback
     * @param url The url to be loaded
     * @param favicon The favicon for this page if it already exists in the database
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        try {
            // The listener is notified only after the base class has run. An exception from the
            // listener is reported and swallowed here, so it never reaches WebView.
            super.onPageStarted(view, url, favicon)
            Logger.d(TAG, "onPageStarted: $url")
            loadingListener.onPageLoadStarted()
        } catch (e: Exception) {
            SentryManager.captureException(e, mapOf(
                "function_name" to "WebViewClientImpl.onPageStarted",
                "message" to "Error in onPageStarted",
                "web_view" to (view != null),
                "url" to url.toString()
                )
            )

            Logger.e(TAG, "Error in onPageStarted", e)
        }
    }

    /**
     * Called when the page finishes loading.
     * @param view The WebView that is initiating the callback
     * @param url The url of the page
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        try {
            super.onPageFinished(view, url)
            Logger.d(TAG, "onPageFinished: $url")
            // This can be called more than once per load, for example after redirects, so the
            // listener should tolerate repeated calls.
            loadingListener.onPageLoadFinished()
        } catch (e: Exception) {
            SentryManager.captureException(e, mapOf(
                "function_name" to "WebViewClientImpl.onPageFinished",
                "message" to "Error in onPageFinished",
                "web_view" to (view != null),
                "url" to url.toString()
                )
            )

            Logger.e(TAG, "Error in onPageFinished", e)
        }
    }

    /**
     * Called when a resource request returns an error.
     * @param view The WebView that is initiating callback
     * @param request the request that resulted in error
     * @param error the error that occurred during loading
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        try {
            // errorCode and description stay null when WebView passes no error object; the
            // listener has to handle nulls.
            val errorCode = error?.errorCode
            val description = error?.description?.toString()
            // This callback also fires for images, scripts and other sub-resources. A null request
            // counts as not main-frame, so the listener can ignore those errors.
            val isMainFrame = request?.isForMainFrame ?: false

            Logger.e(TAG, "onReceivedError: $errorCode - $description for ${request?.url}")
            // This runs for every failed resource, so one page load can report several errors.
            loadingListener.onPageLoadError(errorCode, description, isMainFrame)
        } catch (e : Exception) {
            SentryManager.captureException(e, mapOf(
                "function_name" to "WebViewClientImpl.onReceivedError",
                "message" to "Error in onReceivedError",
                "web_view" to (view != null),
                "web_resource_request" to request.toString(),
                "web_resource_error" to error.toString(),
                "url" to request?.url.toString()
                )
            )

            Logger.e(TAG, "Error in onReceivedError", e)
        }
    }
}
