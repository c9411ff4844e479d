package `in`.renbetix.portfolio_tracker_sdk.core.utils

import android.view.MotionEvent
import android.webkit.WebView
import `in`.renbetix.portfolio_tracker_sdk.core.SentryManager

/**
 * Utility class for WebView related operations
 */
object WebViewUtils {
    private const val TAG = "WebViewUtils"
    
    /**
     * Simulates a focus click at the specified coordinates on a WebView
     * 
     * @param webView The WebView instance to simulate the click on
     * @param x X coordinate for the click (default 0)
     * @param y Y coordinate for the click (default 0)
     * @param delayMs Delay in milliseconds between down and up events (default 50ms)
     */
    fun simulateFocusClick(
        webView: WebView, 
        x: Float = 0f, 
        y: Float = 0f, 
        delayMs: Long = 50
    ) {
        // Any failure is reported to Sentry and logged, never rethrown to the caller.
        try {
            // Request focus first
            webView.requestFocus()
            
            // Create MotionEvents
            val downTime = System.currentTimeMillis()
            // Both events share downTime, so they read as one gesture; the up event is stamped
            // eventTime + delayMs, e.g. 50 ms later by default.
            val eventTime = System.currentTimeMillis()
            // The trailing 0 is metaState, meaning no modifier keys are held.
            val downEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                x,
                y,
                0
            )
            
            // Dispatch the down event
            webView.dispatchTouchEvent(downEvent)
            
            // Create and dispatch the up event with a slight delay in the timestamp
            val upEvent = MotionEvent.obtain(
                downTime,
                eventTime + delayMs,
                MotionEvent.ACTION_UP,
                x,
                y,
                0
            )
            
            // This is dispatched straight after the down event; delayMs only shifts the timestamp
            // and never makes the thread wait.
            webView.dispatchTouchEvent(upEvent)
            
            // Clean up
            downEvent.recycle()
            upEvent.recycle()
            
            // Log success
            Logger.d(TAG, "WebView focus click simulated at ($x, $y)")
            
            // Create a success breadcrumb in Sentry
            SentryManager.addStepBreadcrumb(
                "WebView Focus",
                "click_simulated",
                "webview"
            )
            
        } catch (e: Exception) {
            // Log and report the error
            SentryManager.captureException(
                e,
                mapOf(
                    "function_name" to "WebViewUtils.simulateFocusClick",
                    "message" to "Error simulating focus click",
                    "x" to x.toString(),
                    "y" to y.toString(),
                    "delay_ms" to delayMs.toString()
                )
            )
            Logger.e(TAG, "Error simulating focus click at ($x, $y)", e)
        }
    }
    
    /**
     * Convenience method to simulate focus click at top-left corner
     */
    fun simulateFocusClickAtOrigin(webView: WebView) {
        // Uses the default 50 ms gap between the down and up timestamps.
        simulateFocusClick(webView, 0f, 0f)
    }
}
