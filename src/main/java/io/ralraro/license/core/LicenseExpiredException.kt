/*
 * Thrown when a license is used after its end date.
 */
package io.ralraro.license.core

import io.ralraro.license.core.support.utcDateFormatter
import java.time.Instant

class LicenseExpiredException(
    endDate: Instant,
) : RuntimeException("License expired on ${utcDateFormatter.format(endDate)}. Please renew your license.")
