package `in`.renbetix.portfolio_tracker_sdk.webview.bridge

import android.os.Build
import androidx.annotation.RequiresApi
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKEvent
import org.json.JSONObject

/**
 * BridgeMessage pairs an SDK event with its optional JSON data.
 */
@RequiresApi(Build.VERSION_CODES.Q)
data class BridgeMessage(internal val sdkEvent: RenbetixSDKEvent, internal val data: JSONObject?)
