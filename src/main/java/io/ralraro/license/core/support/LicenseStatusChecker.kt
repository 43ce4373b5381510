/*
 * Asks the server that a license names (its insightsServerURL) for that license's status, and reads
 * the answer as a LicenseStatus. Any failure throws.
 */
package io.ralraro.license.core.support

import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.support.json.objectMapper
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

object LicenseStatusChecker {
    fun check(license: LicenseV3): LicenseStatus {
        val uri = URI("${license.insightsServerURL.toString().trimEnd('/')}/licenses/${license.licenseId}/status")
        val response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) throw IllegalStateException("License status check at $uri failed: HTTP ${response.statusCode()}")
        return objectMapper().readValue(response.body(), LicenseStatus::class.java)
    }
}
