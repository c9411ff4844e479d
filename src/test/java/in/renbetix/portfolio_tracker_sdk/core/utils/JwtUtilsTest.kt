/*
 * Checks which claims the token parser requires and what it returns.
 */
package `in`.renbetix.portfolio_tracker_sdk.core.utils

import `in`.renbetix.portfolio_tracker_sdk.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JwtUtilsTest {

    @Test
    fun parseNeedsEveryClaimButTheUserId() {
        for (claim in listOf("webviewUrl", "baseUrl", "partnerID", "partnerDeviceId")) {
            // Dropping any one of these four claims makes parse return null.
            assertNull(claim, JwtUtils.parse(Host.token(Host.claims - claim)))
        }
        assertNull(JwtUtils.parse("not-a-token"))
        assertEquals(
            JwtData(Host.PAGE, "https://api.partner.test", "partner-7", "device-42", null),
            JwtUtils.parse(Host.token(Host.claims - "partnerUserId")))
    }
}
