/*
 * Versions the stored license record format: Jackson writes each constant as its lowercase name
 * and reads it back by name, ignoring case.
 */
package io.ralraro.license.core.support

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class LicenseVersion {
    V1,
    ;

    @JsonValue
    fun toJsonValue(): String = name.lowercase()

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromName(value: String): LicenseVersion = entries.first { it.name.equals(value, ignoreCase = true) }
    }
}
