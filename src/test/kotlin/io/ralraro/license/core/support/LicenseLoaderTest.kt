/*
 * Loading a license stops at the signature check: no key pair exists here and nothing is signed,
 * so only text that is no license and a license that is not signed are tried.
 */
package io.ralraro.license.core.support

import io.ralraro.license.core.LicenseLoadException
import java.security.PublicKey
import java.util.Base64
import javax0.license3j.Feature
import javax0.license3j.License
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class LicenseLoaderTest {
    // Holds no key material: the check must refuse before it could ever use a key.
    private val publicKey = object : PublicKey {
        override fun getAlgorithm() = "RSA"

        override fun getFormat() = "X.509"

        override fun getEncoded() = ByteArray(0)
    }

    @Test
    fun `text that is no license is refused`() {
        val error = assertFailsWith<LicenseLoadException> { LicenseLoader.load("not a license", publicKey) }
        assertTrue(error.message!!.startsWith("Unable to parse license key"))
    }

    @Test
    fun `a license that is not signed is refused`() {
        val license = License().apply {
            add(Feature.Create.stringFeature("licensee", "Acme"))
            add(Feature.Create.stringFeature("startDate", "2026-01-01T00:00:00Z"))
            add(Feature.Create.stringFeature("duration", "P1Y"))
        }
        val text = "-----BEGIN LICENSE-----\n" + Base64.getMimeEncoder().encodeToString(license.serialized()) + "\n-----END LICENSE-----\n"

        val error = assertFailsWith<LicenseLoadException> { LicenseLoader.load(text, publicKey) }
        assertEquals("Invalid license: $text", error.message)
    }

    @Test
    fun `parsePublicKey refuses text that is no key`() {
        assertFails { parsePublicKey("-----BEGIN PUBLIC KEY-----\nbm90IGEga2V5\n-----END PUBLIC KEY-----") }
    }
}
