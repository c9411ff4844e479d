/*
 * Assembles an SDKData from three sources: constants of the SDK and platform, the host app's
 * version from PackageManager, and values from RenbetixSDKConfig and JwtData. A missing host
 * version falls back to "unknown" instead of failing the build. Any other error is reported to
 * SentryManager, logged, and rethrown to the caller.
 */
package `in`.renbetix.portfolio_tracker_sdk.core

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import `in`.renbetix.portfolio_tracker_sdk.BuildConfig
import `in`.renbetix.portfolio_tracker_sdk.core.utils.JwtData
import `in`.renbetix.portfolio_tracker_sdk.core.utils.Logger

/**
 * Builds SDKData.
 */
@RequiresApi(Build.VERSION_CODES.Q)
object SDKDataBuilder {
    private const val SDK_PLATFORM = "android"
    const val TAG = "RenbetixSDKHeaders"

    /**
     * Reads the host app's own package info; it returns null if the lookup throws or if the
     * package has no versionName.
     */
    private fun getAppVersion(context: Context): String? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            SentryManager.captureException(e, mapOf(
                "function_name" to "SDKDataBuilder.getAppVersion",
                "message" to "Could not get host app version name"
            ))
            Logger.e(TAG, "Could not get host app version name", e)
            null
        }
    }

    fun build(
        context: Context,
        config: RenbetixSDKConfig,
        jwtData: JwtData,
    ): SDKData {
        return try {
            // Both null cases become "unknown", so SDKData always gets a non-null hostVersion.
            val hostVersion = getAppVersion(context) ?: "unknown"

            // platformType is always "android" and platformVersion is the OS release string, so
            // these headers do not depend on partner input.
            SDKData(
                sdkVersion = BuildConfig.SDK_VERSION,
                platformType = SDK_PLATFORM,
                platformVersion = Build.VERSION.RELEASE,
                hostVersion = hostVersion,
                baseUrl = jwtData.baseUrl,
                partnerAuthToken = config.partnerAuthToken,
                partnerUserMeta = config.partnerUserMeta,
                partnerId = jwtData.partnerID,
                partnerDeviceId = jwtData.partnerDeviceId,
                partnerUserId = jwtData.partnerUserId,

                theme = config.theme.name,
            )
        } catch (e: Exception) {
            // Unlike SDKData.toJson, this rethrows after reporting, so callers get no SDKData when
            // building fails.
            SentryManager.captureException(e, mapOf(
                "function_name" to "SDKDataBuilder.build",
                "message" to "Error building SDK data"
            ))
            Logger.e(TAG, "Error building SDK data", e)
            throw e
        }
    }
}
