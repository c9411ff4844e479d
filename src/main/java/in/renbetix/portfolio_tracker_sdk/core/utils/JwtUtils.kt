/*
 * Turns a JWT string into a JwtData holding the WebView URL, base URL and partner identifiers, or
 * null when the token can't be decoded or lacks a required claim. parse reads five string claims,
 * checks four of them in a fixed order and returns at the first one that fails. Each outcome is
 * reported twice, to Logger and to SentryManager. Step breadcrumbs mark the start, the decode and
 * the final success, so Sentry can show how far a failed parse got. Every failure path ends in
 * null rather than a thrown exception.
 */
package `in`.renbetix.portfolio_tracker_sdk.core.utils

import android.os.Build

import androidx.annotation.RequiresApi

import com.auth0.android.jwt.DecodeException
import com.auth0.android.jwt.JWT

import `in`.renbetix.portfolio_tracker_sdk.core.SentryManager

import io.sentry.SentryLevel

/**
 * Internal JWT utility for parsing and extracting claims from JWT tokens.
 * This class is not part of the public SDK API.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal object JwtUtils {

    /**
     * Parses the JWT token and returns a JwtData object containing the WebView URL, Base URL and partner claims.
     * @param token The JWT string.
     * @return A JwtData object, or null if parsing fails or claims are missing.
     */
    fun parse(token: String): JwtData? {
        try {
            // Recorded before decoding, so a DecodeException still leaves a "started" breadcrumb
            // without a matching "success".
            SentryManager.addStepBreadcrumb(
                "JWT Token Parsing",
                "started",
                category = "jwt"
            )

            // The JWT() constructor automatically decodes the payload for you.
            val jwt = JWT(token)
            // Reached only if the constructor did not throw, which marks decoding as finished.
            SentryManager.addStepBreadcrumb(
                "JWT Object Creation",
                "success",
                category = "jwt"
            )

            // Extract the required claims as strings.
            val webviewUrl = jwt.getClaim("webviewUrl").asString()
            val baseUrl = jwt.getClaim("baseUrl").asString()
            // The token's claim key is "partnerID" with capital "ID", while the local name and log
            // text say partnerId.
            val partnerId = jwt.getClaim("partnerID").asString()
            val partnerDeviceId = jwt.getClaim("partnerDeviceId").asString()
            // partnerUserId is never validated below, so JwtData may receive null or a blank value
            // for it.
            val partnerUserId = jwt.getClaim("partnerUserId").asString()

            // Validate that the essential claims exist.
            if (webviewUrl.isNullOrBlank()) {
                Logger.e(
                    "RenbetixSDKJwt",
                    "JWT parsing error: 'webviewUrl' claim is missing or empty."
                )
                // The extra data carries the offending value, which here is always null or blank.
                SentryManager.captureMessage("JWT parsing error: 'webviewUrl' claim is missing or empty",
                    SentryLevel.ERROR, mapOf(
                        "function_name" to "JwtUtils.parseToken",
                        "message" to "JWT parsing error: 'webviewUrl' claim is missing or empty",
                        "webview_url" to webviewUrl
                    )
                )
                return null
            }

            if (baseUrl.isNullOrBlank()) {
                Logger.e("RenbetixSDKJwt", "JWT parsing error: 'baseUrl' claim is missing or empty.")
                SentryManager.captureMessage("JWT parsing error: 'baseUrl' claim is missing or empty",
                    SentryLevel.ERROR, mapOf(
                        "function_name" to "JwtUtils.parseToken",
                        "message" to "JWT parsing error: 'baseUrl' claim is missing or empty",
                        "base_url" to baseUrl
                    )
                )
                return null
            }

            if (partnerId.isNullOrBlank()) {
                Logger.e("RenbetixSDKJwt", "JWT parsing error: 'partnerId' claim is missing or empty.")
                SentryManager.captureMessage("JWT parsing error: 'partnerId' claim is missing or empty",
                    SentryLevel.ERROR, mapOf(
                        "function_name" to "JwtUtils.parseToken",
                        "message" to "JWT parsing error: 'partnerId' claim is missing or empty",
                        "partner_id" to partnerId
                    )
                )
                return null
            }

            if (partnerDeviceId.isNullOrBlank()) {
                Logger.e(
                    "RenbetixSDKJwt",
                    "JWT parsing error: 'partnerDeviceId' claim is missing or empty."
                )
                SentryManager.captureMessage("JWT parsing error: 'partnerDeviceId' claim is missing or empty",
                    SentryLevel.ERROR, mapOf(
                        "function_name" to "JwtUtils.parseToken",
                        "message" to "JWT parsing error: 'partnerDeviceId' claim is missing or empty",
                        "partner_device_id" to partnerDeviceId
                    )
                )
                return null
            }

            // Only three of the five values are logged; the device and user IDs are left out.
            Logger.d(
                "RenbetixSDKJwt",
                "JWT Parsed: webviewUrl=$webviewUrl, baseUrl=$baseUrl, partnerId=$partnerId"
            )

            val jwtData = JwtData(
                webviewUrl = webviewUrl,
                baseUrl = baseUrl,
                partnerID = partnerId,
                partnerDeviceId = partnerDeviceId,
                partnerUserId = partnerUserId
            )

            // The "success" breadcrumb is added only after all four required claims have passed.
            SentryManager.addStepBreadcrumb(
                "JWT Token Parsing",
                "success",
                category = "jwt",
                data = mapOf(
                    "partner_id" to partnerId,
                    "webview_url" to webviewUrl
                )
            )

            return jwtData

        } catch (e: DecodeException) {
            // This exception handles malformed tokens (e.g., invalid Base64, bad JSON structure).
            Logger.e("RenbetixSDKJwt", "JWT parsing error: Invalid token format or signature.", e)
            // This handler must come before the general Exception catch, because DecodeException
            // is a subclass of Exception and catch clauses are tried in order.
            SentryManager.captureException(e, mapOf(
                "function_name" to "JwtUtils.parseToken.DecodeException",
                "message" to "JWT parsing error: Invalid token format or signature."
            ))
            return null
        } catch (e: Exception) {
            // Catch any other potential errors.
            Logger.e("RenbetixSDKJwt", "JWT parsing error: Failed to extract claims.", e)
            // Catches any failure not caused by decoding, including one thrown by a SentryManager
            // or Logger call inside the try block.
            SentryManager.captureException(e, mapOf(
                "function_name" to "JwtUtils.parseToken",
                "message" to "JWT parsing error: Failed to extract claims."
            ))
            // Callers get the same null here as for a missing claim, so they can't tell the two
            // kinds of failure apart from the return value.
            return null
        }
    }
}
