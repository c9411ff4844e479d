package `in`.renbetix.portfolio_tracker_sdk.ui.webview

import org.json.JSONObject

/**
 * Listener interface for receiving messages from the Renbetix SDK.
 */
interface RenbetixSDKMessageListener {
    /**
     * Called when a message is received from the SDK.
     *
     * @param event The [RenbetixSDKEvent] that was received.
     * @param payload The data payload associated with the event, if any. Can be null.
     */
    fun onMessage(event: RenbetixSDKEvent, payload: JSONObject?)
}
