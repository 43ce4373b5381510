/*
 * A numeric value.
 */
package io.ralraro.core.value

/**
 * Equality follows number's own equals, so NumberValue(2) and NumberValue(2.0) differ.
 */
data class NumberValue(val number: Number) : Value {
    override fun toStringLiteral(): String = number.toString()
}
