/*
 * Holds shared license helpers. UNLIMITED marks a rate limit with no cap. utcDateFormatter builds
 * a new US-locale, UTC-zoned formatter on every access. parsePublicKey decodes Base64 text and
 * reads the binary license3j key pair's public key.
 */
package io.ralraro.license.core.support

import io.ralraro.license.core.Base64Util
import java.io.ByteArrayInputStream
import java.security.PublicKey
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax0.license3j.io.IOFormat
import javax0.license3j.io.KeyPairReader

const val UNLIMITED = -1

val utcDateFormatter: DateTimeFormatter
    get() = DateTimeFormatter.ofPattern("MMMM d, yyyy 'at' h:mm:ss a 'UTC'", Locale.US).withZone(ZoneOffset.UTC)

fun parsePublicKey(licenseKey: String): PublicKey =
    KeyPairReader(ByteArrayInputStream(Base64Util.decode(licenseKey, "PUBLIC KEY")))
        .readPublic(IOFormat.BINARY)
        .pair
        .public
