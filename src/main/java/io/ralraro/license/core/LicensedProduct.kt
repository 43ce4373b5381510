/*
 * A product that a license use is counted for, known by its name.
 */
package io.ralraro.license.core

data class LicensedProduct(
    val name: String,
) {
    override fun toString(): String = name
}
