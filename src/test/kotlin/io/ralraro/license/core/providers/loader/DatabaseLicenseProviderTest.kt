/*
 * Serving the cached license and refreshing it from the license server. The server is the stand-in
 * in stubs/, which refuses every request.
 */
package io.ralraro.license.core.providers.loader

import io.ktor.http.Url
import io.ralraro.license.core.LicenseLoadException
import io.ralraro.license.core.support.LicenseFileStore
import io.ralraro.license.core.support.LicenseStatus
import java.io.File
import java.nio.file.Files
import java.security.PublicKey
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class DatabaseLicenseProviderTest {
    /**
     * Only the temp directory is created, not the file, so each test starts in the state where no
     * db file exists.
     */
    private val file = File(Files.createTempDirectory("db").toFile(), "license.json")
    private val provider = DatabaseLicenseProvider(file)
    /**
     * maxAttempts = 1 keeps any request to one try; the tests using this context expect a result
     * before any server answers.
     */
    private val context = LicenseLoaderContext(Url("http://127.0.0.1:9/"), maxAttempts = 1)
    /**
     * Has an empty encoding, so it holds no key material.
     */
    private val publicKey = object : PublicKey {
        override fun getAlgorithm() = "RSA"

        override fun getFormat() = "X.509"

        override fun getEncoded() = ByteArray(0)
    }

    @Test
    fun `describe tells a record, a file without one and no file apart`() {
        // The no-argument constructor takes its file path from the ralraro.db.file system
        // property.
        System.setProperty("ralraro.db.file", file.path)
        assertEquals(file, DatabaseLicenseProvider().licenseFile)

        // describe tells three states apart by their message: no file, an existing file without a
        // record (here an empty one), and a file holding a saved record. Each message names the
        // file by its URI.
        assertEquals("no license found (db file does not exist: ${file.toURI()})", provider.describe())
        file.writeText("")
        assertEquals("no license found (db file exists but no license record at ${file.toURI()})", provider.describe())
        LicenseFileStore(file).save("text", LicenseStatus.ValidLicenseStatus(), Instant.now())
        assertEquals("license loaded from ${file.toURI()}", provider.describe())
        assertEquals("text", provider.getLicenseText())
        // getLicensePath gives the absolute path, while describe gives the URI.
        assertEquals(file.absolutePath, provider.getLicensePath())
    }

    @Test
    fun `fetchLicense gives nothing when disabled, without a store file or without a context`() {
        // Null here because the store file does not exist yet.
        assertNull(provider.fetchLicense(publicKey, context))
        file.writeText("")
        // The file now exists, but a null context still gives null.
        assertNull(provider.fetchLicense(publicKey, null))
        // The upper-case "TRUE" still turns fetching off; finally clears the property so later
        // tests are not affected.
        System.setProperty("ralraro.license.v3.disabled", "TRUE")
        try {
            assertNull(provider.fetchLicense(publicKey, context))
        } finally {
            System.clearProperty("ralraro.license.v3.disabled")
        }
    }

    @Test
    fun `an empty store asks the license server, which refuses`() {
        // Starts the server script from stubs/ with the argument "0"; the first line it prints is
        // read as the port, so readLine blocks until the server is listening.
        val server = ProcessBuilder("node", "stubs/license-server.js", "0").start()
        try {
            val port = server.inputStream.bufferedReader().readLine()
            file.writeText("")
            val serverContext = LicenseLoaderContext(Url("http://127.0.0.1:$port/license"), maxAttempts = 2, intervalMilliSeconds = 10)

            // A refused fetch gives null rather than throwing, and the file stays empty, so a
            // refusal writes no record. Two attempts 10 ms apart keep the retries short.
            assertNull(provider.fetchLicense(publicKey, serverContext))
            assertEquals("", file.readText())
        } finally {
            // waitFor after destroy makes sure the process is gone before the next test runs.
            server.destroy()
            server.waitFor()
        }
    }

    @Test
    fun `a stored record that is no signed license is refused`() {
        LicenseFileStore(file).save("not a license", LicenseStatus.ValidLicenseStatus(), Instant.now())
        // Unlike an empty store, a stored record that fails the signature check throws instead of
        // giving null.
        assertFailsWith<LicenseLoadException> { provider.fetchLicense(publicKey, context) }
    }
}
