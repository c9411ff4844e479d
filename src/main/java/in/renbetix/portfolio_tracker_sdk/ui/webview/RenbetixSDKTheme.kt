/*
 * Light or dark theme choice, supplied through RenbetixSDKConfig.
 */
package `in`.renbetix.portfolio_tracker_sdk.ui.webview

enum class RenbetixSDKTheme {
    light,
    dark
}
