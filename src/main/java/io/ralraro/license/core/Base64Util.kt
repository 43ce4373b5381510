/*
 * Decodes the Base64 text of keys and licenses. The text may be wrapped in -----BEGIN <label>-----
 * and -----END <label>----- lines; those and any whitespace are dropped before decoding.
 */
package io.ralraro.license.core

import java.util.Base64

object Base64Util {
    fun decode(
        text: String,
        label: String,
    ): ByteArray =
        Base64.getDecoder().decode(
            text
                .replace("-----BEGIN $label-----", "")
                .replace("-----END $label-----", "")
                .filterNot(Char::isWhitespace),
        )
}
