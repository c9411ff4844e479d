/*
 * Bundles two URLs and three partner identifiers into one data class that compares by value.
 */
package `in`.renbetix.portfolio_tracker_sdk.core.utils

import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Marked for API 29 and up; partnerDeviceId is the only field that cannot be null.
 */
@RequiresApi(Build.VERSION_CODES.Q)
data class JwtData(val webviewUrl: String?, val baseUrl: String?, val partnerID: String?, val partnerDeviceId: String, val partnerUserId: String?)
