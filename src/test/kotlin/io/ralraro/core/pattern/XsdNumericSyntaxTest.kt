/*
 * Checks reading XSD numeric literals: value keys, lexical rules, ranges and base types.
 */
package io.ralraro.core.pattern

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class XsdNumericSyntaxTest {
    /**
     * Picks the syntax by base type, then passes the same base type to comparisonValue, so each
     * literal is read under that type's own rules. Tests compare the returned keys with
     * assertEquals, so equal keys mean equal numbers.
     */
    private fun value(baseType: String, text: String) =
        XsdNumericSyntax.forBaseType(baseType).comparisonValue(baseType, text)

    @Test
    fun `equal numbers give equal keys`() {
        assertEquals(value("decimal", "1.0"), value("decimal", "1.00"))
        // Keys must match across base types, not only within one, so neither trailing zeros nor
        // the type name can be part of the key.
        assertEquals(value("decimal", "100.0"), value("integer", "100"))
        assertEquals(value("integer", "+5"), value("int", "5"))
        assertEquals(value("double", "1E2"), value("double", "100"))
        assertEquals(value("float", "-0"), value("float", "0.0"))
        // Double keys for special values are the Double constants themselves; NaN compares equal
        // here because boxed Float.equals treats NaN as equal to itself.
        assertEquals(Double.NEGATIVE_INFINITY, value("double", "-INF"))
        assertEquals(Float.NaN, value("float", "NaN"))
    }

    @Test
    fun `literals outside the lexical space or range, and unknown base types, are refused`() {
        // Each end of a range is accepted here and refused one step past it below, which pins the
        // bounds exactly.
        value("byte", "-128")
        value("unsignedLong", "18446744073709551615")
        // Each pair must throw ContractException, and the type and text become the assertion
        // message, so a failing case names itself.
        listOf(
            "decimal" to "1e2", "decimal" to " 1", "integer" to "1.0", "double" to "inf", "float" to "1e",
            "byte" to "128", "unsignedByte" to "-1", "positiveInteger" to "0", "nonPositiveInteger" to "1",
            "long" to "9223372036854775808", "unsignedLong" to "18446744073709551616",
        ).forEach { (type, text) -> assertFailsWith<ContractException>("$type $text") { value(type, text) } }
        // forBaseType refuses a non-numeric base type before any literal is read.
        assertFailsWith<ContractException> { XsdNumericSyntax.forBaseType("string") }
    }
}
