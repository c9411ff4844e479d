/*
 * Hosts a WebView inside a FrameLayout with a centered spinner above it and an error view that is
 * inflated on first use, switching which one shows as page loads start, finish or fail. The
 * WebView client is given this container as its loading listener, and the three listener methods
 * post their view changes through this view's message queue. While the container is attached to a
 * window, a back-press callback walks back through the WebView history and otherwise passes the
 * press to the host. The cleanup method destroys the WebView, so no other method should touch it
 * afterwards.
 */
package `in`.renbetix.portfolio_tracker_sdk.webview.container

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner
import com.google.android.material.progressindicator.CircularProgressIndicator
import `in`.renbetix.portfolio_tracker_sdk.R
import `in`.renbetix.portfolio_tracker_sdk.webview.client.WebViewClientImpl

@SuppressLint("SetJavaScriptEnabled")
class WebViewContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), WebViewLoadingListener {

    internal val webView: WebView
    internal val progressBar: CircularProgressIndicator
    private var errorLayout: LinearLayout? = null

    /**
     * Created in init and registered only while the view is attached to a window.
     */
    private val backCallback: OnBackPressedCallback

    init {

        progressBar = CircularProgressIndicator(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
            setIndicatorColor(Color.BLACK)
            isIndeterminate = true
            // Indicator size and track thickness are in pixels.
            setIndicatorSize(400)
            setTrackThickness(10)
        }

        webView = WebView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClientImpl(this@WebViewContainer)
            webChromeClient = WebChromeClient()
            // Stays hidden until a page finishes, so only the spinner shows while loading.
            visibility = INVISIBLE
        }

        addView(webView)
        addView(progressBar)
        // The spinner was added last and so already sits above the WebView, and this keeps it
        // there.
        progressBar.bringToFront()


        // Constructed enabled, so once it is registered it takes back presses before callbacks
        // that were added earlier.
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // Temporarily disable this callback so the host's dispatcher handles the back press
                    isEnabled = false
                    (context as? OnBackPressedDispatcherOwner)?.onBackPressedDispatcher?.onBackPressed()
                    isEnabled = true
                }
            }
        }

        // If the context is not an OnBackPressedDispatcherOwner, the cast yields null and nothing
        // is registered, so back presses never reach WebView history.
        this.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                (context as? OnBackPressedDispatcherOwner)?.onBackPressedDispatcher?.addCallback(backCallback)
            }

            override fun onViewDetachedFromWindow(v: View) {
                backCallback.remove()
            }
        })
    }

    internal fun loadContent(url: String) {
        // Resets to the loading state before the request, mirroring onPageLoadStarted.
        hideErrorLayout()
        progressBar.show()
        webView.visibility = INVISIBLE
        webView.loadUrl(url)
    }

    internal fun addJavascriptInterface(jsInterface: Any, interfaceName: String) {
        webView.addJavascriptInterface(jsInterface, interfaceName)
    }

    internal fun cleanup() {
        removeView(webView)
        removeView(progressBar)
        hideErrorLayout()
        // The WebView is removed from the layout before it is destroyed.
        webView.apply {
            stopLoading()
            settings.javaScriptEnabled = false
            clearHistory()
            removeAllViews()
            destroy()
        }
    }

    override fun onPageLoadStarted() {
        Log.d("RENBETIX", "Listener: onPageLoadStarted")
        // The view changes are queued with post and run on the UI thread, not inside the listener
        // call.
        post {
            hideErrorLayout()
            progressBar.show()
            webView.visibility = INVISIBLE
            Log.d("RENBETIX", "Set progressBar to VISIBLE")
        }
    }

    override fun onPageLoadFinished() {
        Log.d("RENBETIX", "Listener: onPageLoadFinished")
        post {
            progressBar.hide()
            // A visible error view keeps the WebView hidden, so the error view is not covered.
            if (errorLayout?.visibility == View.VISIBLE) {
                return@post
            }
            webView.visibility = VISIBLE
        }
    }

    override fun onPageLoadError(
        errorCode: Int?,
        description: String?,
        isMainFrame: Boolean
    ) {
        Log.e("RENBETIX", "Listener: onPageLoadError - Code: $errorCode, Desc: $description")
        post {
            progressBar.hide()
            // Only the spinner and WebView change here, and the error view is left as it was.
            webView.visibility = VISIBLE
            Log.e("RENBETIX", "Error occurred: progressBar GONE, webView VISIBLE")
        }
    }

    internal fun showErrorLayout() {
        if (errorLayout == null) {
            // Inflated with attachToRoot false and then added by hand, once; later calls reuse the
            // same view.
            errorLayout = LayoutInflater.from(context).inflate(R.layout.layout_webview_error, this, false) as LinearLayout
            // The button hides the error and sends a back press to the dispatcher, where
            // backCallback, if registered, goes back in WebView history when it can.
            errorLayout?.findViewById<Button>(R.id.btn_go_back)?.setOnClickListener {
                hideErrorLayout()
                (context as? OnBackPressedDispatcherOwner)?.onBackPressedDispatcher?.onBackPressed()
            }
            addView(errorLayout)
        }
        errorLayout?.visibility = VISIBLE
        // Brought in front so it covers both the WebView and the spinner.
        errorLayout?.bringToFront()
    }

    internal fun evaluateJS(
        script: String,
        resultCallback: ValueCallback<String>?
    ) {
        // With a null resultCallback the script still runs and its result is dropped.
        webView.evaluateJavascript(script, resultCallback)
    }

    private fun hideErrorLayout() {
        errorLayout?.visibility = GONE
    }
}
