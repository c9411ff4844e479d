package `in`.renbetix.portfolio_tracker_sdk.core

import android.os.Build

import androidx.annotation.RequiresApi

import io.sentry.Hub
import io.sentry.SentryEvent

@RequiresApi(Build.VERSION_CODES.Q)
object SDKCrashHandler : Thread.UncaughtExceptionHandler {
    private var sdkHub: Hub? = null
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    fun install(sdkHub: Hub) {
        this.sdkHub = sdkHub
        // Chain the handler so we capture the crash but don't swallow the app's own crashes
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            // Checked so a repeated install never records this object as its own previous handler,
            // which would recurse.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    fun uninstall() {
        // Only restores when ours is still the default, so a handler installed later is not
        // overwritten.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
        sdkHub?.close()
        sdkHub = null
        previousHandler = null
    }

    /**
     * With no hub installed nothing is reported, but the crash still reaches the previous handler.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Create a Sentry event manually so we can tag it as an SDK error
        val event = SentryEvent(throwable)
        event.setTag("is_sdk_error", "true")
        
        // Explicitly send via our private hub
        sdkHub?.captureEvent(event)

        // Flush pending events before the process terminates.
        sdkHub?.flush(5000)
        
        // Pass the crash back to the previous handler (or host app's handler)
        // This ensures the system still performs its standard crash duties.
        previousHandler?.uncaughtException(thread, throwable)
    }
}
