/*
 * Converts java.time durations to and from ISO-8601 text. toIsoString always writes a seconds-only
 * form. parseDuration falls back to calendar periods, which it measures from a given instant.
 */
package io.ralraro.license.core.support

import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.Period
import java.time.ZoneOffset
import java.time.format.DateTimeParseException

object DurationUtils {
    fun toIsoString(duration: Duration): String =
        buildString {
            append("PT")
            // Seconds and nanos are summed as a BigDecimal so a fraction keeps full precision. For
            // example, 90.5 s gives PT90.5S, never PT1M30.5S. Negative values work too: -1.5 s is
            // stored as seconds -2 plus 500000000 nanos, and the sum gives PT-1.5S.
            append(
                BigDecimal
                    .valueOf(duration.seconds)
                    .add(BigDecimal.valueOf(duration.nano.toLong(), 9))
                    .stripTrailingZeros()
                    .toPlainString(),
            )
            append("S")
        }

    // Accepts an ISO-8601 duration; otherwise parses an ISO-8601 period and measures it in UTC from the given instant.
    fun parseDuration(
        value: String,
        instant: Instant,
    ): Duration =
        try {
            Duration.parse(value)
        } catch (_: DateTimeParseException) {
            val period = Period.parse(value)
            Duration.between(instant, instant.atZone(ZoneOffset.UTC).plus(period).toInstant())
        }
}
