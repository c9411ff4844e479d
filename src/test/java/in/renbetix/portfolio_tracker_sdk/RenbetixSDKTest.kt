/*
 * Runs the SDK through the example host to check what building and showing it does. Covered are
 * the orientation lock, the builder's checks, the first load's URL and themed loader, and the
 * error screen for an unusable token. Also covered are keeping the page when the fragment's view
 * is rebuilt, back navigation, and what logout clears.
 */
package `in`.renbetix.portfolio_tracker_sdk

import android.content.pm.ActivityInfo
import android.view.ContextThemeWrapper
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import androidx.core.content.ContextCompat
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKConfig
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKEnvironment
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKTheme
import `in`.renbetix.portfolio_tracker_sdk.webview.container.WebViewFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RenbetixSDKTest {

    @Test
    fun buildLocksPortraitAndRejectsMissingParts() {
        val activity = Host.launch().get()
        // Building the SDK locks the host in portrait, and the instance it built becomes the
        // shared one.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(RenbetixSDK.renbetixSDKInstance === activity.sdk)

        val config = RenbetixSDKConfig(Host.token(), JSONObject(), RenbetixSDKTheme.light, RenbetixSDKEnvironment.PRODUCTION)
        val view = RenbetixSDKView(activity)
        // Build fails without a view, without a config, or when the context is not an activity.
        assertThrows(IllegalStateException::class.java) { RenbetixSDK.Builder(activity).withView(view).build() }
        assertThrows(IllegalStateException::class.java) { RenbetixSDK.Builder(activity).setConfig(config).build() }
        assertThrows(IllegalStateException::class.java) {
            RenbetixSDK.Builder(RuntimeEnvironment.getApplication()).setConfig(config).withView(view).build()
        }
        val wrapped = ContextThemeWrapper(activity, activity.theme)
        // An activity wrapped in a ContextThemeWrapper is accepted, and each build replaces the
        // shared instance.
        assertTrue(RenbetixSDK.Builder(wrapped).setConfig(config).withView(view).build() === RenbetixSDK.renbetixSDKInstance)
    }

    @Test
    fun showLoadsThePageWithTheThemedLoaderUntilItFinishes() {
        val activity = Host.launch().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag(RenbetixSDK.Builder.FRAGMENT_TAG)
        assertTrue(fragment is WebViewFragment)
        val container = Host.container(activity)
        assertTrue(container.parent is RenbetixSDKView)
        val webView = Host.webView(activity)
        // isSdk=true and the config's theme are added as query parameters to the token's
        // webviewUrl.
        assertEquals("${Host.PAGE}?isSdk=true&theme=dark", shadowOf(webView).lastLoadedUrl)

        val dark = ContextCompat.getColor(activity, R.color.sdk_background_dark)
        val light = ContextCompat.getColor(activity, R.color.sdk_background_light)
        // In the dark theme the background is dark and the spinner light, and the page stays
        // hidden behind the spinner until loading ends.
        assertEquals(dark, (container.background as android.graphics.drawable.ColorDrawable).color)
        assertEquals(light, container.progressBar.indicatorColor[0])
        assertEquals(View.VISIBLE, container.progressBar.visibility)
        assertEquals(View.INVISIBLE, webView.visibility)

        // The page is revealed only after idle, since the container posts its UI changes to the
        // view's queue.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        Host.idle()
        assertEquals(View.VISIBLE, webView.visibility)
        assertFalse(container.progressBar.isShown)
    }

    @Test
    fun pageUrlAlreadyMarkedAsSdkIsNotMarkedAgain() {
        val activity = Host.launch(Host.token(Host.claims + ("webviewUrl" to "${Host.PAGE}?isSdk=false&lang=en"))).get()
        // An isSdk parameter already in the URL is kept as it is, and the theme is appended after
        // the existing parameters.
        assertEquals("${Host.PAGE}?isSdk=false&lang=en&theme=dark", shadowOf(Host.webView(activity)).lastLoadedUrl)
    }

    @Test
    fun tokenWithoutPartnerShowsErrorLayoutWhoseButtonGoesBack() {
        val activity = Host.launch(Host.token(Host.claims - "partnerID")).get()
        val webView = Host.webView(activity)
        // Without partnerID the token is unusable, so no URL is loaded and the error layout shows
        // instead.
        assertNull(shadowOf(webView).lastLoadedUrl)
        val button = activity.findViewById<Button>(R.id.btn_go_back)!!
        val errorLayout = button.parent as View
        assertEquals(View.VISIBLE, errorLayout.visibility)

        button.performClick()
        assertEquals(View.GONE, errorLayout.visibility)
        // The button hides the overlay and presses back; with no page history the press reaches
        // the host, which finishes.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showingADetachedFragmentAgainKeepsThePageAndResyncsIt() {
        val activity = Host.launch().get()
        val webView = Host.webView(activity)
        webView.loadUrl("${Host.PAGE}/holdings")
        val fragment = activity.supportFragmentManager.findFragmentByTag(RenbetixSDK.Builder.FRAGMENT_TAG)!!
        // Detaching destroys the fragment's view but keeps the fragment and its container.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()

        activity.sdk.show()
        Host.idle()
        assertTrue(Host.webView(activity) === webView)
        // The same WebView returns without a reload: the last loaded URL is still the one set by
        // hand, and the page is told of the restart through renbetixSDKReinitialized with the SDK
        // data.
        assertEquals("${Host.PAGE}/holdings", shadowOf(webView).lastLoadedUrl)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("window.renbetixSDKReinitialized({"))
        assertTrue(script, script.contains("\"partnerId\":\"partner-7\""))
    }

    @Test
    fun backGoesThroughThePageHistoryThenToTheHost() {
        val activity = Host.launch().get()
        val webView = Host.webView(activity)
        shadowOf(webView).pushEntryToHistory(Host.PAGE)
        shadowOf(webView).pushEntryToHistory("${Host.PAGE}/holdings")

        activity.onBackPressedDispatcher.onBackPressed()
        // With two history entries the first press goes back one page and does not reach the host.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        // No history is left at the first entry, so the second press goes to the host and goBack
        // is not called again.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [RecordingWebStorage::class])
    fun logoutRemovesTheCookiesAndThePagesStorage() {
        // The recorded deletions are shared across tests, so they are emptied first.
        RecordingWebStorage.deletions.clear()
        RenbetixSDK.WEBVIEW_URL = "" // a new process, where no page has loaded yet
        RenbetixSDK.logout()
        // With no page URL known, logout clears all web storage rather than one origin.
        assertEquals(listOf("all"), RecordingWebStorage.deletions)

        Host.launch()
        val cookies = CookieManager.getInstance()
        cookies.setCookie(Host.PAGE, "session=abc")
        RenbetixSDK.logout()
        assertNull(cookies.getCookie(Host.PAGE))
        // After a launch, logout removes the page's cookies and deletes the stored data of an
        // origin starting with the page address.
        assertTrue(RecordingWebStorage.deletions.last().startsWith(Host.PAGE))
    }
}
