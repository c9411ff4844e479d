/*
 * Drives the SDK's JavaScript bridge the way the page would, by calling postMessage on the
 * registered interface. It then checks what reaches the host's listener and what is sent back into
 * the page. Each test starts the example host with Host.launch, posts messages, then drains the
 * main looper with Host.idle, because the bridge's work only shows up after that.
 */
package `in`.renbetix.portfolio_tracker_sdk

import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKEvent
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKMessageListener
import `in`.renbetix.portfolio_tracker_sdk.core.SDKData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    @Test
    fun pageEventsReachTheHostOnTheMainThread() {
        val activity = Host.launch().get()
        val bridge = Host.bridge(activity)
        // The page calls the bridge off the main thread, so the messages are posted from a plain
        // thread here; join makes sure all three calls have returned before the check below.
        val pageThread = Thread {
            bridge.postMessage("""{"type":"exit","data":"{\"reason\":\"done\"}"}""")
            bridge.postMessage("""{"type":"portfolioRefreshed"}""")
            bridge.postMessage("not json")
        }
        pageThread.start()
        pageThread.join()
        // Nothing is delivered yet: the events are queued, and they reach the listener only when
        // the main looper is drained.
        assertTrue(activity.received.isEmpty())

        Host.idle()
        // Order is kept: the second message's type maps to unsupported, and the text that is not
        // JSON becomes error.
        assertEquals(
            listOf(RenbetixSDKEvent.exit, RenbetixSDKEvent.unsupported, RenbetixSDKEvent.error),
            activity.received.map { it.first })
        // The exit data arrives as a JSON string and is parsed into the payload; the unsupported
        // event carries an empty object, and the error payload keeps the raw text under message.
        assertEquals("done", activity.received[0].second!!.getString("reason"))
        assertEquals(0, activity.received[1].second!!.length())
        assertEquals("not json", activity.received[2].second!!.getString("message"))
    }

    @Test
    fun sdkDataRequestIsAnsweredWithTheSdkData() {
        val activity = Host.launch().get()
        Host.bridge(activity).postMessage("""{"type":"sdkData"}""")
        Host.idle()

        val message = Host.lastMessageToPage(activity)
        assertEquals("sdkData", message.getString("type"))
        val data = JSONObject(message.getString("data"))
        // The token's partnerID claim comes back under partnerId, next to the device id, base URL
        // and the host's dark theme.
        assertEquals("partner-7", data.getString("partnerId"))
        assertEquals("device-42", data.getString("partnerDeviceId"))
        assertEquals("https://api.partner.test", data.getString("baseUrl"))
        assertEquals("dark", data.getString("theme"))
        assertEquals("android", data.getJSONObject("platformMeta").getString("platformType"))
        assertEquals("0.2.5", data.getJSONObject("sdkMeta").getString("sdkVersion"))
        // The request is answered only to the page; the host's listener hears nothing.
        assertTrue(activity.received.isEmpty())
    }

    @Test
    fun sdkDataRequestWithoutParsedTokenTellsTheHost() {
        val activity = Host.launch("not-a-token").get()
        Host.bridge(activity).postMessage("""{"type":"sdkData"}""")
        Host.idle()

        // With a token that cannot be parsed there is no data to send, so the host gets a single
        // error event with this code instead.
        assertEquals(RenbetixSDKEvent.error, activity.received.single().first)
        assertEquals("SDK_INIT_DATA_NULL", activity.received.single().second!!.getString("code"))
    }

    @Test
    fun aListenerSetWhileShowingHearsThePage() {
        val activity = Host.launch().get()
        val second = mutableListOf<RenbetixSDKEvent>()
        activity.sdk.setOnMessageListener(object : RenbetixSDKMessageListener {
            override fun onMessage(event: RenbetixSDKEvent, payload: JSONObject?) {
                second += event
            }
        })
        Host.bridge(activity).postMessage("""{"type":"analytics","data":"{\"screen\":\"holdings\"}"}""")
        Host.idle()

        // Only the newly set listener hears the page; the one the host set at launch gets nothing.
        assertEquals(listOf(RenbetixSDKEvent.analytics), second)
        assertTrue(activity.received.isEmpty())
    }

    @Test
    fun sdkDataLeavesOutMissingPartnerFieldsAndKeepsTheToken() {
        val json = SDKData("0.2.5", "android", "15", "1.0", null, "token", JSONObject(), "partner-7", "device-42", null, "light")
            .toJson()
        // toJson leaves these keys out entirely, so has is false rather than the keys holding JSON
        // null, while the auth token is still written.
        assertFalse(json.has("baseUrl"))
        assertFalse(json.has("partnerUserId"))
        assertEquals("token", json.getString("partnerAuthToken"))
    }
}
