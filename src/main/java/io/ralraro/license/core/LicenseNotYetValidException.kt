/*
 * Thrown when a license is used before its start date.
 */
package io.ralraro.license.core

import io.ralraro.license.core.support.utcDateFormatter
import java.time.Instant

class LicenseNotYetValidException(
    startDate: Instant,
) : RuntimeException("License is not valid until ${utcDateFormatter.format(startDate)}.")
