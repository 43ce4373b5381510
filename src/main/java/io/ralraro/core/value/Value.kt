/*
 * A value met or made while matching, with its literal text.
 */
package io.ralraro.core.value

interface Value {
    fun toStringLiteral(): String
}
