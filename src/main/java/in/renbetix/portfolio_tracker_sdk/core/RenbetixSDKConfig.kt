/*
 * Holds the partner token, user metadata JSON, theme and environment; debug defaults to off.
 */
package `in`.renbetix.portfolio_tracker_sdk.core

import org.json.JSONObject

data class RenbetixSDKConfig(
    val partnerAuthToken: String,
    val partnerUserMeta: JSONObject,
    val theme : RenbetixSDKTheme,
    val environment : RenbetixSDKEnvironment,
    val isDebug : Boolean = false
)
