package `in`.renbetix.portfolio_tracker_sdk.core

import android.content.Context
import androidx.core.content.ContextCompat
import `in`.renbetix.portfolio_tracker_sdk.R

/**
 * Maps a RenbetixSDKTheme to loader colors, either as resource IDs or as resolved color ints.
 */
object ThemeColorUtils {
    /**
     * Get loader background color resource ID based on theme
     */
    fun getLoaderBackgroundColor(context: Context, theme: RenbetixSDKTheme): Int {
        // Used as an expression, so adding a theme value fails to compile until it is mapped here.
        return when (theme) {
            RenbetixSDKTheme.light -> R.color.sdk_background_light
            RenbetixSDKTheme.dark -> R.color.sdk_background_dark
        }
    }

    /**
     * Get loader progress color resource ID based on theme
     */
    fun getLoaderProgressColor(context: Context, theme: RenbetixSDKTheme): Int {
        // The progress color is the other theme's background, so the indicator contrasts with its
        // own background in both themes.
        return when (theme) {
            RenbetixSDKTheme.light -> R.color.sdk_background_dark
            RenbetixSDKTheme.dark -> R.color.sdk_background_light
        }
    }

    /**
     * Get loader background color value based on theme
     */
    fun getLoaderBackgroundColorValue(context: Context, theme: RenbetixSDKTheme): Int {
        // ContextCompat.getColor resolves the color for the given context's current configuration.
        return ContextCompat.getColor(context, getLoaderBackgroundColor(context, theme))
    }

    /**
     * Get loader progress color value based on theme
     */
    fun getLoaderProgressColorValue(context: Context, theme: RenbetixSDKTheme): Int {
        return ContextCompat.getColor(context, getLoaderProgressColor(context, theme))
    }
}
