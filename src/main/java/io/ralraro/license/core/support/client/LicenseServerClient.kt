/*
 * Asks the license server at a URL for a license, retrying a given number of times, and gives the
 * license text of the first successful answer.
 */
package io.ralraro.license.core.support.client

import io.ktor.http.Url
import io.ralraro.commons.logging.RalraroLogger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class LicenseServerClient(
    private val url: Url,
) {
    private val logger = RalraroLogger.getLogger(javaClass)
    private val client = HttpClient.newHttpClient()

    fun fetch(
        maxAttempts: Int,
        intervalMilliSeconds: Long,
    ): String? {
        val request = HttpRequest.newBuilder(URI(url.toString())).GET().build()
        repeat(maxAttempts) { attempt ->
            if (attempt > 0) Thread.sleep(intervalMilliSeconds)
            try {
                val response = client.send(request, HttpResponse.BodyHandlers.ofString())
                if (response.statusCode() == 200 && response.body().isNotBlank()) return response.body()
                logger.warn("License server {} refused attempt {}: HTTP {}", url, attempt + 1, response.statusCode())
            } catch (e: java.io.IOException) {
                logger.warn("License server {} unreachable on attempt {}: {}", url, attempt + 1, e.message)
            }
        }
        return null
    }
}
