package `in`.renbetix.portfolio_tracker_sdk

import android.webkit.WebStorage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/** Test helper: a WebStorage that records what is deleted, where Robolectric's own forgets it. */
@Implements(WebStorage::class)
class RecordingWebStorage {
    companion object {
        val deletions = mutableListOf<String>()

        @JvmStatic
        @Implementation
        fun getInstance(): WebStorage = Shadow.newInstanceOf(WebStorage::class.java)
    }

    @Implementation
    fun deleteOrigin(origin: String) {
        deletions += origin
    }

    @Implementation
    fun deleteAllData() {
        deletions += "all"
    }
}
