/*
 * Checks how the container switches between page, spinner and error overlay as load events arrive
 * from its WebView client.
 */
package `in`.renbetix.portfolio_tracker_sdk

import android.view.View
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewContainerTest {

    @Test
    fun pageStaysHiddenUnderTheErrorLayoutUntilANewLoad() {
        val activity = Host.launch().get()
        val container = Host.container(activity)
        val webView = container.webView
        container.showErrorLayout()
        val errorLayout = activity.findViewById<View>(R.id.btn_go_back)!!.parent as View

        shadowOf(webView).webViewClient.onPageFinished(webView, Host.PAGE)
        Host.idle()
        // The load finished while the overlay was up, so the spinner goes but the page stays
        // hidden behind it.
        assertEquals(View.INVISIBLE, webView.visibility)
        assertEquals(View.VISIBLE, errorLayout.visibility)

        container.loadContent("${Host.PAGE}?retry=1")
        // A new load removes the overlay and shows the spinner again.
        assertEquals(View.GONE, errorLayout.visibility)
        assertTrue(container.progressBar.isShown)
    }

    @Test
    fun aFailedLoadStillRevealsThePage() {
        val activity = Host.launch().get()
        val webView = Host.webView(activity)
        shadowOf(webView).webViewClient.onReceivedError(webView, null as WebResourceRequest?, null)
        Host.idle()
        // An error from the client still reveals the page and hides the spinner, even with a null
        // request and error.
        assertEquals(View.VISIBLE, webView.visibility)
        assertFalse(Host.container(activity).progressBar.isShown)
    }

    @Test
    fun thePageCannotNavigateAwayByItself() {
        val webView = Host.webView(Host.launch().get())
        // Returning true means the WebView does not load the request itself.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, null as WebResourceRequest?))
    }
}
