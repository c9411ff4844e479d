/*
 * A FrameLayout container for the SDK that always has a view ID once constructed.
 */
package `in`.renbetix.portfolio_tracker_sdk

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.Q)
class RenbetixSDKView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        // Only a missing ID is replaced, so one set in layout XML is kept.
        if (id == NO_ID) {
            id = generateViewId()
        }
    }
}
