package `in`.renbetix.portfolio_tracker_sdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKConfig
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKMessageListener
import `in`.renbetix.portfolio_tracker_sdk.core.SDKData
import `in`.renbetix.portfolio_tracker_sdk.core.SDKDataBuilder
import `in`.renbetix.portfolio_tracker_sdk.core.SentryManager
import `in`.renbetix.portfolio_tracker_sdk.core.utils.JwtData
import `in`.renbetix.portfolio_tracker_sdk.core.utils.JwtUtils
import `in`.renbetix.portfolio_tracker_sdk.core.utils.Logger
import `in`.renbetix.portfolio_tracker_sdk.webview.bridge.WebAppInterface
import `in`.renbetix.portfolio_tracker_sdk.webview.container.WebViewContainer
import `in`.renbetix.portfolio_tracker_sdk.webview.container.WebViewFragment
import io.sentry.SentryLevel
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The main entry point for integrating the Renbetix Portfolio Tracker SDK into an Android application.
 *
 * This class manages the lifecycle of the SDK's WebView and provides methods to
 * initialize the SDK with necessary configurations such as partner ID and token.
 * Use the [Builder] to construct and configure an instance of this class.
 *
 * @property context The given context.
 * @property config The SDK configuration.
 * @property fragmentManagerRef Weak reference to the FragmentManager used to host the SDK's WebView fragment.
 * @property containerViewId The ID of the view that will host the SDK's WebView fragment.
 * @property messageListener the listener for type of communication messages for SDK. To manage SDK Events.
 *
 */
