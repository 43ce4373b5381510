/*
 * Writing and reading ISO-8601 durations.
 */
package io.ralraro.license.core.support

import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

class DurationUtilsTest {
    @Test
    fun `durations are written in seconds and periods are measured from an instant`() {
        // Durations are written in seconds only, with a fraction: 90,500 ms becomes PT90.5S rather
        // than minutes, and a negative duration puts the sign on the seconds.
        assertEquals("PT90.5S", DurationUtils.toIsoString(Duration.ofMillis(90_500)))
        assertEquals("PT-1.5S", DurationUtils.toIsoString(Duration.ofMillis(-1_500)))
        assertEquals(Duration.ofMillis(90_500), DurationUtils.parseDuration("PT90.5S", Instant.EPOCH))
        // A month is measured as a calendar month from the given instant: from the start of
        // February in a leap year it is 29 days, from the start of March it is 31.
        assertEquals(Duration.ofDays(29), DurationUtils.parseDuration("P1M", Instant.parse("2024-02-01T00:00:00Z")))
        assertEquals(Duration.ofDays(31), DurationUtils.parseDuration("P1M", Instant.parse("2024-03-01T00:00:00Z")))
    }
}
