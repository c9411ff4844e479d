package `in`.renbetix.portfolio_tracker_sdk.core

import android.os.Build

import androidx.annotation.RequiresApi

import org.json.JSONObject

/**
 * Public interface definition for a callback to be invoked when an event is received.
 */
@RequiresApi(Build.VERSION_CODES.Q)
interface RenbetixSDKMessageListener {
    /**
     * @param event The event that was received
     * @param payload The payload that was received
     */
    fun onMessage(event: RenbetixSDKEvent, payload: JSONObject?)
}
