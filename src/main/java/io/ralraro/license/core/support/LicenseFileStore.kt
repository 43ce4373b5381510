/*
 * Keeps a single license record, tagged V1, as pretty-printed JSON in one file. It can write, read
 * back or remove that record. A missing file or any read or parse failure is treated as no record.
 */
package io.ralraro.license.core.support

import io.ralraro.commons.logging.RalraroLogger
import io.ralraro.license.core.support.json.objectMapper
import java.io.File
import java.time.Instant

class LicenseFileStore(
    private val file: File,
) {
    val logger = RalraroLogger.getLogger(javaClass)

    fun save(
        licenseKey: String,
        status: LicenseStatus,
        timestamp: Instant,
    ) {
        val record =
            LicenseRecord(
                version = LicenseVersion.V1,
                text = licenseKey,
                status = status,
                validatedAt = timestamp,
            )
        val serialized = objectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(record)
        logger.debug("Saving license record ($serialized) to file: ${file.absolutePath}")
        // Missing parent directories are created first so that writeText can create the file.
        // writeText replaces any earlier record.
        file.parentFile.mkdirs()
        file.writeText(serialized)
    }

    fun load(): LicenseRecord? {
        if (!file.exists()) return null

        return try {
            objectMapper().readValue(file.readText(), LicenseRecord::class.java)
        } catch (e: Exception) {
            logger.warn("Unable to read license file: ${file.absolutePath}. Error: ${e.message}")
            null
        }
    }

    fun delete() {
        if (file.exists()) file.delete()
    }
}
