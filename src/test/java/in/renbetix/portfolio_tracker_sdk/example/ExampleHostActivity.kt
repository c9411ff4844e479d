/*
 * Fills the whole screen with an SDK view, configures the SDK for a dark staging setup, attaches a
 * listener and shows it. Every message the SDK sends is kept in received, so code holding the
 * activity can inspect it after onCreate.
 */
package `in`.renbetix.portfolio_tracker_sdk.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import `in`.renbetix.portfolio_tracker_sdk.RenbetixSDK
import `in`.renbetix.portfolio_tracker_sdk.RenbetixSDKView
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKConfig
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKEnvironment
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKEvent
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKMessageListener
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKTheme
import org.json.JSONObject

/**
 * The README's example: a host screen that shows the partner's portfolio page through the SDK.
 * The partner token comes from the host's backend; here it is handed in as an intent extra.
 */
class ExampleHostActivity : FragmentActivity() {
    lateinit var sdk: RenbetixSDK
    val received = mutableListOf<Pair<RenbetixSDKEvent, JSONObject?>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and before the view is built, so the view is
        // created under it.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar)
        super.onCreate(savedInstanceState)
        val sdkView = RenbetixSDKView(this)
        setContentView(sdkView)

        // A missing extra becomes an empty token through orEmpty, never null.
        val config = RenbetixSDKConfig(
            partnerAuthToken = intent.getStringExtra(EXTRA_PARTNER_TOKEN).orEmpty(),
            partnerUserMeta = JSONObject().put("name", "Asha"),
            theme = RenbetixSDKTheme.dark,
            environment = RenbetixSDKEnvironment.STAGING
        )
        // The builder receives the same view passed to setContentView, so the SDK works with the
        // view on screen.
        sdk = RenbetixSDK.Builder(this)
            .setConfig(config)
            .withView(sdkView)
            .withMessageListener(object : RenbetixSDKMessageListener {
                override fun onMessage(event: RenbetixSDKEvent, payload: JSONObject?) {
                    // Events are appended in arrival order with their payload, which may be null,
                    // and the list is never cleared.
                    received += event to payload
                }
            })
            .build()
        sdk.show()
    }

    companion object {
        /**
         * Intent extra key a launcher must use to pass the token.
         */
        const val EXTRA_PARTNER_TOKEN = "partnerToken"
    }
}
