/*
 * Holds the caller's partner token, user metadata, theme and environment together.
 */
package `in`.renbetix.portfolio_tracker_sdk.ui.webview

import org.json.JSONObject

data class RenbetixSDKConfig(
    val partnerAuthToken: String,
    val partnerUserMeta: JSONObject,
    val theme: RenbetixSDKTheme,
    val environment: RenbetixSDKEnvironment
)
