/*
 * Builds a LicenseV3 from the fields read off a verified license.
 */
package io.ralraro.license.core.support

import io.ktor.http.Url
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.UserType
import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * Passes its nine arguments on to the LicenseV3 constructor in the same order, with no check or
 * default of its own, so any checking is the constructor's.
 */
object LicenseV3Factory {
    fun create(
        licensee: String,
        startDate: Instant,
        duration: Duration,
        licenseType: LicenseType,
        rateLimit: Int,
        organisationId: String,
        insightsServerURL: Url,
        licenseId: UUID,
        userType: UserType,
    ): LicenseV3 =
        LicenseV3(licensee, startDate, duration, licenseType, rateLimit, organisationId, insightsServerURL, licenseId, userType)
}
