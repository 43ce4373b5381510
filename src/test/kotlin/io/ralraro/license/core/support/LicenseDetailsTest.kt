/*
 * Enforcing a license's terms on each use: dates, the rate limit and the listeners.
 */
package io.ralraro.license.core.support

import io.ktor.http.Url
import io.ralraro.license.core.LicenseExpiredException
import io.ralraro.license.core.LicenseNotYetValidException
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseUtilizationListener
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.UserType
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LicenseDetailsTest {
    /**
     * The product name appears in the rate-limit error message.
     */
    private val product = LicensedProduct("mcp-auto-test")
    /**
     * A fixed start for the date tests; the other licenses start a minute before now, so they are
     * already valid when used.
     */
    private val start = Instant.parse("2026-01-01T00:00:00Z")

    /**
     * Builds a 30-day TRIAL license through LicenseV3Factory with the given rate limit and user
     * type. Starting 60 seconds in the past lets the date check in utilize pass.
     */
    private fun license(rateLimit: Int, userType: UserType = UserType.USER, startDate: Instant = Instant.now().minusSeconds(60)) =
        LicenseV3Factory.create(
            "Acme", startDate, Duration.ofDays(30), LicenseType.TRIAL, rateLimit,
            "org-1", Url("http://127.0.0.1:1/"), UUID.randomUUID(), userType,
        )

    @Test
    fun `utilize counts down the limit and tells every listener of every attempt`() {
        val license = license(2)
        val seen = mutableListOf<LicenseV3>()
        // This first listener throws; the test shows that a failing listener neither stops utilize
        // nor keeps the next listener from being called.
        license.registerUtilizationListener { throw IllegalStateException("listener fails") }
        license.registerUtilizationListener(LicenseUtilizationListener { seen += it })

        license.utilize(product)
        license.utilize(product)
        // With a limit of 2, the third use throws. seen still ends with three entries, so
        // listeners are told of the refused attempt as well.
        val error = assertFailsWith<LicenseRateLimitExceededException> { license.utilize(product) }

        assertTrue(error.message!!.contains("mcp-auto-test"))
        assertEquals(listOf(license, license, license), seen)
        // Each line of toString ends with a newline.
        assertTrue(license.toString().contains("Licensed to: Acme\n"))
        assertTrue(license.toString().contains("Rate limit: 2\n"))
    }

    @Test
    fun `service accounts and unlimited licenses never run out`() {
        // A service account with a limit of 1 is used three times and then passes a check for
        // 1000, so its limit is never counted.
        val serviceAccount = license(1, UserType.SERVICE_ACCOUNT)
        val unlimited = license(UNLIMITED)
        repeat(3) {
            serviceAccount.utilize(product)
            unlimited.utilize(product)
        }
        serviceAccount.blowUpIfLimitWillBeBreached(1000, product)
        assertTrue(serviceAccount.toString().contains("Rate limit: Unlimited\n"))
        // remainingRateLimitToString writes lower-case "unlimited", while toString writes
        // "Unlimited".
        assertEquals("unlimited", unlimited.remainingRateLimitToString())
    }

    @Test
    fun `blowUpIfLimitWillBeBreached is strict and leaves the count alone`() {
        val license = license(100)
        // Asking for exactly the remaining 100 passes and 101 fails, so only a request above the
        // remainder is a breach. The count stays at 100 because the check does not consume any.
        license.blowUpIfLimitWillBeBreached(100, product)
        assertFailsWith<LicenseRateLimitExceededException> { license.blowUpIfLimitWillBeBreached(101, product) }
        assertEquals(100, license.remainingLimitValue)
    }

    @Test
    fun `dates bound the license inclusively`() {
        val license = license(5, startDate = start)
        // Both the start and the end pass validateDates: one millisecond after the end counts as
        // expired, and one millisecond before the start is not yet valid.
        val end = start.plus(Duration.ofDays(30))

        license.validateDates(start)
        license.validateDates(end)
        assertFalse(license.isExpired(end))
        assertTrue(license.isExpired(end.plusMillis(1)))
        assertFailsWith<LicenseNotYetValidException> { license.validateDates(start.minusMillis(1)) }
        // utilize checks the dates against the current clock, and the message spells the end date
        // out with the month name. The count stays at 5, so a refused use consumes nothing.
        val expired = assertFailsWith<LicenseExpiredException> { license.utilize(product) }
        assertTrue(expired.message!!.contains("January 31, 2026"))
        assertEquals(5, license.remainingLimitValue)
    }
}
