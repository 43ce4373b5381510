/*
 * A source of license text. Each provider says where it looked, gives the text and its location,
 * and loads the license with the public key.
 */
package io.ralraro.license.core.providers.loader

import io.ralraro.commons.logging.RalraroLogger
import io.ralraro.license.core.LicenseV3
import java.security.PublicKey

abstract class LicenseProvider {
    private val logger = RalraroLogger.getLogger(javaClass)

    fun logger(): RalraroLogger = logger

    abstract fun describe(): String?

    abstract fun getLicenseText(): String?

    abstract fun getLicensePath(): String?

    abstract fun fetchLicense(
        publicKey: PublicKey,
        context: LicenseLoaderContext?,
    ): LicenseV3?
}
