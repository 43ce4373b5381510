/*
 * The text of an XML CDATA section.
 */
package io.ralraro.core.value

data class CDATAValue(val string: String) : Value {
    override fun toStringLiteral(): String = string
}
