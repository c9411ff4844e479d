/*
 * Lists the two environments an SDK config can target: staging or production.
 */
package `in`.renbetix.portfolio_tracker_sdk.core

enum class RenbetixSDKEnvironment {
   STAGING,
   PRODUCTION
}
