/*
 * A list of values, written as a JSON-style array.
 */
package io.ralraro.core.value

data class JSONArrayValue(val list: List<Value>) : Value {
    override fun toStringLiteral(): String = list.joinToString(", ", "[", "]") { it.toStringLiteral() }
}
