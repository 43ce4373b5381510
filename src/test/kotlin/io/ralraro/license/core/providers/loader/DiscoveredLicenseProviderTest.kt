/*
 * Finding a license file in a directory tree.
 */
package io.ralraro.license.core.providers.loader

import io.ralraro.license.core.LicenseLoadException
import java.io.File
import java.nio.file.Files
import java.security.PublicKey
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class DiscoveredLicenseProviderTest {
    private val root = Files.createTempDirectory("repos").toFile()
    private val publicKey = object : PublicKey {
        override fun getAlgorithm() = "RSA"

        override fun getFormat() = "X.509"

        override fun getEncoded() = ByteArray(0)
    }

    @Test
    fun `finds the license file several folders deep and refuses one that is not signed`() {
        // The file sits three folders below the root, under the name that describe reports looking
        // for.
        val file = File(root, "a/b/c/ralraro-license.txt").apply {
            parentFile.mkdirs()
            writeText("not a license")
        }
        // The provider is given only the root path and searches below it.
        val provider = DiscoveredLicenseProvider(root.path)

        assertEquals("license loaded from discovered file: ${file.toURI()}", provider.describe())
        assertEquals("not a license", provider.getLicenseText())
        // Finding the file and reading its text both succeed; only fetchLicense checks the
        // signature, and it throws LicenseLoadException even with a null context.
        assertFailsWith<LicenseLoadException> { provider.fetchLicense(publicKey, null) }
    }

    @Test
    fun `with no license file it says where it looked`() {
        // The search root does not exist. describe names the file it looked for and the path
        // searched, and fetchLicense gives null instead of throwing.
        val provider = DiscoveredLicenseProvider(File(root, "missing").path)

        assertEquals("no license found (no 'ralraro-license.txt' under '${File(root, "missing").path}')", provider.describe())
        assertNull(provider.fetchLicense(publicKey, null))
    }
}
