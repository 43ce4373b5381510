/*
 * Keeps a signed license cached in a local file store and decides on each fetch whether to serve
 * it as is, check it with the license server, or get a new one. fetchLicense reads the stored
 * record, checks expiry with the public key, then compares the time since last validation against
 * maxAge. Expired licenses go through refreshSynchronously before anything is returned, while
 * stale ones are returned at once as the same refresh runs on a daemon thread. Every refresh ends
 * in saveLicense, which writes text, status and the check time back to the store, or in deleting
 * the store when the license is revoked.
 */
package io.ralraro.license.core.providers.loader

import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.support.LicenseFileStore
import io.ralraro.license.core.support.LicenseLoader
import io.ralraro.license.core.support.LicenseRecord
import io.ralraro.license.core.support.LicenseStatus
import io.ralraro.license.core.support.LicenseStatusChecker
import io.ralraro.license.core.support.client.LicenseServerClient
import java.io.File
import java.security.PublicKey
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors

/**
 * maxAge sets how long after its last validation a license counts as fresh; with the 24 hour
 * default, a record validated at 10:00 stays fresh until 10:00 the next day.
 */
class DatabaseLicenseProvider(
    val licenseFile: File = LicenseFilePaths.licenseFile,
    val maxAge: Duration = Duration.ofHours(24)
) : LicenseProvider() {
    /**
     * readRecord calls load on every use, so describe, getLicenseText and validatedAt each query
     * the store afresh instead of holding a record in this class.
     */
    private val database = LicenseFileStore(licenseFile)

    override fun describe(): String? {
        // Tells apart three cases: a readable record, a file that exists but yields no record, and
        // no file at all.
        return if (readRecord() != null) {
            "license loaded from ${licenseFile.toURI()}"
        } else if (licenseFile.exists()) {
            "no license found (db file exists but no license record at ${licenseFile.toURI()})"
        } else {
            "no license found (db file does not exist: ${licenseFile.toURI()})"
        }
    }

    override fun getLicenseText(): String? = readRecord()?.text

    override fun getLicensePath(): String? = licenseFile.absolutePath

    /**
     * Synchronized so that concurrent callers on one instance do not interleave reads, server
     * fetches and saves.
     */
    @Synchronized
    override fun fetchLicense(publicKey: PublicKey, context: LicenseLoaderContext?): LicenseV3? {
        // Any value other than a case-insensitive "true" leaves V3 checking on; an unset property
        // gives null, which is also not equal to true.
        val v3Disabled = System.getProperty("ralraro.license.v3.disabled")?.toBoolean() == true
        if (v3Disabled) {
            logger().info("Ralraro V3 license checking is disabled via system property 'ralraro.license.v3.disabled'.")
            return null
        }

        // With no file there is nothing to refresh and no server fetch is tried here; a null
        // context also returns null, because the server URL and the clock come from it.
        if (!licenseFile.exists()) return null
        val loaderContext = context ?: return null
        val licenseServerUrl = loaderContext.licenseServerURL
        val now = loaderContext.now
        val record = readRecord()

        // Expired licenses are refreshed synchronously; stale but valid ones are refreshed in the background.
        return when {
            // Reached only when the file exists but holds no record, because a missing file
            // already returned null above.
            record == null -> {
                logger().info("No license file found, requesting new license from server: {}", licenseServerUrl)
                fetchFromServer(publicKey, loaderContext)
            }

            // Expiry is checked before freshness, so a license validated minutes ago but already
            // past its expiry still takes the blocking refresh path.
            LicenseLoader.load(record.text, publicKey).isExpired(now) -> {
                logger().info("License is expired, forcing synchronous refresh")
                refreshSynchronously(record, publicKey, now)
            }

            // With maxAge 24h and validatedAt 10:00, a call at 09:00 the next day sees 23h and
            // returns the cached license with no server call; a call at 11:00 sees 25h and falls
            // to the else branch.
            isFresh(now) -> {
                logger().info("License is fresh (validated {} ago), returning cached license.", timeSinceValidation(now))
                LicenseLoader.load(record.text, publicKey)
            }

            else -> {
                logger().info(
                    "License needs refresh (validated {} ago), returning license while refreshing in background.",
                    timeSinceValidation(now)
                )
                // The refresh captures this call's now, so the record it saves carries that
                // instant rather than the time the background check finishes.
                refreshInBackground(record, publicKey, now)
                LicenseLoader.load(record.text, publicKey)
            }
        }
    }

    private fun readRecord(): LicenseRecord? = database.load()
    private fun isFresh(now: Instant): Boolean = timeSinceValidation(now) <= maxAge

    /**
     * If now is earlier than validatedAt the duration is negative, which is below maxAge and so
     * still counts as fresh.
     */
    private fun timeSinceValidation(now: Instant): Duration = Duration.between(validatedAt, now)

    /**
     * Reads the store again instead of reusing the record fetchLicense holds; it is only reached
     * after fetchLicense has seen a non-null record.
     */
    private val validatedAt: Instant
        get() = readRecord()!!.validatedAt

    /**
     * On success the server text is loaded with the key, stored as valid with the context's now,
     * and returned; on failure nothing is written and null is returned.
     */
    fun fetchFromServer(publicKey: PublicKey, loaderContext: LicenseLoaderContext): LicenseV3? {
        val licenseText =
            LicenseServerClient(loaderContext.licenseServerURL).fetch(
                loaderContext.maxAttempts,
                loaderContext.intervalMilliSeconds
            )
        if (licenseText != null) {
            logger().info("Successfully obtained new license from server, saving to DB")
            return saveLicense(licenseText, publicKey, LicenseStatus.ValidLicenseStatus(), loaderContext.now)
        }
        logger().error("Failed to obtain license from server. Falling back to default classpath license.")
        return null
    }

    /**
     * The text is loaded before it is saved, so if LicenseLoader.load throws, the store is left
     * untouched.
     */
    private fun saveLicense(text: String, publicKey: PublicKey, status: LicenseStatus, now: Instant): LicenseV3 {
        val license = LicenseLoader.load(text, publicKey)
        database.save(text, status, now)
        logger().printlnSuccess("License successfully saved in ${licenseFile.absolutePath}")
        return license
    }

    /**
     * Maps the server's verdict onto the store: valid or current keeps the existing text but
     * rewrites status and time, refreshed stores the server's new text, revoked deletes the store,
     * and unknown leaves the store unchanged and returns null.
     */
    private fun refreshSynchronously(record: LicenseRecord, publicKey: PublicKey, now: Instant): LicenseV3? {
        val status = checkStatus(record.text, publicKey)

        when (status) {
            is LicenseStatus.ValidLicenseStatus, is LicenseStatus.CurrentLicenseStatus -> {
                logger().info("License status OK. Updating DB with current license text.")
                return saveLicense(record.text, publicKey, status, now)
            }

            is LicenseStatus.RefreshedLicenseStatus -> {
                val license = LicenseLoader.load(status.licenseText, publicKey)
                if (license.isExpired(now)) {
                    logger().error("Refreshed license is still expired, saving the license and moving on.")
                    return saveLicense(status.licenseText, publicKey, status, now)
                }
                logger().info("Synchronous license check returned valid refreshed license. Updating DB with new license and returning it.")
                return saveLicense(status.licenseText, publicKey, status, now)
            }

            is LicenseStatus.RevokedLicenseStatus -> {
                logger().warn("License revoked by server. Deleting license file.")
                database.delete()
                return null
            }

            is LicenseStatus.UnknownLicenseStatus -> {
                logger().warn("License status unknown from server. Will retry until grace period expires.")
                return null
            }
        }
    }

    private fun refreshInBackground(record: LicenseRecord, publicKey: PublicKey, now: Instant) {
        logger().info("Checking license status with server in background thread.")
        // Each call makes its own single-thread executor and the task shuts it down in finally, so
        // the thread ends after one refresh; the daemon flag stops it from keeping the JVM alive
        // if the refresh is still running at exit.
        Executors.newSingleThreadScheduledExecutor(::newDaemonThread).apply {
            submit {
                try {
                    refreshSynchronously(record, publicKey, now)
                } catch (e: Exception) {
                    logger().error("Error during async license refresh: ", e)
                } finally {
                    shutdown()
                }
            }
        }
    }

    /**
     * Any parsing or server error becomes UnknownLicenseStatus, so refreshSynchronously keeps the
     * stored record instead of deleting or overwriting it.
     */
    private fun checkStatus(text: String, publicKey: PublicKey): LicenseStatus {
        return try {
            val license = LicenseLoader.load(text, publicKey)
            logger().info("Validating license with server using LicenseV3.")
            LicenseStatusChecker.check(license)
        } catch (e: Exception) {
            logger().error("Error parsing license or checking status with server.", e)
            LicenseStatus.UnknownLicenseStatus("Error parsing license or checking status: ${e.message}")
        }
    }

    private fun newDaemonThread(runnable: Runnable): Thread {
        return Thread(runnable).apply {
            isDaemon = true
        }
    }
}
