/*
 * Words a mismatch failure from what was expected and what came.
 */
package io.ralraro.core

fun interface MismatchMessages {
    fun mismatchMessage(expected: String, actual: String): String
}