@RequiresApi(Build.VERSION_CODES.Q)
class RenbetixSDK private constructor(
    internal val context: Context,
    private val config: RenbetixSDKConfig,
    private val fragmentManagerRef: WeakReference<FragmentManager>,
    private val containerViewId: Int,
    private var messageListener: RenbetixSDKMessageListener?
) {

    companion object {
        /**
         * Shared by every instance, because logout() is static and needs it. It is only assigned
         * in performWebViewLoadOrRestore after a token parses with both a URL and a partner ID, so
         * a logout() before that in this process (e.g. after a restart) clears all web storage.
         */
        internal var WEBVIEW_URL: String = ""
        const val TAG = "RenbetixSDK"
        const val JS_BRIDGE_NAME = "AndroidBridge"

        /**
         * Each successful build() overwrites this, so it always refers to the most recently built
         * instance.
         */
        internal var renbetixSDKInstance : RenbetixSDK?= null

        /**
         * SDK is logout and cookie is clear
         * */

        fun logout() {
            val functionName = "RenbetixSDK.logout"
            try {
                // Every failure is caught and reported here, so logout() never throws to the
                // caller.
                SentryManager.addBreadcrumb("SDK Logout", "sdk_operation")

                // Clear WebStorage data: the loaded origin's, or all when none is known yet
                if (WEBVIEW_URL.isEmpty()) WebStorage.getInstance().deleteAllData()
                else WebStorage.getInstance().deleteOrigin(WEBVIEW_URL)
                Logger.d(TAG, "Cleared all WebView WebStorage data.")

                // Remove cookies
                CookieManager.getInstance().removeAllCookies(null)
                // Pushes the cookie store's current state to persistent storage so the logout
                // survives a process restart.
                CookieManager.getInstance().flush()

                SentryManager.captureMessage("SDK_LOGOUT")
            } catch (e: Exception) {
                SentryManager.captureException(
                    e, mapOf(
                        "function_name" to functionName,
                        "message" to "Error during logout",
                    )
                )
                Logger.e(TAG, "Error during logout", e)
            }
            // Outside the try so queued events are sent whether or not the cleanup above failed.
            SentryManager.flush()

        }

    }

    /** Initialization data associated with the RenbetixSDK instance.
     * Created internally using [SDKDataBuilder] based on the provided [RenbetixSDKConfig].
     */
    internal var sdkInitData: SDKData? = null

    /**
     * Replaced on every performWebViewLoadOrRestore call; never reused across calls.
     */
    private var internalJwtData: JwtData? = null

    /**
     * Only a weak reference is kept; webAppInterface yields null once the object is collected.
     */
    private var webAppInterfaceRef: WeakReference<WebAppInterface>? = null

    // This provides a safe way to access the interface without keeping a strong reference.
    internal val webAppInterface: WebAppInterface?
        get() = webAppInterfaceRef?.get()

    /**
     * Weak so this instance does not keep the WebView container alive after its fragment is gone.
     */
    private var webViewContentRef : WeakReference<WebViewContainer>? = null

    /**
     * A builder for creating [RenbetixSDK] instances.
     *
     * This builder facilitates the configuration and initialization of the SDK,
     * ensuring all necessary parameters are provided.
     *
     * @param context The context used to find the hosting [FragmentActivity].
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    class Builder(private val context: Context) {
        /** Configuration object containing SDK settings. */
        private var config: RenbetixSDKConfig? = null

        /** Container view where SDK content will be displayed. */
        private var renbetixSDKViewContainer: RenbetixSDKView? = null

        /** Listener for receiving messages from the SDK. */
        private var messageListener: RenbetixSDKMessageListener? = null



        /**
         * Errors are reported and swallowed, so failing to lock portrait never stops build().
         */
        private fun setOrientation(){
            try {
                getActivityFromContext(context)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } catch (e: Exception) {
                SentryManager.captureException(
                    e, mapOf(
                        "function_name" to "RenbetixSDK.Builder.setOrientation",
                        "message" to "Error setting orientation",
                    )
                )
                Logger.e(TAG, "Error setting orientation", e)
            }
        }

        /**
         * Retrieves the hosting [Activity] from a given [Context].
         *
         * This is crucial when you need to access activity-specific APIs like [getWindowManager()].
         *
         * @param context The context from which to extract the activity.
         * @return The hosting [Activity], or `null` if not found.
         */
        private fun getActivityFromContext(context: Context): Activity? {
            val functionName = "RenbetixSDK.Builder.getActivityFromContext"
            try {
                var currentContext = context
                // Unwraps nested wrappers, e.g. a ContextThemeWrapper around an Activity returns
                // that Activity. An application context unwraps to a non-wrapper base and ends the
                // loop with null.
                while (currentContext is ContextWrapper) {
                    if (currentContext is Activity) {
                        return currentContext
                    }
                    currentContext = currentContext.baseContext
                }
                return null
            } catch (e: Exception) {
                SentryManager.captureException(
                    e, mapOf(
                        "function_name" to functionName,
                        "message" to "Error getting activity from context",
                    )
                )
                Logger.e(TAG, "Error getting activity from context", e)
                return null
            }
        }

        /**
         * Sets the SDK configuration.
         * @param config The [RenbetixSDKConfig] object containing necessary parameters like
         *               [RenbetixSDKConfig.partnerId], [RenbetixSDKConfig.partnerAuthToken], and [RenbetixSDKConfig.theme].
         * @return The [Builder] instance for chaining.
         */
        fun setConfig(config: RenbetixSDKConfig): Builder {
            // Required: build() throws if this was never called. The listener, by contrast, is
            // optional.
            this.config = config
            return this
        }

        /**
         * Sets the container view for the SDK UI.
         *
         * @param view The [RenbetixSDKView] that hosts the SDK fragment.
         *             The SDK will add its UI to this container.
         * @return The [Builder] instance for chaining.
         */
        fun withView(view: RenbetixSDKView): Builder {
            val functionName = "RenbetixSDK.Builder.withView"
            try {
                this.renbetixSDKViewContainer = view
                return this
            } catch (e: Exception) {
                SentryManager.captureException(
                    e, mapOf(
                        "function_name" to functionName,
                        "message" to "Error setting view",
                    )
                )
                Logger.e(TAG, "Error setting view", e)
                // Unlike the other setters' callers, build-time helpers rethrow after reporting so
                // the caller still sees the failure.
                throw e
            }
        }

        /**
         * Sets an optional listener to receive messages from the SDK.
         *
         * @param listener An implementation of [RenbetixSDKMessageListener] to handle SDK messages.
         * @return The [Builder] instance for chaining.
         */
        fun withMessageListener(listener: RenbetixSDKMessageListener): Builder {
            val functionName = "RenbetixSDK.Builder.withMessageListener"
            try {
                this.messageListener = listener
                return this
            } catch (e: Exception) {
                SentryManager.captureException(
                    e, mapOf(
                        "function_name" to functionName,
                        "message" to "Error setting message listener",
                    )
                )
                Logger.e(TAG, "Error setting message listener", e)
                throw e
            }
        }

        /**
         * Builds and returns a configured [RenbetixSDK] instance.
         *
         * This method requires the [context] to be a [FragmentActivity] and the [RenbetixSDKConfig]
         * to have been provided via [setConfig].
         *
         * @return A new [RenbetixSDK] instance.
         * @throws IllegalStateException if [RenbetixSDKConfig] is not set or if the context is not
         * a [FragmentActivity].
         */
        fun build(): RenbetixSDK {
            val functionName = "RenbetixSDK.Builder.build"
            try {
                SentryManager.addStepBreadcrumb("SDK Build", "started", "sdk")

                val validatedConfig = this.config ?: throw IllegalStateException("RenbetixSDKConfig must be set.")
                // Only the view's id is kept below, so the view must have an id inside the
                // activity's layout.
                val validatedView : View =  this.renbetixSDKViewContainer
                    ?: throw IllegalStateException("RenbetixSDKView (container) must be provided using withContainerView().")


                // Goes through getActivityFromContext, so a wrapped FragmentActivity context is
                // accepted, not only the activity itself.
                val activity = getActivityFromContext(context) as? FragmentActivity
                    ?: throw IllegalStateException("RenbetixSDK must be initialized with a FragmentActivity context.")

                val fragmentManager = activity.supportFragmentManager
                // Runs before SentryManager.initialize(), so an exception from setOrientation is
                // captured before Sentry is initialized for this build.
                setOrientation()

                SentryManager.initialize()

                // Stores the application context and a weak FragmentManager, so the instance holds
                // no strong reference to the activity.
                val renbetixSDK = RenbetixSDK(
                    context = context.applicationContext,
                    config = validatedConfig,
                    fragmentManagerRef = WeakReference(fragmentManager),
                    containerViewId = validatedView.id,
                    messageListener = messageListener
                )

                // Published only after construction succeeds; a failed build leaves the previous
                // instance in place.
                renbetixSDKInstance = renbetixSDK
                SentryManager.addStepBreadcrumb("SDK Build", "success", "sdk")

                return renbetixSDK
            } catch (e: Exception) {
                // Records which inputs were present so a report shows which precondition failed,
                // then rethrows. build() is the one public entry that propagates errors.
                SentryManager.captureException(
                    e, mapOf(
                        "function_name" to functionName,
                        "message" to "Error building RenbetixSDK",
                        "config" to (this.config != null),
                        "renbetix_sdk_view_container" to (this.renbetixSDKViewContainer != null),
                        "activity" to (getActivityFromContext(context) != null),
                    )
                )
                Logger.e(TAG, "Error building RenbetixSDK", e)
                throw e
            }
        }

        /**
         * Shared lookup key: show() and setOnMessageListener() find the fragment only by this tag.
         */
        companion object {
            /** Tag used for identifying the WebView Fragment. */
            const val FRAGMENT_TAG = "RenbetixSDKWebViewFragmentTag"
        }
    }

    init{
        // Runs on every construction, so the latest built instance decides the global logging
        // mode.
        Logger.initialize(config.isDebug)
    }

    /**
     * Attaches the WebView content to this SDK instance and configures the JavaScript interface.
     *
     * @param content The [WebViewContainer] instance to attach.
     */
    internal fun attachWebViewContent(content: WebViewContainer) {
        val functionName = "RenbetixSDK.attachWebViewContent"
        try {
            webViewContentRef = WeakReference(content)
            Logger.d(TAG, "Attached RenbetixWebViewContent.")

            // 1. Create the instance of your interface
            val newInterface = WebAppInterface(messageListener)
            // The interface gets a back-reference to this instance before it is exposed to
            // JavaScript.
            newInterface.setSdkInstance(this)
            // The SDK holds the interface only weakly, so it lives as long as something else holds
            // it.
            webAppInterfaceRef = WeakReference(newInterface)

            // 2. Add the interface to the WebView
            content.addJavascriptInterface(newInterface, JS_BRIDGE_NAME)
        } catch (e: Exception) {
            SentryManager.captureException(
                e, mapOf(
                    "function_name" to functionName,
                    "message" to "Error attaching WebView content",
                )
            )
            Logger.e(TAG, "Error attaching WebView content", e)
        }
    }

    /**
     * Detaches the WebView content and cleans up associated interfaces.
     *
     * This method should be called when the WebView is no longer in use
     * to release resources.
     */
    internal fun detachWebViewContent() {
        val functionName = "RenbetixSDK.detachWebViewContent"
        try {
            // Get a strong reference to clean up. If it's null, cleanup() won't run.
            webAppInterface?.cleanup()
            // cleanup() runs above while the reference is still readable; clearing first would
            // leave nothing to clean.
            webAppInterfaceRef?.clear()
            webAppInterfaceRef = null

            // After this, getWebViewContent() returns null and a later load or restore reports an
            // error and returns.
            webViewContentRef?.clear()
            webViewContentRef = null

            // Shutdown Sentry when SDK is fully detached
            SentryManager.shutdown()

            // Sentry is shut down here and only initialized again by build(), so events after
            // detach may not be sent.
            Logger.d(TAG, "Detached RenbetixWebViewContent and shutdown SentryService.")
        } catch (e: Exception) {
            SentryManager.captureException(
                e, mapOf(
                    "function_name" to functionName,
                    "message" to "Error detaching WebView content",
                )
            )
            Logger.e(TAG, "Error detaching WebView content", e)
        }
    }

    /**
     * Retrieves the attached WebView content.
     *
     * @return The attached [WebViewContainer], or `null` if none is attached.
     */
    internal fun getWebViewContent(): WebViewContainer? {
        val functionName = "RenbetixSDK.getWebViewContent"
        try {
            return webViewContentRef?.get()
        } catch (e: Exception) {
            SentryManager.captureException(
                e, mapOf(
                    "function_name" to functionName,
                    "message" to "Error getting WebView content",
                    "webViewContentRef" to (webViewContentRef != null),
                )
            )
            Logger.e(TAG, "Error getting WebView content", e)
            return null
        }
    }

    /**
     * Shows the SDK's content within the specified container.
     *
     * If the WebViewFragment is not already added, it will be created and added.
     * If it's already added but not attached, it will be attached.
     */
    fun show() {
        val functionName = "RenbetixSDK.show"
        try {
            SentryManager.addStepBreadcrumb("SDK Show", "started", "sdk")

            // Null once the hosting activity's FragmentManager has been collected; show() then
            // does nothing.
            val fragmentManager = fragmentManagerRef.get()
            if (fragmentManager == null) {
                Logger.e(TAG, "FragmentManager is null. Cannot show SDK content.")
                SentryManager.captureMessage(
                    "FragmentManager is null during show()",
                    level = SentryLevel.ERROR,
                    extras = mapOf("function_name" to functionName, "fragment_manager" to false)
                )
                return
            }

            val fragmentToShow =
                fragmentManager.findFragmentByTag(Builder.FRAGMENT_TAG) as? WebViewFragment

            val actualFragment: WebViewFragment

            // Only committed fragments are found by tag; a transaction still pending is not.
            if (fragmentToShow == null) {
                Logger.d(TAG, "Fragment not found. Creating and adding new RenbetixWebViewFragment.")
                actualFragment = WebViewFragment.newInstance(config)
                // commitAllowingStateLoss schedules the add asynchronously and does not fail if
                // the host has saved its state; in that case the add is not recorded for
                // restoration.
                fragmentManager.beginTransaction()
                    .add(containerViewId, actualFragment, Builder.FRAGMENT_TAG)
                    .commitAllowingStateLoss() // Use commitAllowingStateLoss if there's a risk of state loss (e.g. app in background)
                SentryManager.addStepBreadcrumb("Fragment Creation", "success", "sdk")
            } else {
                actualFragment = fragmentToShow
                // A fragment found by tag but not added has been detached; attach() puts it back
                // in its container.
                if (!actualFragment.isAdded) {
                    Logger.d(TAG, "Fragment found but not added. Re-attaching.")
                    fragmentManager.beginTransaction().attach(actualFragment)
                        .commitAllowingStateLoss()
                } else {
                    Logger.d(TAG, "Fragment already added and attached.")
                }
            }

            // Set the message listener on the fragment again in case it was recreated or changed.
            actualFragment.setOnMessageListener(messageListener)
            // Reached on all three paths, so the fragment always gets the current listener,
            // including null.
            SentryManager.addStepBreadcrumb("SDK Show", "success", "sdk")
        } catch (e: Exception) {
            SentryManager.captureException(
                e, mapOf(
                    "function_name" to functionName,
                    "message" to "Error showing SDK content",
                )
            )
            Logger.e(TAG, "Error showing SDK content", e)
        }
    }

    /**
     * Loads or restores the WebView content.
     *
     * The WEBVIEW_URL and [sdkInitData] are derived from the [config.partnerAuthToken].
     * If it's an initial load, the content is loaded.
     * Otherwise, the WebView is assumed to be already loaded,
     * and its state is re-synced through JavaScript.
     *
     * @param isInitialLoad True if this is the first time loading the WebView content, false otherwise.
     */
    internal fun performWebViewLoadOrRestore(isInitialLoad: Boolean) {
        val functionName = "RenbetixSDK.performWebViewLoadOrRestore"
        try {
            Logger.d(TAG, "performWebViewLoadOrRestore called. isInitialLoad: $isInitialLoad")
            // The WebView may have been collected or detached; nothing below runs without it.
            val currentWebViewContent = webViewContentRef?.get()
            if (currentWebViewContent == null) {
                Logger.e(TAG, "RenbetixWebView is null. Cannot perform WebView operations.")
                SentryManager.captureMessage(
                    "WebView is null during performWebViewLoadOrRestore",
                    level = SentryLevel.ERROR,
                    extras = mapOf("function_name" to functionName, "is_initial_load" to isInitialLoad.toString())
                )
                return
            }

            SentryManager.addStepBreadcrumb("JWT Parsing", "started", "sdk")
            // The token is parsed again on every call, so a changed token takes effect on the next
            // load or restore.
            internalJwtData = JwtUtils.parse(config.partnerAuthToken)
            // Both webviewUrl and partnerID must be non-null; partnerID is only checked and
            // logged, never used to build the URL.
            internalJwtData?.let {
                it.webviewUrl?.let { url ->
                    it.partnerID?.let { _ ->
                        // Success breadcrumb
                        SentryManager.addStepBreadcrumb(
                            "JWT Parsing", "success", "sdk", mapOf(
                                "webview_url" to internalJwtData?.webviewUrl,
                                "partner_id" to internalJwtData?.partnerID,
                            )
                        )

                        // Stored in the companion so logout() can delete storage for this origin.
                        WEBVIEW_URL = url
                        SentryManager.addStepBreadcrumb("WebView URL", "set", "sdk", mapOf("url" to url))

                        // Mark the URL with `isSdk=true` unless already present, then append the theme.
                        val toAppend = "isSdk"
                        val uri = Uri.parse(WEBVIEW_URL)
                        if (uri.getQueryParameter(toAppend) == null) {
                            WEBVIEW_URL = uri.buildUpon().appendQueryParameter(toAppend, "true")
                                .build().toString()
                        }
                        // Locale.ROOT keeps the lowercasing independent of the device locale. For
                        // example, a Turkish locale would turn "I" into a dotless "ı".
                        WEBVIEW_URL =
                            Uri.parse(WEBVIEW_URL).buildUpon().appendQueryParameter("theme", config.theme.name.lowercase(Locale.ROOT)).build().toString()

                        // Build SDKData from the current JWT data
                        sdkInitData = SDKDataBuilder.build(context, config, internalJwtData!!)
                        // SDK data is rebuilt and pushed to Sentry before loading, so events from
                        // the page carry the current token's data.
                        SentryManager.setSdkData(sdkInitData!!)

                        // A first load navigates to the URL. A restore keeps the existing page and
                        // passes the rebuilt data to window.renbetixSDKReinitialized as a JSON
                        // argument.
                        if (isInitialLoad) {
                            Logger.d(TAG, "RenbetixSDK: Calling loadContent() for initial URL: $WEBVIEW_URL")
                            currentWebViewContent.loadContent(WEBVIEW_URL)
                            SentryManager.addStepBreadcrumb("WebView Content Loading", "initiated", "sdk")
                        } else {
                            Logger.d(TAG, "RenbetixSDK: Not reloading URL. Evaluating JS to re-sync: $sdkInitData")
                            sdkInitData?.let { data -> // data is of SDKData business-class
                                val jsonString = data.toJson()
                                currentWebViewContent.evaluateJS("window.renbetixSDKReinitialized($jsonString);", null)
                            } ?: run {
                                Logger.e(TAG, "sdkInitData is null for JS re-sync.")
                                SentryManager.captureMessage(
                                    "sdkInitData is null for JS re-sync",
                                    level = SentryLevel.ERROR,
                                    extras = mapOf("function_name" to functionName)
                                )
                            }
                        }

                        Logger.d(TAG, "SDK WebView operations initiated successfully.")
                        // Early return so the success path never falls through to the error
                        // reporting below.
                        return
                    }
                }
            }

            // Reached when parsing returned null or either required field was null.
            Logger.e(TAG, "Failed: Invalid token/missing webviewUrl for WebView operation.")
            SentryManager.captureMessage(
                "Invalid JWT token or missing required fields",
                level = SentryLevel.ERROR,
                extras = mapOf(
                    "function_name" to functionName,
                    "jwt_data" to (internalJwtData != null).toString(),
                    "webview_url" to internalJwtData?.webviewUrl,
                    "partner_id" to internalJwtData?.partnerID
                )
            )
            // Show error layout to user
            currentWebViewContent.showErrorLayout();
            // Errors here are reported and swallowed; a thrown exception below gets no error
            // layout.
            return
        } catch (e: Exception) {
            SentryManager.captureException(
                e, mapOf(
                    "function_name" to functionName,
                    "message" to "Error during WebView load or restore",
                )
            )
            Logger.e(TAG, "Error during WebView load or restore", e)
        }
    }

    /**
     * Sets or updates the message listener for SDK events.
     *
     * @param listener The [RenbetixSDKMessageListener] to handle messages from the SDK.
     */
    fun setOnMessageListener(listener: RenbetixSDKMessageListener?) {
        val functionName = "RenbetixSDK.setOnMessageListener"
        try {
            // Kept so a later show() reapplies it to a recreated fragment. The current fragment,
            // if one exists, is updated now.
            this.messageListener = listener // Update local reference

            val fragmentManager = fragmentManagerRef.get()
            val fragment =
                fragmentManager?.findFragmentByTag(Builder.FRAGMENT_TAG) as? WebViewFragment
            fragment?.setOnMessageListener(listener)
        } catch (e: Exception) {
            SentryManager.captureException(
                e, mapOf(
                    "function_name" to functionName,
                    "message" to "Error setting message listener",
                )
            )
            Logger.e(TAG, "Error setting message listener", e)
        }
    }

    /**
     * Sets the fragment for SMS consent processing.
     * This should be called when a fragment that implements SmsConsentFragment interface is created.
     *
     * @param fragment The fragment to set for SMS consent processing.
     */
    fun setFragmentForSmsConsent(fragment: Fragment) {
        // Does nothing if no WebView content was attached or the interface has been collected.
        webAppInterface?.setFragment(fragment)
    }

    /**
     * Utility object for testing and demo purposes.
     * 
     * @deprecated This object contains methods intended only for testing and demo purposes.
     * These methods should not be used in production code.
     */
    @Deprecated(
        message = "This method is for testing/demo purposes only. Do not use in production.",
        level = DeprecationLevel.WARNING
    )
    object Utils{

        /**
         * This method will crash our dummy demo SDK.
         *
         * @deprecated This method is for testing/demo purposes only.
         * Do not use in production.
         */
        @Deprecated(
            message = "This method is for testing/demo purposes only. Do not use in production.",
            level = DeprecationLevel.WARNING
        )
        fun testCrash() {
            // Always throws, to exercise crash reporting.
            throw RuntimeException("Demo App: Crash SDK")
        }
    }
}
