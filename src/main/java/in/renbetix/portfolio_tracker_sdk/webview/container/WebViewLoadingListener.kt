package `in`.renbetix.portfolio_tracker_sdk.webview.container

import android.os.Build

import androidx.annotation.RequiresApi

/**
 * Interface to communicate WebView loading states to the container.
 */
@RequiresApi(Build.VERSION_CODES.Q)
interface WebViewLoadingListener {
    /**
     * Called before any error or finish callback for the same load, on the WebView's callback
     * thread.
     */
    fun onPageLoadStarted()
    fun onPageLoadFinished()
    /**
     * errorCode and description are null when WebView gave no error details. isMainFrame is false
     * for sub-resources and when the request is unknown.
     */
    fun onPageLoadError(errorCode: Int?, description: String?, isMainFrame: Boolean)
}
