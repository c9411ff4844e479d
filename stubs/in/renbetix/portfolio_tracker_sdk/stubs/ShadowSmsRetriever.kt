/*
 * Stand-in, for tests only: Google Play services on the Robolectric device, which has none.
 * A Robolectric shadow of SmsRetriever.getClient whose client starts the SMS retriever and SMS
 * User Consent at once, as a device with Play services does; robolectric.properties installs it.
 * The real client stays in the build. The retrieved-SMS broadcast and the consent screen's answer
 * are the test's to play.
 */
package `in`.renbetix.portfolio_tracker_sdk.stubs

import android.content.Context
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SmsRetriever::class)
class ShadowSmsRetriever {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(context: Context): SmsRetrieverClient = object : SmsRetrieverClient(context) {
            override fun startSmsRetriever(): Task<Void> = Tasks.forResult(null)

            override fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void> = Tasks.forResult(null)
        }
    }
}
