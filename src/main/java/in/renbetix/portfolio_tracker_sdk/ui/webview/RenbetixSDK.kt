/*
 * Opens a partner web page inside a RenbetixSDKView and connects it to the host app. The Builder
 * requires a config and a view, locks the host activity to portrait, and returns an instance that
 * holds the view only through a weak reference. show() parses the config's token, stores the page
 * URL, builds init data, registers a JavaScript interface under JS_BRIDGE_NAME and loads the URL.
 * The static logout() clears web storage and all cookies, using the URL that show() last stored.
 */
package `in`.renbetix.portfolio_tracker_sdk.ui.webview

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import java.lang.ref.WeakReference
import org.json.JSONObject

class RenbetixSDK private constructor(
    private val context: Context,
    private val config: RenbetixSDKConfig,
    private val renbetixSDKViewRef: WeakReference<RenbetixSDKView>,
    private var messageListener: RenbetixSDKMessageListener?,
) {
    companion object {
        private const val TAG = "RenbetixSDK"
        private const val JS_BRIDGE_NAME = "AndroidBridge"
        /**
         * logout() has no instance, so show() stores the loaded origin here for it to clear; when
         * none is stored yet in this process (e.g. after a restart), logout() clears all storage.
         */
        private var WEBVIEW_URL = ""

        fun logout() {
            // Clear WebStorage (Local/Session Storage)
            if (WEBVIEW_URL.isEmpty()) WebStorage.getInstance().deleteAllData()
            else WebStorage.getInstance().deleteOrigin(WEBVIEW_URL)
            Log.d(TAG, "Cleared all WebView WebStorage data.")

            // Clear Cookies
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }

    }

    // region Public API
    fun show() {
        // The view is held weakly and may already have been collected; in that case nothing is set
        // up and show() returns.
        val webView = webView ?: run {
            Log.e(
                TAG,
                "RenbetixSDKView is null. Pass it via withView() and ensure it's attached."
            )
            return
        }

        Log.d(TAG, "Opening SDK...")

        internalJwtData = JwtUtils.parseToken(config.partnerAuthToken)

        val jwtData = internalJwtData
        // A token that parses but has no webviewUrl or partnerID is handled like an invalid one:
        // the view shows its error layout and nothing is stored or loaded.
        if (jwtData == null || jwtData.webviewUrl == null || jwtData.partnerID == null) {
            Log.e(
                TAG,
                "Failed to open SDK: Invalid or expired token, or missing 'webviewUrl'."
            )
            webView.showErrorLayout()
            return
        }

        // Set only after the token checks pass, so a failed show() keeps the previously stored
        // value.
        WEBVIEW_URL = jwtData.webviewUrl;

        // Built before the page is loaded, so the data is already in place when loading begins.
        sdkInitData = SDKDataBuilder.build(context, config, jwtData)

        // The listener passed here is the one current at this moment; a later
        // setOnMessageListener() call changes this instance's field but not this argument.
        val jsInterface = WebAppInterface(context, messageListener)
        jsInterface.sdkInstance = this
        webView.addJavascriptInterface(jsInterface, JS_BRIDGE_NAME)


        val urlToLoad = jwtData.webviewUrl
        Log.d(TAG, "Loading URL: $urlToLoad with custom headers.")

        webView.loadContent(urlToLoad)

        Log.d(TAG, "SDK Opened successfully.")
    }

    /**
     * Only affects interfaces created by later show() calls, because each interface receives the
     * listener when it is constructed.
     */
    fun setOnMessageListener(listener: RenbetixSDKMessageListener?) {
        this.messageListener = listener
    }
    // endregion

    internal var internalJwtData: JwtData? = null
    /**
     * Read through the weak reference on every access, so it can become null once the view is
     * collected.
     */
    internal val webView: RenbetixSDKView?
        get() = renbetixSDKViewRef.get()
    var sdkInitData: JSONObject? = null

    // region Builder
    class Builder(private val context: Context) {
        private var config: RenbetixSDKConfig? = null
        private var renbetixSDKView: RenbetixSDKView? = null
        private var messageListener: RenbetixSDKMessageListener? = null

        fun setConfig(config: RenbetixSDKConfig): Builder {
            this.config = config
            return this
        }

        fun withView(view: RenbetixSDKView): Builder {
            this.renbetixSDKView = view
            return this
        }

        fun withMessageListener(listener: RenbetixSDKMessageListener): Builder {
            this.messageListener = listener
            return this
        }

        /**
         * Throws IllegalStateException if config or view is unset; the message listener may stay
         * null.
         */
        fun build(): RenbetixSDK {
            val config = this.config
                ?: throw IllegalStateException("RenbetixSDKConfig must be set.")

            val view = this.renbetixSDKView
                ?: throw IllegalStateException("RenbetixSDKView must be provided using withView().")

            // Held weakly so the SDK instance does not keep the view, and through it the view's
            // context, alive.
            val viewRef = WeakReference(view)
            // Runs on every build() and requests portrait on the activity it finds; if the context
            // chain has no activity, nothing changes.
            setOrientation()
            // Keeps the application context rather than the builder's context, which may be an
            // activity.
            return RenbetixSDK(context.applicationContext, config, viewRef, messageListener)
        }

        private fun setOrientation() {
            getActivityFromContext(context)?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        private fun getActivityFromContext(context: Context): Activity? {
            var ctx = context
            // Unwraps ContextWrapper layers through baseContext until an Activity appears;
            // reaching a context that is not a wrapper ends the search with null.
            while (ctx is ContextWrapper) {
                if (ctx is Activity) return ctx
                ctx = ctx.baseContext
            }
            return null
        }
    }
    // endregion
}
