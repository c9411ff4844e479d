/*
 * Shared test setup: builds partner tokens from a claims map and starts the example host activity
 * with one. It also reaches into the fragment's view for the container, its WebView and the bridge
 * object the SDK registered on it. Each helper that reads the activity expects launch to have run
 * first.
 */
package `in`.renbetix.portfolio_tracker_sdk

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import `in`.renbetix.portfolio_tracker_sdk.example.ExampleHostActivity
import `in`.renbetix.portfolio_tracker_sdk.webview.bridge.WebAppInterface
import `in`.renbetix.portfolio_tracker_sdk.webview.container.WebViewContainer
import java.util.Base64
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helpers: partner tokens, and the example host started with one. */
object Host {
    const val PAGE = "https://portfolio.partner.test/app"

    /**
     * partnerUserId is the one claim parsing can do without; dropping any other makes the token
     * unusable.
     */
    val claims = mapOf(
        "webviewUrl" to PAGE,
        "baseUrl" to "https://api.partner.test",
        "partnerID" to "partner-7",
        "partnerDeviceId" to "device-42",
        "partnerUserId" to "user-9",
    )

    /**
     * Three dot-joined parts, the first two URL-safe Base64 without padding: a header, the claims
     * as JSON, and a fixed last part.
     */
    fun token(claims: Map<String, String> = Host.claims): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(json: JSONObject) = encoder.encodeToString(json.toString().toByteArray())
        return part(JSONObject().put("alg", "none")) + "." + part(JSONObject(claims)) + ".sig"
    }

    fun launch(token: String = token()): ActivityController<ExampleHostActivity> {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), ExampleHostActivity::class.java)
            .putExtra(ExampleHostActivity.EXTRA_PARTNER_TOKEN, token)
        // setup runs the activity through create, start and resume, and idle then runs what that
        // queued on the main looper, so the first load has been requested by the time this
        // returns.
        return Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun container(activity: ExampleHostActivity) = activity.supportFragmentManager
        .findFragmentByTag(RenbetixSDK.Builder.FRAGMENT_TAG)!!.requireView() as WebViewContainer

    fun webView(activity: ExampleHostActivity): WebView = container(activity).webView

    fun bridge(activity: ExampleHostActivity) =
        shadowOf(webView(activity)).getJavascriptInterface(RenbetixSDK.JS_BRIDGE_NAME) as WebAppInterface

    /** The argument of the last window.sendNativeMessageToFlutter(...) that the SDK evaluated. */
    fun lastMessageToPage(activity: ExampleHostActivity): JSONObject {
        val script = shadowOf(webView(activity)).lastEvaluatedJavascript
        // substringBeforeLast keeps any parentheses inside the JSON argument and drops only the
        // call's closing one.
        return JSONObject(script.substringAfter("window.sendNativeMessageToFlutter(").substringBeforeLast(")"))
    }
}
