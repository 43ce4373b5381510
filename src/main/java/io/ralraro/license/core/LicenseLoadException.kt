/*
 * Thrown when license text cannot be read, is not validly signed, or lacks a required field.
 */
package io.ralraro.license.core

class LicenseLoadException(
    message: String,
) : RuntimeException(message)
