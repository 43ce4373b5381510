/*
 * Thrown when a use would take a license past its rate limit.
 */
package io.ralraro.license.core

class LicenseRateLimitExceededException(
    rateLimit: Int,
    licenseType: LicenseType,
    product: LicensedProduct,
) : RuntimeException("The $licenseType license allows $rateLimit uses of $product, and that limit has been reached.")
