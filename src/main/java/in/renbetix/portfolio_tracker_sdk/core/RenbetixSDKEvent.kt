/*
 * Names the events passed to a message listener; fromString turns a raw name into one of them.
 */
package `in`.renbetix.portfolio_tracker_sdk.core

import android.os.Build

import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.Q)
enum class RenbetixSDKEvent {
    sdkInitializationSuccess,
    sdkInitializationError,
    userAuth,
    analytics,
    onOtpSent,
    onOtpReceived,
    exit,
    onNewsClicked,
    sdkData,
    themeChange,
    dataShare,
    custom,
    error,
    unsupported;

    companion object {
        fun fromString(eventString: String?): RenbetixSDKEvent {
            return try {
                // The match is exact and case-sensitive: "exit" maps, but "EXIT" or null throws,
                // is reported, and yields unsupported.
                valueOf(eventString!!)
            } catch (e: Exception) {
                SentryManager.captureException(e, mapOf("event" to eventString))
                unsupported
            }
        }
    }
}
