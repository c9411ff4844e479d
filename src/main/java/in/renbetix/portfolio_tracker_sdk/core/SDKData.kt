/*
 * Holds the per-session SDK metadata and turns it into the JSON object that is sent as request
 * headers. toJson groups the platform fields under "platformMeta" and the SDK version under
 * "sdkMeta", and puts the partner fields and theme at the top level. It logs a copy with the token
 * masked before returning the object. Failures are reported to SentryManager and logged instead of
 * being thrown.
 */
package `in`.renbetix.portfolio_tracker_sdk.core

import android.os.Build
import androidx.annotation.RequiresApi
import `in`.renbetix.portfolio_tracker_sdk.core.utils.Logger
import org.json.JSONObject

/**
 * Immutable snapshot of all SDK metadata attached as headers to backend requests.
 */
@RequiresApi(Build.VERSION_CODES.Q)
data class SDKData(
    val sdkVersion: String,
    val platformType: String,
    val platformVersion: String,
    val hostVersion: String,
    val baseUrl: String?,
    val partnerAuthToken: String,
    val partnerUserMeta: Any?,
    val partnerId: String?,
    val partnerDeviceId: String?,
    val partnerUserId: String?,
    val theme: String,
) {
    /**
     * Never throws: whatever is built is returned, and the nested objects keep the platform and
     * SDK details apart from the partner fields.
     */
    fun toJson(): JSONObject {
        val tag = "RenbetixSDKHeaders"
        val root = JSONObject()
        try {
            val platformMeta = JSONObject().apply {
                put("platformType", platformType)
                put("hostVersion", hostVersion)
                put("platformVersion", platformVersion)
            }

            val sdkMeta = JSONObject().apply {
                put("sdkVersion", sdkVersion)
            }

            root.put("platformMeta", platformMeta)
            root.put("sdkMeta", sdkMeta)

            // "baseUrl" is only added when non-null, so the key is absent rather than empty.
            baseUrl?.let { root.put("baseUrl", it) }

            root.put("partnerAuthToken", partnerAuthToken)
            // On org.json, putting a null value removes the key, so each null partner field is
            // left out of the headers instead of being sent as JSON null.
            root.put("partnerUserMeta", partnerUserMeta)
            root.put("partnerId", partnerId)
            root.put("partnerDeviceId", partnerDeviceId)
            root.put("partnerUserId", partnerUserId)
            root.put("theme", theme)

            // The auth token is masked in the logged copy.
            val logged = JSONObject(root, root.keys().asSequence().toList().toTypedArray())
            // The copy constructor copies only the listed top-level keys into a new object, so
            // overwriting the token here leaves root's real token untouched.
            logged.put("partnerAuthToken", "***")
            Logger.d(tag, "Generated Headers: $logged")

        } catch (e: Exception) {
            SentryManager.captureException(e, mapOf(
                "function_name" to "SDKData.toJson",
                "message" to "Failed to build headers"
            ))
            Logger.e(tag, "Failed to build headers", e)
        }

        return root
    }

    /**
     * Prints one field per line, with a null nullable string shown as the text "null".
     */
    override fun toString(): String = buildString {
        appendLine("SDKData:")
        appendLine("  sdkVersion       = $sdkVersion")
        appendLine("  platformType     = $platformType")
        appendLine("  platformVersion  = $platformVersion")
        appendLine("  hostVersion      = $hostVersion")
        appendLine("  baseUrl          = ${baseUrl ?: "null"}")
        appendLine("  partnerAuthToken = $partnerAuthToken")
        appendLine("  partnerUserMeta  = $partnerUserMeta")
        appendLine("  partnerId        = ${partnerId ?: "null"}")
        appendLine("  partnerDeviceId  = ${partnerDeviceId ?: "null"}")
        appendLine("  partnerUserId    = ${partnerUserId ?: "null"}")
        appendLine("  theme            = $theme")
    }

}
