package `in`.renbetix.portfolio_tracker_sdk.webview.container

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import `in`.renbetix.portfolio_tracker_sdk.RenbetixSDK
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKConfig
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKMessageListener
import `in`.renbetix.portfolio_tracker_sdk.core.RenbetixSDKTheme
import `in`.renbetix.portfolio_tracker_sdk.core.ThemeColorUtils

/**
 * Hosts the SDK's [WebViewContainer] in the host's RenbetixSDKView. The container is made once and
 * kept, so a view created again (e.g. after detach and attach) shows the same page, re-synced
 * instead of reloaded. Only the theme is kept in the arguments, so a fragment that the system
 * re-creates without [newInstance] keeps it.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class WebViewFragment : Fragment() {

    private var webViewContainer: WebViewContainer? = null
    private var isInitialLoad = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        isInitialLoad = webViewContainer == null
        return webViewContainer ?: WebViewContainer(requireContext()).also { content ->
            val theme = RenbetixSDKTheme.valueOf(requireArguments().getString(ARG_THEME)!!)
            content.setBackgroundColor(ThemeColorUtils.getLoaderBackgroundColorValue(content.context, theme))
            content.progressBar.setIndicatorColor(ThemeColorUtils.getLoaderProgressColorValue(content.context, theme))
            webViewContainer = content
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sdk = RenbetixSDK.renbetixSDKInstance ?: return
        sdk.attachWebViewContent(view as WebViewContainer)
        // Before the fragment starts: the SMS consent manager registers its launcher on it.
        sdk.setFragmentForSmsConsent(this)
        sdk.performWebViewLoadOrRestore(isInitialLoad)
    }

    override fun onDestroyView() {
        RenbetixSDK.renbetixSDKInstance?.detachWebViewContent()
        super.onDestroyView()
    }

    override fun onDestroy() {
        webViewContainer?.cleanup()
        webViewContainer = null
        super.onDestroy()
    }

    /**
     * Hands the listener on to the bridge that the page talks to now.
     */
    fun setOnMessageListener(listener: RenbetixSDKMessageListener?) {
        RenbetixSDK.renbetixSDKInstance?.webAppInterface?.listener = listener
    }

    companion object {
        private const val ARG_THEME = "theme"

        fun newInstance(config: RenbetixSDKConfig) = WebViewFragment().apply {
            arguments = Bundle().apply { putString(ARG_THEME, config.theme.name) }
        }
    }
}
