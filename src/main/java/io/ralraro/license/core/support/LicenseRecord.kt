/*
 * The one license record that LicenseFileStore keeps: the license text, its last known status, and
 * when it was last validated.
 */
package io.ralraro.license.core.support

import java.time.Instant

data class LicenseRecord(
    val version: LicenseVersion,
    val text: String,
    val status: LicenseStatus,
    val validatedAt: Instant,
)
