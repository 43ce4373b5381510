/*
 * Provides the license held in one file, when that file exists.
 */
package io.ralraro.license.core.providers.loader

import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.support.LicenseLoader
import java.io.File
import java.security.PublicKey

/**
 * Every method looks the file up again through findLicenseFile, so a file created or deleted
 * between calls changes the answer. When the file is null or missing, the text, path and license
 * are all null.
 */
open class FileLicenseProvider(
    private val file: File?,
) : LicenseProvider() {
    fun findLicenseFile(): File? = file?.takeIf(File::exists)

    override fun describe(): String? =
        findLicenseFile()?.let { "license loaded from ${it.toURI()}" } ?: "no license found (no file at ${file?.toURI()})"

    override fun getLicenseText(): String? = findLicenseFile()?.readText()

    override fun getLicensePath(): String? = findLicenseFile()?.absolutePath

    override fun fetchLicense(
        publicKey: PublicKey,
        context: LicenseLoaderContext?,
    ): LicenseV3? = findLicenseFile()?.let { LicenseLoader.loadFile(it, publicKey) }
}
