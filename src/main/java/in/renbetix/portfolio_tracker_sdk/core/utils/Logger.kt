package `in`.renbetix.portfolio_tracker_sdk.core.utils

import android.util.Log

/**
 * The SDK's logging through android.util.Log. Debug and info lines are written only in debug
 * mode; warnings and errors always are.
 */
object Logger {
    private var isDebug = false

    fun initialize(isDebug: Boolean) {
        this.isDebug = isDebug
    }

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        if (isDebug) Log.d(tag, message, throwable)
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) {
        if (isDebug) Log.i(tag, message, throwable)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
