/*
 * Holds the server URL, the retry settings passed to LicenseServerClient.fetch, and one clock
 * reading, which defaults to construction time.
 */
package io.ralraro.license.core.providers.loader

import io.ktor.http.Url
import java.time.Instant

data class LicenseLoaderContext(
    val licenseServerURL: Url,
    val now: Instant = Instant.now(),
    val maxAttempts: Int = 60,
    val intervalMilliSeconds: Long = 2000L,
)
