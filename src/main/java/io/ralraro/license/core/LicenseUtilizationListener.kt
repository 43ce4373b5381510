/*
 * Told after every attempt to utilize a license, whether the attempt succeeded or not.
 */
package io.ralraro.license.core

fun interface LicenseUtilizationListener {
    fun onAfterUtilize(license: LicenseV3)
}
