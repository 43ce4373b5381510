/*
 * A text value. Text wholly of the form {{name}} is a template placeholder. Equality is by the
 * text alone; fromPattern only records that a pattern made the value rather than a sample.
 */
package io.ralraro.core.value

class StringValue(val string: String, val fromPattern: Boolean = false) : Value {
    override fun toStringLiteral(): String = string

    fun hasSupportedTemplate(): Boolean = TEMPLATE.matches(string)

    override fun equals(other: Any?): Boolean = other is StringValue && other.string == string

    override fun hashCode(): Int = string.hashCode()

    override fun toString(): String = string

    companion object {
        private val TEMPLATE = Regex("""\{\{[^{}]+}}""")
    }
}
