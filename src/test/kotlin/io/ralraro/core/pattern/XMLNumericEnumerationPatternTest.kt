/*
 * Checks matching, generation and comparison of XSD numeric enumerations, and the rules under them.
 */
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.CDATAValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Builds each pattern through enumeration, which passes the base type with an xs: prefix as the
 * name seen in failures such as "Expected xs:decimal enumeration". It adds no facets or inherited
 * enumeration unless given. The shared Resolver keeps the default "Expected …, actual was …"
 * wording that the message assertions rely on.
 */
class XMLNumericEnumerationPatternTest {
    private val resolver = Resolver()

    private fun enumeration(
        vararg literals: String,
        baseType: String = "decimal",
        constraints: NumberPattern = NumberPattern(),
        inherited: XMLNumericEnumerationPattern? = null,
    ) = XMLNumericEnumerationPattern.from(baseType, "xs:$baseType", literals.toSet(), constraints, inherited)

    @Test
    fun `matches a value by number and joins text and CDATA fragments`() {
        val pattern = enumeration("1.50", "2")
        // The sample 1.5 is accepted against the declared 1.50, so comparison is by number, not by
        // spelling.
        assertTrue(pattern.matches(StringValue("1.5"), resolver).isSuccess())
        // A text that is wholly a {{amount}} placeholder is accepted without being read as a
        // number.
        assertTrue(pattern.matches(StringValue("{{amount}}"), resolver).isSuccess())
        fun report(value: Value) = pattern.matches(value, resolver).reportString()
        assertEquals("Expected one of 1.50, 2, actual was 3", report(StringValue("3")))
        assertEquals("'abc' is not a valid xs:decimal literal.", report(StringValue("abc")))
        // A NumberValue is refused as the wrong kind even though its number 2 is a member.
        assertEquals("Expected xs:decimal enumeration, actual was NumberValue 2", report(NumberValue(2)))

        // The text "1." and the CDATA "50" are joined into 1.50 before reading, and both are
        // consumed.
        val joined = pattern.matches(listOf(StringValue("1."), CDATAValue("50")), resolver)
        assertTrue(joined.result.isSuccess())
        assertEquals(emptyList(), joined.remainder)
        // Reading stops at the NumberValue, so only the text "2" is consumed and NumberValue(1) is
        // left over.
        val mixed = pattern.matches(listOf(StringValue("2"), NumberValue(1)), resolver)
        assertTrue(mixed.result.isSuccess())
        assertEquals(listOf<Value>(NumberValue(1)), mixed.remainder)
        assertFalse(pattern.matches(emptyList(), resolver).result.isSuccess())
    }

    @Test
    fun `from refuses bad literals, literals outside the facets and outside an inherited enumeration`() {
        val report = assertFailsWith<ContractException> { enumeration("1e2") }.failure().reportString()
        assertEquals(
            "Invalid XSD enumeration member '1e2' for 'xs:decimal'.\n'1e2' is not a valid xs:decimal literal.",
            report,
        )
        // 11 breaks the maximum facet of 10, so the literal is refused when the pattern is built,
        // not when matching.
        assertFailsWith<ContractException> { enumeration("11", constraints = NumberPattern(maximum = BigDecimal.TEN)) }

        val inherited = enumeration("1", "2")
        // +2.0 reads as the inherited member 2, so it is accepted and the pattern has one member,
        // hence one variant.
        assertEquals(1, enumeration("+2.0", inherited = inherited).newBasedOn(resolver).count())
        val outside = assertFailsWith<ContractException> { enumeration("3", inherited = inherited) }
        assertContains(outside.failure().reportString(), "outside the inherited enumeration of xs:decimal")
    }

    @Test
    fun `generates declared literals, one variant per member and only rejected negatives`() {
        val pattern = enumeration("1.50", "1.5", "2")
        assertContains(setOf("1.50", "2"), (pattern.generate(resolver) as StringValue).string)

        val variants = pattern.newBasedOn(Row(), resolver).map { it as HasValue }.toList()
        // The two spellings of 1.5 give one variant, which is named by the first declared
        // spelling.
        assertEquals(listOf("is set to '1.50' from enum", "is set to '2' from enum"), variants.map { it.message })
        assertTrue(variants[0].value.matches(StringValue("1.5"), resolver).isSuccess())
        assertFalse(variants[0].value.matches(StringValue("2"), resolver).isSuccess())

        // "1E2" is spelled outside the enumeration but is the member 100, so it is no negative.
        val doubles = enumeration("1e2", "INF", baseType = "double")
        val negatives = doubles.negativeBasedOn(Row(), resolver, NegativePatternConfiguration())
            .map { (it as HasValue).value }
        // inf fails the xs:double lexical rule, which accepts INF only in upper case, so it is the
        // one real negative.
        assertEquals(listOf<Any?>(ExactValuePattern(StringValue("inf"))), negatives.toList())
    }

    @Test
    fun `encompasses exact values and subsets of the same base type, and checks members against facets`() {
        val pattern = enumeration("1.50", "2")
        fun encompasses(other: Pattern) = pattern.encompasses(other, resolver, resolver, TypeStack()).isSuccess()
        // 2.0 equals the member 2 as a number, so an exact value spelled differently is still
        // encompassed.
        assertTrue(encompasses(ExactValuePattern(StringValue("2.0"))))
        assertFalse(encompasses(ExactValuePattern(StringValue("3"))))
        assertTrue(encompasses(enumeration("1.5")))
        assertFalse(encompasses(enumeration("1.5", "3")))
        // The number 2 is a member, but an enumeration of the integer base type is not encompassed
        // by a decimal one.
        assertFalse(encompasses(enumeration("2", baseType = "integer")))
        assertFalse(encompasses(NumberPattern()))

        assertTrue(pattern.fitsWithinNumberPattern(NumberPattern(maximum = BigDecimal("2")), resolver).isSuccess())
        // With an exclusive minimum of 2 each member gives its own failure, reported with its
        // declared spelling 1.50, and the failures are joined by a newline.
        assertEquals(
            "Expected number in (2, inf], actual was 1.50\nExpected number in (2, inf], actual was 2",
            pattern.fitsWithinNumberPattern(NumberPattern(BigDecimal("2"), exclusiveMinimum = true), resolver)
                .reportString(),
        )
    }
}
