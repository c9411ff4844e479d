/*
 * Relays messages between a WebView's JavaScript and native Android code. JavaScript calls
 * postMessage with a JSON string holding a "type" and an optional "data" entry. That string is
 * parsed on the calling thread, and dispatch is then posted to the main looper, where each event
 * goes to the host listener, starts an SMS consent request, or sends SDK init data back to the
 * page. Outgoing messages are turned into a call to window.sendNativeMessageToFlutter and
 * evaluated in the SDK's WebView. setSdkInstance must run first, because until then outgoing
 * messages and OTP requests are silently dropped.
 */
package `in`.renbetix.portfolio_tracker_sdk.webview.bridge

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import `in`.renbetix.portfolio_tracker_sdk.RenbetixSDK
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKEvent
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKMessageListener
import `in`.renbetix.portfolio_tracker_sdk.core.SentryManager
import `in`.renbetix.portfolio_tracker_sdk.core.sms.SmsConsentManager
import `in`.renbetix.portfolio_tracker_sdk.core.utils.Logger
import io.sentry.SentryLevel
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * Bridges messages between the Native Android code and the JavaScript within the WebView.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class WebAppInterface(internal var listener: RenbetixSDKMessageListener?) {

    /**
     * postMessage uses this handler to move dispatch off the thread JavaScript calls in on and
     * onto the main thread, where listener callbacks and WebView calls run.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null until setSdkInstance builds it and again after cleanup; every use goes through a safe
     * call, so OTP requests and setFragment do nothing while it is null.
     */
    private var smsConsentManager: SmsConsentManager? = null
    /**
     * Weak so this bridge does not keep the SDK alive; once it is collected, the early returns
     * below make data requests and outgoing messages silently do nothing.
     */
    private var sdkInstanceRef: WeakReference<RenbetixSDK>? = null
    
    /**
     * Initialize the SMS Consent Manager
     */
    private fun initializeSmsConsentManager(sdk: RenbetixSDK) {
        try {
            // Each OTP the manager reads is forwarded to the page as an onOtpReceived event. If
            // construction throws, the assignment never happens and the field keeps its previous
            // value.
            smsConsentManager = SmsConsentManager(sdk.context) { otp ->
                sendOtpToFlutter(otp)
            }
        } catch (e: Exception) {
            Logger.e("RenbetixSDK", "Failed to initialize SMS consent manager", e)
        }
    }

    /**
     * handleSdkDataTransferEvents to post sdk data to the WebView
     */
    private fun handleSdkDataTransferEvents() {
        try {
            // Returns without any reply or report if setSdkInstance never ran or the SDK has been
            // collected.
            val sdk = sdkInstanceRef?.get() ?: return
            val sdkInitDataValue = sdk.sdkInitData
            if (sdkInitDataValue != null) {
                val message = BridgeMessage(
                    sdkEvent = RenbetixSDKEvent.sdkData,
                    data = sdkInitDataValue.toJson()
                )
                // Answers the page's sdkData request with the SDK's init data serialized as JSON.
                sendMessageToFlutter(message)
            } else {
                Logger.e("RenbetixSDK", "sdkInitData is null when sdkData event received. Cannot send data to Flutter.")
                SentryManager.captureMessage(
                    message = "sdkInitData is null when sdkData event received",
                    level = SentryLevel.ERROR,
                    tags = mapOf(
                        "function_name" to "WebAppInterface.handleSdkDataTransferEvents",
                        "message" to "SDK initial data not ready when requested by WebView"
                    )
                )
                // When the init data is not ready, only the host app hears about it, through an
                // error event with code SDK_INIT_DATA_NULL; the page receives no reply.
                listener?.onMessage(
                    RenbetixSDKEvent.error,
                    JSONObject().apply {
                        put("code", "SDK_INIT_DATA_NULL")
                        put("message", "SDK initial data not ready when requested by WebView.")
                    }
                )
            }
        } catch (e: Exception) {
            SentryManager.captureException(
                exception = e,
                tags = mapOf(
                    "function_name" to "WebAppInterface.handleSdkDataTransferEvents",
                    "message" to "Error handling SDK data transfer events"
                )
            )
            Logger.e("RenbetixSDK", "Error handling SDK data transfer events", e)
        }
    }

    /**
     * Generates the JavaScript snippet to send a message from Android to Flutter.
     */
    private fun getScript(message: BridgeMessage): String {
        // data is stringified and then quoted, so the page receives a JSON string literal rather
        // than an object and must parse it itself. For example, {"otp":"1234"} arrives as
        // "{\"otp\":\"1234\"}". On failure an empty script is returned.
        return try {
            """
                window.sendNativeMessageToFlutter(
                    {
                        "type": "${message.sdkEvent.name}",
                        "data": ${JSONObject.quote(message.data.toString())}
                    }
                )
            """
        } catch (e: Exception) {
            SentryManager.captureException(
                exception = e,
                tags = mapOf(
                    "function_name" to "WebAppInterface.getScript",
                    "message" to "Error generating script",
                    "bridge_message_event" to message.sdkEvent.name,
                    "bridge_message_data" to message.data.toString()
                )
            )
            Logger.e("RenbetixSDK", "Error generating script", e)
            ""
        }
    }

    /**
     * Sends a message from Android to JavaScript
     */
    private fun sendMessageToFlutter(message: BridgeMessage) {
        try {
            Logger.i("RenbetixSDK", "Sending ${message.sdkEvent.name} to Flutter")
            // An empty script from a failed getScript is still passed on to be evaluated.
            evaluateJS(getScript(message))
        } catch (e: Exception) {
            SentryManager.captureException(
                exception = e,
                tags = mapOf(
                    "function_name" to "WebAppInterface.sendMessageToFlutter",
                    "message" to "Error sending message to Flutter",
                    "bridge_message_event" to message.sdkEvent.name,
                    "bridge_message_data" to message.data.toString()
                )
            )
            Logger.e("RenbetixSDK", "Error sending message to Flutter", e)
        }
    }

    private fun evaluateJS(script: String) {
        try {
            // Both lookups return silently, so messages sent before setSdkInstance, or while no
            // WebView content exists, are lost.
            val sdk = sdkInstanceRef?.get() ?: return
            val webView = sdk.getWebViewContent() ?: return
            // The callback only logs the evaluation result, and errors inside it are reported
            // separately from errors raised while starting the evaluation.
            webView.evaluateJS(script) { result ->
                try {
                    Logger.d("AndroidBridge", result!!)
                } catch (e: Exception) {
                    SentryManager.captureException(
                        exception = e,
                        tags = mapOf(
                            "function_name" to "WebAppInterface.evaluateJS.callback",
                            "message" to "Error in evaluateJS callback",
                            "script" to script
                        )
                    )
                    Logger.e("AndroidBridge", "Error in evaluateJS callback", e)
                }
            }
        } catch (e: Exception) {
            SentryManager.captureException(
                exception = e,
                tags = mapOf(
                    "function_name" to "WebAppInterface.evaluateJS",
                    "message" to "Error evaluating JavaScript",
                    "script" to script
                )
            )
            Logger.e("RenbetixSDK", "Error evaluating JavaScript", e)
        }
    }

    /**
     * Handle Android OTP token fetch request from Flutter
     */
    private fun handleOtpSentEvent() {
        // Does nothing if setSdkInstance never ran, manager construction failed, or cleanup
        // already ran.
        smsConsentManager?.requestSmsConsent()
    }

    /**
     * Send OTP back to Flutter web
     */
    private fun sendOtpToFlutter(otp: String) {
        val message = BridgeMessage(
            sdkEvent = RenbetixSDKEvent.onOtpReceived,
            data = JSONObject().apply {
                put("otp", otp)
            }
        )
        sendMessageToFlutter(message)
        Logger.d("RenbetixSDK", "OTP sent to Flutter web")
    }

    /**
     * Set the SDK instance reference
     */
    fun setSdkInstance(sdk: RenbetixSDK) {
        try {
            // Each call replaces the SDK reference and builds a fresh consent manager tied to that
            // SDK's context.
            sdkInstanceRef = WeakReference(sdk)
            initializeSmsConsentManager(sdk)
        } catch (e: Exception) {
            SentryManager.captureException(
                exception = e,
                tags = mapOf(
                    "function_name" to "WebAppInterface.setSdkInstance",
                    "message" to "Error setting SDK instance"
                )
            )
            Logger.e("RenbetixSDK", "Error setting SDK instance", e)
        }
    }

    /**
     * Receives a message from the JavaScript side of the WebView.
     *
     * @param message The JSON string representing the event.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            Logger.d("RenbetixSDK", "Message received from WebView: $message")
            // Runs on the JavaScript bridge thread; a malformed message throws JSONException,
            // which the first catch below handles.
            val json = JSONObject(message)
            val type = json.optString("type", "")
            // "data" may be a JSON-encoded string or a nested object, since either is re-read as
            // text and parsed into a JSONObject. A missing key yields an empty object, and a value
            // that is not an object, such as "abc", throws JSONException.
            val data =
                if (json.has("data")) JSONObject(json.getString("data")) else JSONObject()
            val event = RenbetixSDKEvent.fromString(type)
            SentryManager.addStepBreadcrumb(
                step = "WebView Message Received",
                status = "parsed",
                category = "bridge",
                data = mapOf(
                    "message" to message,
                    "event" to event,
                    "payload" to data.toString()
                )
            )
            // Dispatch happens later on the main thread, so postMessage returns before the
            // listener sees the event.
            mainHandler.post {
                try {
                    when (event) {
                        // The page's payload is ignored here; the reply is built from the SDK's
                        // own init data.
                        RenbetixSDKEvent.sdkData -> {
                            Logger.d("RenbetixSDK", "Sending sdk data to flutter web")
                            handleSdkDataTransferEvents()
                        }
                        // These events are forwarded unchanged to the host listener together with
                        // the parsed data.
                        RenbetixSDKEvent.sdkInitializationSuccess,
                        RenbetixSDKEvent.sdkInitializationError,
                        RenbetixSDKEvent.exit,
                        RenbetixSDKEvent.onNewsClicked,
                        RenbetixSDKEvent.themeChange,
                        RenbetixSDKEvent.analytics -> {
                            listener?.onMessage(event, data)
                        }
                        // Starts an SMS consent request; the OTP, once read, comes back to the
                        // page through sendOtpToFlutter.
                        RenbetixSDKEvent.onOtpSent -> {
                            handleOtpSentEvent()
                        }
                        else -> {
                            // Events not matched above, including unrecognized types, still reach
                            // the listener.
                            Logger.d("RenbetixSDK", "Unknown RenbetixSDKEvent: $type")
                            listener?.onMessage(event, data)
                        }
                    }
                } catch (e: Exception) {
                    SentryManager.captureException(
                        exception = e,
                        tags = mapOf(
                            "function_name" to "WebAppInterface.postMessage.post",
                            "message" to "Error in postMessage post block",
                            "message_from_flutter" to message,
                            "event" to event,
                            "payload" to data.toString()
                        )
                    )
                    Logger.e("RenbetixSDK", "Error in postMessage post block", e)
                }
            }
        } catch (e: JSONException) {
            Logger.e("RenbetixSDK", "Failed to parse message from WebView: $message", e)
            SentryManager.captureException(
                exception = e,
                tags = mapOf(
                    "function_name" to "WebAppInterface.postMessage",
                    "message" to "Failed to parse message from WebView",
                    "message_from_flutter" to message
                )
            )
            // The raw text goes under "message" and the exception itself under "error", so the
            // listener can see what failed to parse.
            val errorData = JSONObject().apply {
                put("message", message)
                put("error", e)
            }
            // Posted to the main thread, so this error reaches the listener on the same thread as
            // normal events.
            mainHandler.post {
                try {
                    listener?.onMessage(RenbetixSDKEvent.error, errorData)
                } catch (e: Exception) {
                    SentryManager.captureException(
                        exception = e,
                        tags = mapOf(
                            "function_name" to "WebAppInterface.postMessage.errorHandler",
                            "message" to "Error handling JSON parse error",
                            "message_from_flutter" to message
                        )
                    )
                    Logger.e("RenbetixSDK", "Error handling JSON parse error", e)
                }
            }
        } catch (e: Exception) {
            // Other failures while parsing are only logged and reported; the listener is not told.
            SentryManager.captureException(
                exception = e,
                tags = mapOf(
                    "function_name" to "WebAppInterface.postMessage",
                    "message" to "Error in postMessage",
                    "message_from_flutter" to message
                )
            )
            Logger.e("RenbetixSDK", "Error in postMessage", e)
        }
    }

    /**
     * Set the fragment used by the SMS consent manager
     */
    fun setFragment(fragment: Fragment) {
        // Has no effect before setSdkInstance has created the manager or after cleanup, so it must
        // be called between those two.
        smsConsentManager?.setFragment(fragment)
    }

    /**
     * Cleanup resources
     */
    fun cleanup() {
        // The SDK reference is kept, but OTP requests and setFragment do nothing until
        // setSdkInstance builds a new manager.
        smsConsentManager?.cleanup()
        smsConsentManager = null
    }
}
