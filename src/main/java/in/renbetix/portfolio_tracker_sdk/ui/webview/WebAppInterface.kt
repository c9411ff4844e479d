/*
 * Turns JSON messages that web page JavaScript posts through postMessage into listener calls on
 * the main thread, using the "type" field as the event and the "data" object as the payload. An
 * sdkData request is not forwarded but answered by running a script in the SDK's web view. That
 * reply needs setSdkInstance to have been called first, or it is dropped without notice. Malformed
 * JSON is reported to the listener as an error event.
 */
package `in`.renbetix.portfolio_tracker_sdk.ui.webview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class WebAppInterface(private val context: Context,
                      private val listener: RenbetixSDKMessageListener?) {
    /**
     * postMessage runs on the WebView's JavaScript bridge thread, not the UI thread, so every
     * listener call is posted through this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Weak, so this bridge does not keep the SDK alive; stays null until setSdkInstance is called.
     */
    private var sdkInstanceRef: WeakReference<RenbetixSDK>? = null

    fun setSdkInstance(sdk: RenbetixSDK) {
        this.sdkInstanceRef = WeakReference<RenbetixSDK>(sdk)
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        Log.d("RenbetixSDK", "Message received from WebView: " + message)
        try {
            val json = JSONObject(message)
            val eventString = json.optString("type", null)
            // A missing or non-object "data" becomes an empty object, so the listener never
            // receives a null payload.
            val payload = json.optJSONObject("data") ?: JSONObject()
            val event = RenbetixSDKEvent.fromString(eventString)

            // Dispatch to the main thread
            mainHandler.post {
                when (event) {
                    RenbetixSDKEvent.sdkInitializationSuccess, RenbetixSDKEvent.sdkInitializationError, RenbetixSDKEvent.exit, RenbetixSDKEvent.onNewsClicked, RenbetixSDKEvent.analytics -> {
                        listener?.onMessage(event, payload)
                    }
                    RenbetixSDKEvent.sdkData -> {
                        // Send sdk data to flutter web after requested by flutter web SDK
                        Log.d("RenbetixSDK", "Sending sdk data to flutter web")
                        handleSdkDataTransferEvents()
                    }
                    else -> {
                        Log.d("RenbetixSDK", "Unknown RenbetixSDKEvent: " + eventString)
                        listener?.onMessage(event, payload) // Still send to listener
                    }
                }
            }
        } catch (e: JSONException) {
            Log.e("RenbetixSDK", "Failed to parse message from WebView: " + message, e)
            val data = JSONObject()
            data.put("message", message)
            data.put("error", e)
            mainHandler.post { listener?.onMessage(RenbetixSDKEvent.error, data) }
        }

    }

    private fun handleSdkDataTransferEvents() {
        // Returns silently if the SDK was never set or was collected, or if it has no init data.
        val sdk = sdkInstanceRef?.get() ?: return
        val data = sdk.getSdkInitData() ?: return
        sendMessageToFlutter(BridgeMessage(sdkEvent = RenbetixSDKEvent.sdkData, data = data))
    }

    // The data is embedded as a quoted JS string literal so its content cannot break out of the script
    private fun getScript(message: BridgeMessage) : String {
        // The data is sent as a string, not an object, so the page must parse it again; for
        // example, {"a":1} arrives as "{\"a\":1}".
        return """
                window.sendNativeMessageToFlutter(
                    {
                        "type": "${message.sdkEvent.name}",
                        "data": ${JSONObject.quote(message.data.toString())}
                    }
                )
            """
    }

    private fun sendMessageToFlutter(message: BridgeMessage) {
        print(getScript(message))
        evaluateJS(getScript(message))
    }

    private fun evaluateJS(script : String) {
        val sdk = sdkInstanceRef?.get() ?: return
        // Does nothing when the SDK has no web view; the script's result is only logged.
        sdk.webView?.evaluateJS(script) { result ->
            Log.d("AndroidBridge", result)
        }
    }
}
