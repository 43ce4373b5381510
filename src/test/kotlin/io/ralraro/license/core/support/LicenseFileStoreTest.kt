/*
 * Keeping one license record in a local file.
 */
package io.ralraro.license.core.support

import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LicenseFileStoreTest {
    /**
     * The parent directory "nested" does not exist, so save must create it.
     */
    private val file = File(Files.createTempDirectory("store").toFile(), "nested/license.json")
    private val store = LicenseFileStore(file)

    @Test
    fun `a saved record loads back and delete removes it`() {
        // The instant carries milliseconds; record equality after load shows that they survive the
        // round trip.
        val validatedAt = Instant.parse("2026-03-04T05:06:07.123Z")
        store.save("license text", LicenseStatus.RefreshedLicenseStatus("new text"), validatedAt)

        // The version is written as "v1" in the JSON and read back as LicenseVersion.V1.
        assertTrue(file.readText().contains("\"v1\""))
        assertEquals(
            LicenseRecord(LicenseVersion.V1, "license text", LicenseStatus.RefreshedLicenseStatus("new text"), validatedAt),
            store.load(),
        )

        // A second save replaces the first record, so the loaded status changes to
        // ValidLicenseStatus.
        store.save("other text", LicenseStatus.ValidLicenseStatus(), validatedAt)
        assertIs<LicenseStatus.ValidLicenseStatus>(store.load()!!.status)

        // After delete, the file is gone and load gives null, as if nothing had ever been saved.
        store.delete()
        assertFalse(file.exists())
        assertNull(store.load())
    }

    @Test
    fun `an unreadable file is no record`() {
        file.parentFile.mkdirs()
        // Malformed JSON makes load give null rather than throw.
        file.writeText("{ not json")
        assertNull(store.load())
    }
}
