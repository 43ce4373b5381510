/*
 * What the license server says of a license. The JSON names the kind of status, so a status
 * round-trips through the record file and can be read from the server's answer.
 */
package io.ralraro.license.core.support

import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.SIMPLE_NAME, property = "kind")
sealed class LicenseStatus {
    class ValidLicenseStatus : LicenseStatus()

    data object CurrentLicenseStatus : LicenseStatus()

    data class RefreshedLicenseStatus(
        val licenseText: String,
    ) : LicenseStatus()

    data object RevokedLicenseStatus : LicenseStatus()

    data class UnknownLicenseStatus(
        val message: String,
    ) : LicenseStatus()
}
