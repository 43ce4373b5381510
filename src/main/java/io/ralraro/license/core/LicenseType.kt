/*
 * The kinds of license: OSS for open-source use, TRIAL for a time-boxed commercial trial, and
 * ENTERPRISE for every product.
 */
package io.ralraro.license.core

enum class LicenseType {
    OSS,
    TRIAL,
    ENTERPRISE,
}
