/*
 * Searches a directory tree for a license file by name and gives the first match to
 * FileLicenseProvider when the provider is built.
 */
package io.ralraro.license.core.providers.loader

import java.io.File
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes

class DiscoveredLicenseProvider(
    private val directory: String = System.getProperty("user.dir") + "/.ralraro/repos",
    private val fileName: String = "ralraro-license.txt",
) : FileLicenseProvider(findFirstFile(directory, fileName)) {

    companion object {
        /**
         * The search runs once, inside the superclass constructor argument, so files added later
         * do not change that argument; with no match the superclass receives null.
         */
        private fun findFirstFile(directory: String, fileName: String): File? {
            return findAllFiles(directory, fileName).firstOrNull()
        }

        private fun findAllFiles(directory: String, fileName: String): Array<File> {
            return try {
                // Walks to unlimited depth and matches only the last path segment exactly, so a
                // file with that name at any level counts; which match comes first follows the
                // walk order, with no sorting.
                Files.find(
                    Paths.get(directory),
                    Int.MAX_VALUE,
                    { path: Path, _: BasicFileAttributes -> path.fileName.toString() == fileName }
                ).map(Path::toFile).toList().toTypedArray()
            } catch (e: NoSuchFileException) {
                // A missing start directory gives no matches instead of an exception.
                emptyArray()
            }
        }
    }

    override fun describe(): String {
        val file = findLicenseFile()
        return if (file != null) {
            "license loaded from discovered file: ${file.toURI()}"
        } else {
            "no license found (no '$fileName' under '$directory')"
        }
    }
}
