/*
 * Turns a Base64-encoded signed license key into a LicenseV3. The key is decoded and parsed with
 * license3j and its signature is checked against the given public key. Only after that are its
 * fields read and converted. Any decode or parse failure becomes one generic LicenseLoadException.
 * The optional-typed fields organisationId, insightsServerURL, licenseId and userType each get
 * their own message when missing or blank.
 */
package io.ralraro.license.core.support

import io.ktor.http.Url
import io.ralraro.license.core.Base64Util
import io.ralraro.license.core.LicenseLoadException
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.UserType
import java.io.File
import java.security.PublicKey
import java.time.Instant
import javax0.license3j.License

internal object LicenseLoader {

    fun loadFile(file: File, publicKey: PublicKey): LicenseV3 = load(file.readText(), publicKey)

    @Throws(LicenseLoadException::class)
    fun load(licenseKey: String, publicKey: PublicKey): LicenseV3 {
        val license = parseLicense(licenseKey)

        // No field is read unless license3j's isOK accepts the signature with this public key.
        // Otherwise control falls through to the invalid-license exception.
        if (license.isOK(publicKey)) {
            val licensee = license["licensee"].string
            val startDate = Instant.parse(license["startDate"].string)
            val durationStr = license["duration"].string
            // The duration may be an ISO Duration or a calendar Period. A period is measured from
            // startDate, so P1M covers as many days as the month starting at startDate.
            val duration = DurationUtils.parseDuration(durationStr, startDate)
            val licenseType = LicenseType.valueOf(license["licenseType"].string)
            val rateLimit = license["rateLimit"].int
            val organisationId = license["organisationId"]?.string?.takeIf { it.isNotBlank() }
                ?: throw LicenseLoadException("License is missing organisationId")
            val insightsServerURL = license["insightsServerURL"]?.string?.takeIf { it.isNotBlank() }
                ?.let { Url(it) }
                ?: throw LicenseLoadException("License is missing insightsServerURL")
            // licenseId is read through license3j's uuid accessor rather than parsed from a
            // string.
            val licenseId = license["licenseId"]?.uuid
                ?: throw LicenseLoadException("License is missing licenseId")
            val userType = license["userType"]?.string?.takeIf { it.isNotBlank() }
                ?.let { UserType.valueOf(it) }
                ?: throw LicenseLoadException("License is missing userType")

            return LicenseV3Factory.create(
                licensee,
                startDate,
                duration,
                licenseType,
                rateLimit,
                organisationId,
                insightsServerURL,
                licenseId,
                userType
            )
        }

        // The message embeds the full key text that was passed in.
        throw LicenseLoadException("Invalid license: $licenseKey")
    }

    private fun parseLicense(licenseKey: String): License =
        try {
            License.Create.from(decodeLicenseBytes(licenseKey))
        } catch (_: Exception) {
            throw LicenseLoadException("Unable to parse license key. Please ensure it is a valid Ralraro license key.")
        }

    private fun decodeLicenseBytes(licenseKey: String): ByteArray = Base64Util.decode(licenseKey, "LICENSE")
}
