/*
 * Names the event kinds exchanged with the page; fromString maps incoming strings onto them.
 */
package `in`.renbetix.portfolio_tracker_sdk.ui.webview

enum class RenbetixSDKEvent {
    sdkInitializationSuccess,
    sdkInitializationError,
    userAuth,
    analytics,
    exit,
    onNewsClicked,
    error,
    sdkData;

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, unknown strings such as "Exit", and
         * "error" itself all map to error.
         */
        fun fromString(eventString: String?): RenbetixSDKEvent {
            return when (eventString) {
                "sdkInitializationSuccess" -> sdkInitializationSuccess
                "sdkInitializationError" -> sdkInitializationError
                "userAuth" -> userAuth
                "analytics" -> analytics
                "exit" -> exit
                "onNewsClicked" -> onNewsClicked
                "sdkData" -> sdkData
                else -> error
            }
        }
    }
}
