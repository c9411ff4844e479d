/*
 * Follows the SMS consent path end to end. The page reports that an OTP was sent, the SDK listens
 * for the SMS Retriever broadcast and starts the consent screen it carries. On a result with the
 * message text, the SDK sends the code to the page as onOtpReceived. The tests feed each step by
 * hand through the bridge, a broadcast and Robolectric's activity results, and check what
 * JavaScript the WebView evaluated.
 */
package `in`.renbetix.portfolio_tracker_sdk

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import `in`.renbetix.portfolio_tracker_sdk.example.ExampleHostActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtpTest {
    private val consentScreen = Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT")

    /** Plays the device: the page says an OTP was sent, an SMS arrives, the consent screen opens. */
    private fun otpSentAndSmsArrived(activity: ExampleHostActivity): Intent {
        Host.bridge(activity).postMessage("""{"type":"onOtpSent"}""")
        Host.idle()
        // Sent with the retriever's send permission, a success status and the consent intent that
        // the SDK should then start for a result.
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consentScreen),
            SmsRetriever.SEND_PERMISSION)
        Host.idle()
        // The intent the activity was last asked to start for a result, which the tests compare
        // with the consent intent.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun consentedSmsCodeGoesToThePage() {
        val activity = Host.launch().get()
        val started = otpSentAndSmsArrived(activity)
        assertEquals(consentScreen.action, started.action)

        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
            Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 482913"))
        Host.idle()
        val message = Host.lastMessageToPage(activity)
        assertEquals("onOtpReceived", message.getString("type"))
        assertEquals("482913", JSONObject(message.getString("data")).getString("otp"))
    }

    @Test
    fun refusedConsentSendsNothingAndALaterOtpStartsConsentAgain() {
        val activity = Host.launch().get()
        shadowOf(activity).receiveResult(otpSentAndSmsArrived(activity), Activity.RESULT_CANCELED, null)
        Host.idle()
        // Null means no script at all was evaluated in the WebView since launch, so a refused
        // consent sends nothing to the page.
        assertNull(shadowOf(Host.webView(activity)).lastEvaluatedJavascript)

        // A second OTP still reaches the consent screen, so the refused attempt does not leave the
        // flow stuck.
        assertEquals(consentScreen.action, otpSentAndSmsArrived(activity).action)
    }

    @Test
    fun onlyAFourToSixDigitRunIsTakenAsTheCode() {
        val activity = Host.launch().get()
        shadowOf(activity).receiveResult(otpSentAndSmsArrived(activity), Activity.RESULT_OK,
            Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Order 1234567 is on its way"))
        Host.idle()
        // A seven-digit run is not cut down to a code, so this message yields nothing for the
        // page.
        assertNull(shadowOf(Host.webView(activity)).lastEvaluatedJavascript)

        shadowOf(activity).receiveResult(otpSentAndSmsArrived(activity), Activity.RESULT_OK,
            Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Ref 1234567: OTP 4821, valid 10 min"))
        Host.idle()
        // The seven-digit reference is skipped and the four-digit run after it is taken.
        assertEquals("4821", JSONObject(Host.lastMessageToPage(activity).getString("data")).getString("otp"))

        shadowOf(activity).receiveResult(otpSentAndSmsArrived(activity), Activity.RESULT_OK,
            Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Pay Rs 1500, OTP 482913"))
        Host.idle()
        // The four-digit amount comes first, yet the six-digit 482913 is taken, so the code is not
        // simply the first run of four to six digits.
        assertEquals("482913", JSONObject(Host.lastMessageToPage(activity).getString("data")).getString("otp"))
    }

    @Test
    fun aRetrieverTimeoutLetsAResentOtpStartConsentAgain() {
        val activity = Host.launch().get()
        Host.bridge(activity).postMessage("""{"type":"onOtpSent"}""")
        Host.idle()
        val app = RuntimeEnvironment.getApplication()
        val timeout = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.TIMEOUT))
        app.sendBroadcast(timeout, SmsRetriever.SEND_PERMISSION)
        Host.idle()
        // After a timeout status no receiver for the retriever action is left registered.
        assertTrue(shadowOf(app).getReceiversForIntent(timeout).isEmpty())

        // A resent OTP then goes through the whole flow again and reaches consent.
        assertEquals(consentScreen.action, otpSentAndSmsArrived(activity).action)
    }
}
