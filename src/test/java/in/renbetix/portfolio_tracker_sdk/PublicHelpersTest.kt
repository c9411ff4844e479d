/*
 * Checks the SDK's public helpers without starting the host: the loader colours for each theme,
 * the synthetic tap on a WebView, and the deliberate crash.
 */
package `in`.renbetix.portfolio_tracker_sdk

import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.content.ContextCompat
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKTheme
import `in`.renbetix.portfolio_tracker_sdk.core.ThemeColorUtils
import `in`.renbetix.portfolio_tracker_sdk.core.utils.WebViewUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PublicHelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun themeColoursFocusClickAndTestCrash() {
        val light = ContextCompat.getColor(context, R.color.sdk_background_light)
        val dark = ContextCompat.getColor(context, R.color.sdk_background_dark)
        // Each theme pairs its background with the opposite colour for the spinner: a dark spinner
        // on light for the light theme, and the reverse for dark.
        assertEquals(light, ThemeColorUtils.getLoaderBackgroundColorValue(context, RenbetixSDKTheme.light))
        assertEquals(dark, ThemeColorUtils.getLoaderProgressColorValue(context, RenbetixSDKTheme.light))
        assertEquals(dark, ThemeColorUtils.getLoaderBackgroundColorValue(context, RenbetixSDKTheme.dark))
        assertEquals(light, ThemeColorUtils.getLoaderProgressColorValue(context, RenbetixSDKTheme.dark))

        val webView = WebView(context)
        val touches = mutableListOf<Pair<Int, Float>>()
        // Records each touch the view receives; returning true consumes it.
        webView.setOnTouchListener { _, event -> touches += event.action to event.x; true }
        WebViewUtils.simulateFocusClick(webView, 12f, 30f)
        // One tap is a down event followed by an up event, both at the given x position.
        assertEquals(listOf(MotionEvent.ACTION_DOWN to 12f, MotionEvent.ACTION_UP to 12f), touches)

        @Suppress("DEPRECATION")
        assertThrows(RuntimeException::class.java) { RenbetixSDK.Utils.testCrash() }
    }
}
