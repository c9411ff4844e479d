/*
 * Reads a one-time code from an incoming SMS through Google Play services' SMS User Consent flow
 * and passes it to the onOtpExtracted callback. Calls must come in order: setFragment registers an
 * activity result launcher, then requestSmsConsent registers a broadcast receiver and starts the
 * consent API. When the retriever broadcasts a SUCCESS status, the receiver launches the system
 * consent screen through that launcher. The result callback takes the message text, extracts a 4
 * to 6 digit code with two regexes, clears the pending flag and unregisters the receiver. The
 * receiver field and isConsentRequested are the shared state that requests, broadcasts, results
 * and cleanup() read and reset, and failures are logged and reported to Sentry instead of being
 * thrown.
 */
package `in`.renbetix.portfolio_tracker_sdk.core.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import `in`.renbetix.portfolio_tracker_sdk.core.SentryManager
import `in`.renbetix.portfolio_tracker_sdk.core.utils.Logger
import io.sentry.SentryLevel
import java.lang.ref.WeakReference
import java.util.regex.Pattern

/**
 * Because of this annotation, lint requires call sites to check for API level 29 or later.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class SmsConsentManager(
    private val context: Context,
    private val onOtpExtracted: (String) -> Unit
) {
    private val TAG = "SmsConsentManager"
    /**
     * Held weakly so that this manager does not keep the fragment alive after the fragment is
     * destroyed.
     */
    private var fragmentRef: WeakReference<Fragment>? = null
    /**
     * A non-null value marks the receiver as registered: registerSmsReceiver returns early while
     * it is set, and unregisterSmsReceiver nulls it only after a successful unregister.
     */
    private var smsVerificationReceiver: SmsVerificationReceiver? = null
    /**
     * Set only after startSmsUserConsent succeeds. It is cleared by the consent result callback, a
     * retriever timeout or cleanup(), and while true, requestSmsConsent() does nothing.
     */
    private var isConsentRequested = false
    /**
     * Stays null until setFragment succeeds; while null, a SUCCESS broadcast cannot open the
     * consent screen and only records a launcher_null breadcrumb.
     */
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Android's registerForActivityResult throws IllegalStateException once the fragment is past
     * its created state, so setFragment must be called early, for example from onCreate. In that
     * case the outer catch reports the error and the previous launcher value remains.
     */
    private fun setupActivityResultLauncher(fragment: Fragment) {
        try {
            activityResultLauncher = fragment.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                try {
                    Logger.d(TAG, "Activity result received: ${result.resultCode}")
                    SentryManager.addBreadcrumb("Activity result received", "sms_consent", data = mapOf("resultCode" to result.resultCode))
                    // RESULT_OK with data means the user allowed this one message to be read; any
                    // other outcome falls through to the denied branch.
                    if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                        val data = result.data
                        try {
                            // EXTRA_SMS_MESSAGE holds the full message text, not only the code, so
                            // the code still has to be parsed out of it.
                            val smsMessage = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                            Logger.d(TAG, "SMS consent granted, message received")
                            SentryManager.addStepBreadcrumb("Consent Result", "success", "sms_consent")
                            smsMessage?.let { 
                                extractAndSendOtp(it) 
                            } ?: run {
                                Logger.w(TAG, "SMS message is null in consent result")
                                SentryManager.addStepBreadcrumb("Consent Result", "null_message", "sms_consent")
                            }
                        } catch (e: Exception) {
                            Logger.e(TAG, "Error handling consent activity result", e)
                            SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.setupActivityResultLauncher", "message" to "Error handling consent activity result", "result_code" to result.resultCode))
                        }
                    } else {
                        Logger.d(TAG, "SMS consent denied or cancelled. ResultCode: ${result.resultCode}")
                        SentryManager.addStepBreadcrumb("Consent Result", "cancelled_or_denied", "sms_consent", data = mapOf("result_code" to result.resultCode))
                    }
                    
                    // Reset the flag and unregister receiver
                    isConsentRequested = false
                    // This line is reached after both the granted and the denied paths, so the
                    // next requestSmsConsent starts a fresh round with a new receiver.
                    unregisterSmsReceiver()
                } catch (e: Exception) {
                    Logger.e(TAG, "Error in activity result callback", e)
                    SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.setupActivityResultLauncher", "message" to "Error in activity result callback"))
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error setting up activity result launcher", e)
            SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.setupActivityResultLauncher", "message" to "Error setting up activity result launcher"))
        }
    }

    /**
     * Runs from the consent result callback. It calls onOtpExtracted at most once per message,
     * with no call when neither pattern matches.
     */
    private fun extractAndSendOtp(smsMessage: String) {
        try {
            // A code right after an OTP word wins, so "Pay Rs 1500, OTP 482913" yields "482913";
            // otherwise the first match is taken.
            val keywordMatcher = OTP_AFTER_KEYWORD_PATTERN.matcher(smsMessage)
            val otp = if (keywordMatcher.find()) keywordMatcher.group(1)
                else OTP_PATTERN.matcher(smsMessage).let { if (it.find()) it.group() else null }
            if (otp != null) {
                Logger.d(TAG, "OTP extracted")
                SentryManager.addStepBreadcrumb("OTP Extraction", "success", "sms_consent")
                onOtpExtracted(otp)
            } else {
                Logger.w(TAG, "No OTP found in SMS message: $smsMessage")
                SentryManager.addStepBreadcrumb("OTP Extraction", "not_found", "sms_consent")
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error extracting OTP", e)
            SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.extractAndSendOtp", "message" to "Error extracting OTP"))
        }
    }

    /**
     * An inner class, so that onReceive can reach the outer instance's launcher, flag and
     * unregister logic.
     */
    inner class SmsVerificationReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // Broadcasts with any other action are ignored before the extras are read.
                if (SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) return

                val extras = intent.extras
                // The safe cast gives null when the status is absent or of another type. The null
                // then falls to the else branch, which reports -1.
                val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS) as? Status

                when (smsRetrieverStatus?.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        Logger.d(TAG, "SMS retrieved successfully, requesting user consent")
                        SentryManager.addStepBreadcrumb("SMS Retrieved", "success", "sms_consent")
                        // This intent opens the system screen that shows the message and asks the
                        // user to allow it. Its result arrives in the callback set up in
                        // setupActivityResultLauncher.
                        val consentIntent = extras?.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                        consentIntent?.let {
                            activityResultLauncher?.let { launcher ->
                                try {
                                    Logger.d(TAG, "Starting consent activity with intent: $it")
                                    SentryManager.addStepBreadcrumb("Launch Consent Activity", "started", "sms_consent")
                                    // The flag stays true and the receiver stays registered until
                                    // the result callback runs, so repeated requestSmsConsent
                                    // calls in between are ignored.
                                    launcher.launch(it)
                                    SentryManager.addStepBreadcrumb("Launch Consent Activity", "success", "sms_consent")
                                    Logger.d(TAG, "Consent activity started successfully")
                                } catch (e: Exception) {
                                    Logger.e(TAG, "Failed to start consent activity", e)
                                    SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.SmsVerificationReceiver.onReceive", "message" to "Failed to start consent activity"))
                                }
                            } ?: run {
                                Logger.e(TAG, "Activity result launcher is null, cannot start consent activity")
                                SentryManager.addStepBreadcrumb("Launch Consent Activity", "launcher_null", "sms_consent")
                            }
                        } ?: run {
                            Logger.e(TAG, "Consent intent is null")
                            SentryManager.addStepBreadcrumb("Consent Intent", "null", "sms_consent")
                        }
                    }
                    // No SMS came in the retriever's window: reset, so a resend can request again.
                    CommonStatusCodes.TIMEOUT -> {
                        Logger.d(TAG, "SMS retrieval timeout")
                        SentryManager.addStepBreadcrumb("SMS Retrieved", "timeout", "sms_consent")
                        isConsentRequested = false
                        unregisterSmsReceiver()
                    }
                    else -> {
                        // Unlike TIMEOUT, this branch leaves isConsentRequested and the receiver
                        // as they are.
                        Logger.e(TAG, "SMS retrieval failed with status: ${smsRetrieverStatus?.statusCode}")
                        SentryManager.addBreadcrumb("SMS retrieval failed", "sms_consent", level= SentryLevel.ERROR, data = mapOf("statusCode" to (smsRetrieverStatus?.statusCode ?: -1)))
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Error in SMS Verification Receiver onReceive", e)
                SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.SmsVerificationReceiver.onReceive", "message" to "Error in SMS Verification Receiver onReceive"))
            }
        }
    }

    private fun registerSmsReceiver() {
        try {
            // This guard makes registration idempotent, so a repeated request does not register a
            // second receiver.
            if (smsVerificationReceiver != null) return
            try {
                smsVerificationReceiver = SmsVerificationReceiver()
                val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
                // SEND_PERMISSION limits senders to holders of the Play services permission. The
                // receiver is exported because the broadcast comes from another process, and the
                // null handler runs onReceive on the main thread.
                context.registerReceiver(
                    smsVerificationReceiver,
                    intentFilter,
                    SmsRetriever.SEND_PERMISSION,
                    null,
                    Context.RECEIVER_EXPORTED
                )
                SentryManager.addStepBreadcrumb("Register SMS Receiver", "success", "sms_consent")
                Logger.d(TAG, "SMS verification receiver registered")
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to register SMS verification receiver", e)
                SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.registerSmsReceiver", "message" to "Failed to register SMS verification receiver"))
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error in registerSmsReceiver", e)
            SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.registerSmsReceiver", "message" to "Error in registerSmsReceiver"))
        }
    }

    private fun unregisterSmsReceiver() {
        try {
            val receiver = smsVerificationReceiver ?: return
            try {
                context.unregisterReceiver(receiver)
                smsVerificationReceiver = null
                SentryManager.addStepBreadcrumb("Unregister SMS Receiver", "success", "sms_consent")
                Logger.d(TAG, "SMS verification receiver unregistered")
            } catch (e: IllegalArgumentException) {
                Logger.w(TAG, "SMS receiver was not registered", e)
                SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.unregisterSmsReceiver", "message" to "SMS receiver was not registered"))
            } catch (e: Exception) {
                Logger.e(TAG, "Error while unregistering SMS receiver", e)
                SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.unregisterSmsReceiver", "message" to "Error while unregistering SMS receiver"))
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error in unregisterSmsReceiver", e)
            SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.unregisterSmsReceiver", "message" to "Error in unregisterSmsReceiver"))
        }
    }

    /**
     * Call this before requestSmsConsent. Calling it again registers a new launcher on the given
     * fragment and replaces the stored one.
     */
    fun setFragment(fragment: Fragment) {
        try {
            Logger.d(TAG, "Setting fragment reference: ${fragment.javaClass.simpleName}")
            SentryManager.addStepBreadcrumb("Set Fragment", "started", "sms_consent", data = mapOf("fragment" to fragment.javaClass.simpleName))
            this.fragmentRef = WeakReference(fragment)
            setupActivityResultLauncher(fragment)
            SentryManager.addStepBreadcrumb("Set Fragment", "success", "sms_consent")
            Logger.d(TAG, "Fragment reference set successfully for SMS consent")
        } catch (e: Exception) {
            SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.setFragment", "message" to "Error setting fragment reference"))
            Logger.e(TAG, "Error setting fragment reference", e)
        }
    }

    /**
     * The duplicate guard only takes effect after the consent API reports success asynchronously.
     * Two calls made before that point both reach startSmsUserConsent, but the receiver guard
     * still keeps the registration single.
     */
    fun requestSmsConsent() {
        try {
            if (isConsentRequested) {
                Logger.d(TAG, "SMS consent already requested, ignoring duplicate request")
                SentryManager.addStepBreadcrumb("Request Consent", "ignored_duplicate", "sms_consent")
                return
            }
            
            Logger.d(TAG, "Requesting SMS consent for OTP retrieval")
            SentryManager.addStepBreadcrumb("Request SMS Consent", "started", "sms_consent")

            try {
                registerSmsReceiver()
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to register SMS receiver", e)
                SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.requestSmsConsent", "message" to "Failed to register SMS receiver"))
            }

            try {
                // Passing null as the sender number applies no sender filter, so a matching
                // message from any number can trigger the consent screen.
                SmsRetriever.getClient(context).startSmsUserConsent(null)
                    .addOnSuccessListener {
                        Logger.d(TAG, "SMS User Consent API started successfully")
                        SentryManager.addStepBreadcrumb("Start Consent API", "success", "sms_consent")
                        isConsentRequested = true
                    }
                    .addOnFailureListener { e ->
                        Logger.e(TAG, "Failed to start SMS User Consent API", e)
                        SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.requestSmsConsent", "message" to "Failed to start SMS User Consent API"))
                        // The receiver is unregistered and the flag stays false, so a later call
                        // starts over and registers again.
                        unregisterSmsReceiver()
                    }
            } catch (e: Exception) {
                Logger.e(TAG, "Unexpected error starting SMS User Consent API", e)
                SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.requestSmsConsent", "message" to "Unexpected error starting SMS User Consent API"))
                unregisterSmsReceiver()
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error in requestSmsConsent", e)
            SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.requestSmsConsent", "message" to "Error in requestSmsConsent"))
        }
    }

    /**
     * Returns the manager to its state before any request, so requestSmsConsent can run again. The
     * launcher is not cleared, so a later request still uses the one from the last setFragment.
     */
    fun cleanup() {
        try {
            unregisterSmsReceiver()
            isConsentRequested = false
            fragmentRef?.clear()
            SentryManager.addStepBreadcrumb("SmsConsentManager Cleanup", "success", "sms_consent")
            Logger.d(TAG, "SmsConsentManager cleaned up")
        } catch (e: Exception) {
            Logger.e(TAG, "Error in cleanup", e)
            SentryManager.captureException(e, mapOf("function_name" to "SmsConsentManager.cleanup", "message" to "Error in cleanup"))
        }
    }

    companion object {
        /**
         * Word boundaries keep the match to whole runs. "1234" and "482913" match, but neither
         * "123" nor any part of "1234567" does, because a 4 to 6 digit slice of that number would
         * touch more digits on one side.
         */
        private val OTP_PATTERN = Pattern.compile("\\b\\d{4,6}\\b")

        /** A 4 to 6 digit run right after "OTP", "code", "passcode", "password" or "PIN", as in "OTP is: 482913". */
        private val OTP_AFTER_KEYWORD_PATTERN =
            Pattern.compile("(?i)\\b(?:otp|code|passcode|password|pin)\\b\\W*(?:is\\W*)?(\\d{4,6})\\b")
    }
}
