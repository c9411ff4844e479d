package `in`.renbetix.portfolio_tracker_sdk.ui.webview

/**
 * Chosen by the caller through RenbetixSDKConfig.
 */
enum class RenbetixSDKEnvironment {
    STAGING,
    PRODUCTION
}
