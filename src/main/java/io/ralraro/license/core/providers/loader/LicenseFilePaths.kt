/*
 * Works out the license store location once, when the object is initialized: the ralraro.db.file
 * property if set, else .ralraro/license.json in the home directory.
 */
package io.ralraro.license.core.providers.loader

import java.io.File

object LicenseFilePaths {
    private val dbFileOverride =
        System.getProperty("ralraro.db.file")
    private val defaultLicenseFile =
        File(System.getProperty("user.home"), ".ralraro/license.json")
    val licenseFile: File =
        dbFileOverride?.let(::File) ?: defaultLicenseFile
}
