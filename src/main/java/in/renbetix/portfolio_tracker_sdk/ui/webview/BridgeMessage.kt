/*
 * Pairs a bridge event type with an optional JSON payload.
 */
package `in`.renbetix.portfolio_tracker_sdk.ui.webview

import org.json.JSONObject

internal data class BridgeMessage(
    internal val sdkEvent: RenbetixSDKEvent,
    internal val data: JSONObject?,
)
