package `in`.renbetix.portfolio_tracker_sdk.core

/**
 * Only light and dark exist, and RenbetixSDKConfig requires one with no default.
 */
enum class RenbetixSDKTheme {
   light,
   dark
}
