/*
 * A license loaded from a signed version 3 license key. Its terms and their enforcement are those
 * of LicenseDetails.
 */
package io.ralraro.license.core

import io.ktor.http.Url
import io.ralraro.license.core.support.LicenseDetails
import java.time.Duration
import java.time.Instant
import java.util.UUID

class LicenseV3(
    licensee: String,
    startDate: Instant,
    duration: Duration,
    licenseType: LicenseType,
    rateLimit: Int,
    organisationId: String,
    insightsServerURL: Url,
    licenseId: UUID,
    userType: UserType,
) : LicenseDetails(licensee, startDate, duration, licenseType, rateLimit, organisationId, insightsServerURL, licenseId, userType)
