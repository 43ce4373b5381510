/*
 * Holds a loaded license's terms and enforces them each time it is used. Every utilize call checks
 * the start and end dates, then counts down an atomic remaining limit unless the license is
 * unlimited. Listeners registered on the instance are notified after every utilize attempt,
 * whether it succeeded or threw. blowUpIfLimitWillBeBreached checks a count supplied by the caller
 * instead of the internal counter. Equality and hashing include the live remaining count, so two
 * equal instances differ once one of them is utilized.
 */
package io.ralraro.license.core.support

import io.ktor.http.Url
import io.ralraro.commons.logging.RalraroLogger
import io.ralraro.license.core.LicenseExpiredException
import io.ralraro.license.core.LicenseNotYetValidException
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseUtilizationListener
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.ProductType
import io.ralraro.license.core.UserType
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Details of a loaded license, with date validation and rate-limit tracking.
 */
open class LicenseDetails(
    val licensee: String,
    val startDate: Instant,
    val duration: Duration,
    val licenseType: LicenseType,
    rateLimit: Int,
    val organisationId: String,
    val insightsServerURL: Url,
    val licenseId: UUID,
    val userType: UserType,
) {
    val logger = RalraroLogger.getLogger(javaClass)

    /**
     * Service accounts are always unlimited, whatever value was signed. For other user types the
     * constructor value is kept, and UNLIMITED (-1) there also means no cap.
     */
    val rateLimit: Int =
        when (userType) {
            UserType.SERVICE_ACCOUNT -> UNLIMITED
            else -> rateLimit
        }

    /**
     * Starts from the constructor argument, not the adjusted property above. Unlimited licenses
     * never decrement it, so its value only matters for limited ones.
     */
    internal val remainingLimit: AtomicInteger = AtomicInteger(rateLimit)
    val remainingLimitValue: Int
        get() = remainingLimit.get()

    /**
     * Computed on each read, so it always equals startDate plus duration.
     */
    val endDate: Instant
        get() = startDate.plus(duration)

    /**
     * CopyOnWriteArrayList lets notification walk a snapshot while other threads register or clear
     * listeners. addIfAbsent keeps one entry per equal listener.
     */
    private val utilizationListeners = CopyOnWriteArrayList<LicenseUtilizationListener>()

    fun registerUtilizationListener(listener: LicenseUtilizationListener) {
        utilizationListeners.addIfAbsent(listener)
    }

    fun addUtilizationListeners(listeners: Collection<LicenseUtilizationListener>) {
        listeners.forEach { registerUtilizationListener(it) }
    }

    fun clearUtilizationListeners() {
        utilizationListeners.clear()
    }

    /**
     * Each listener receives this instance as a LicenseV3. Exceptions are logged and swallowed, so
     * one failing listener neither stops the rest nor hides the outcome of utilize.
     */
    fun notifyUtilizationListenersFromResolver() {
        utilizationListeners.forEach { listener ->
            try {
                listener.onAfterUtilize(this as LicenseV3)
            } catch (e: Exception) {
                logger.warn("Utilization listener threw an exception. Ignoring.", e)
            }
        }
    }

    val isOSS get() = licenseType == LicenseType.OSS

    val isTrialOrCommercial get() = !isOSS

    fun utilize(productToUtilize: LicensedProduct) {
        try {
            utilizeOnce(productToUtilize)
        } finally {
            notifyUtilizationListenersFromResolver()
        }
    }

    private fun utilizeOnce(product: LicensedProduct) {
        validateDates()
        if (isUnlimitedLicense) {
            logger.trace("Utilizing license for product {}. Remaining limit after utilization: {}", product, remainingRateLimitToString())
            return
        }

        // getAndDecrement returns the value before decrementing. With a limit of 2, calls see 2
        // and 1 and pass. The third call sees 0 and throws, but the counter still drops to -1, and
        // each later rejected call lowers it further.
        val currentValue = remainingLimit.getAndDecrement()
        logger.trace("Utilizing license for product {}. Remaining limit after utilization: {}", product, remainingRateLimitToString())
        if (currentValue <= 0) {
            throw LicenseRateLimitExceededException(rateLimit, licenseType, product)
        }
    }

    fun remainingRateLimitToString(): String = if (rateLimit == UNLIMITED) "unlimited" else remainingLimitValue.toString()

    fun blowUpIfLimitWillBeBreached(
        cumulativeUsage: Int,
        product: LicensedProduct,
    ) {
        // Unlike utilize, this check leaves remainingLimit untouched and notifies no listeners.
        validateDates()

        if (isUnlimitedLicense) return

        // The comparison is strict. With a limit of 100, a cumulative usage of 100 passes and 101
        // throws.
        if (cumulativeUsage > rateLimit) {
            throw LicenseRateLimitExceededException(rateLimit, licenseType, product)
        }
    }

    override fun toString(): String {
        // These locals shadow the properties with their formatted text.
        val startDate = utcDateFormatter.format(this.startDate)
        val endDate = utcDateFormatter.format(this.endDate)
        val rateLabel = if (isUnlimitedLicense) "Unlimited" else rateLimit.toString()

        return buildString {
            append("Licensed to: $licensee\n")
            append("Start date: $startDate\n")
            append("Expiry date: $endDate\n")
            append("License type: $licenseType\n")
            append("Rate limit: $rateLabel\n")
            append("Organisation ID: $organisationId\n")
            append("Insights server: $insightsServerURL\n")
            append("License ID: $licenseId\n")
        }
    }

    /**
     * Determines if this license should be loaded for the current product.
     * - OSS licenses only work for OPEN_SOURCE
     * - Trial licenses only work for COMMERCIAL
     * - Enterprise licenses work for all products
     */
    internal fun shouldLoadFor(productType: ProductType): Boolean =
        when (licenseType) {
            LicenseType.OSS -> productType == ProductType.OPEN_SOURCE
            LicenseType.TRIAL -> productType == ProductType.COMMERCIAL
            LicenseType.ENTERPRISE -> true
        }

    /**
     * Checks if this license is compatible with the given product type.
     */
    internal fun compatibleWith(currentProductType: ProductType): Boolean = !isOSS || currentProductType != ProductType.COMMERCIAL

    val isUnlimitedLicense: Boolean
        get() = rateLimit == UNLIMITED

    /**
     * Both bounds are inclusive. The exact start instant passes isBefore, and the exact end
     * instant passes because isExpired uses the strict isAfter.
     */
    fun validateDates(now: Instant = Instant.now()) {
        if (now.isBefore(startDate)) throw LicenseNotYetValidException(startDate)
        if (isExpired(now)) throw LicenseExpiredException(endDate)
    }

    fun isExpired(now: Instant = Instant.now()): Boolean = now.isAfter(endDate)

    fun isNotExpired(now: Instant = Instant.now()): Boolean = !isExpired(now)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LicenseDetails) return false

        if (rateLimit != other.rateLimit) return false
        if (licensee != other.licensee) return false
        if (startDate != other.startDate) return false
        if (duration != other.duration) return false
        if (licenseType != other.licenseType) return false
        if (organisationId != other.organisationId) return false
        if (insightsServerURL != other.insightsServerURL) return false
        if (licenseId != other.licenseId) return false
        if (userType != other.userType) return false
        // The mutable remaining count is part of equality, so two licenses with identical terms
        // differ once one has been utilized more.
        if (remainingLimit.get() != other.remainingLimit.get()) return false

        return true
    }

    /**
     * Uses the same fields as equals, including the live remaining count, so the hash changes
     * whenever a limited license is utilized.
     */
    override fun hashCode(): Int {
        var result = rateLimit
        result = 31 * result + licensee.hashCode()
        result = 31 * result + startDate.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + licenseType.hashCode()
        result = 31 * result + organisationId.hashCode()
        result = 31 * result + insightsServerURL.hashCode()
        result = 31 * result + licenseId.hashCode()
        result = 31 * result + userType.hashCode()
        result = 31 * result + remainingLimit.get()
        return result
    }
}
