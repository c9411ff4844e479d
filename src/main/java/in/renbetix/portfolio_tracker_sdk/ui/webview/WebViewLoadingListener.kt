package `in`.renbetix.portfolio_tracker_sdk.ui.webview

/**
 * Listener interface for WebView loading events.
 */
interface WebViewLoadingListener {
    /**
     * Called when the WebView starts loading a page.
     */
    fun onPageLoadStarted()

    /**
     * Called when the WebView finishes loading a page successfully.
     */
    fun onPageLoadFinished()

    /**
     * Called when an error occurs during page loading.
     *
     * @param errorCode The error code (can be null if not available)
     * @param description A human-readable description of the error (can be null)
     */
    fun onPageLoadError(errorCode: Int?, description: String?)
}
