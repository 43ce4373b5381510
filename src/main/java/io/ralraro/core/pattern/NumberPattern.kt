/*
 * Matches numbers within optional lower and upper bounds, each inclusive unless marked exclusive.
 * A null bound means no bound on that side.
 */
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.constraintMismatchResult
import io.ralraro.core.dataTypeMismatchResult
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value
import java.math.BigDecimal

/**
 * Only a NumberValue can pass; its number is checked against each bound through order, whose sign
 * alone decides, and any other value fails as a data type mismatch. The pattern text is also the
 * expected text of a range failure. generate picks its number by a fixed rule, with no randomness.
 */
data class NumberPattern(
    val minimum: BigDecimal? = null,
    val maximum: BigDecimal? = null,
    val exclusiveMinimum: Boolean = false,
    val exclusiveMaximum: Boolean = false,
) : ScalarType {
    override val typeName: String get() = "number"
    /**
     * For an exclusive minimum of 2 and no maximum this reads "number in (2, inf]".
     */
    override val pattern: String
        get() = "number in ${if (exclusiveMinimum) "(" else "["}${minimum ?: "-inf"}, " +
            "${maximum ?: "inf"}${if (exclusiveMaximum) ")" else "]"}"

    override fun parse(value: String, resolver: Resolver): Value =
        NumberValue(value.toBigDecimalOrNull() ?: throw ContractException("'$value' is not a number."))

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is NumberValue) return dataTypeMismatchResult(this, sampleData, resolver.mismatchMessages)
        val number = sampleData.number
        // With minimum 2 and exclusiveMinimum, the number 2 gives order 0, which fails it > 0,
        // while a BigDecimal 2.5 gives 1 and passes.
        val aboveMinimum = minimum == null || order(number, minimum).let { if (exclusiveMinimum) it > 0 else it >= 0 }
        val belowMaximum = maximum == null || order(number, maximum).let { if (exclusiveMaximum) it < 0 else it <= 0 }
        return if (aboveMinimum && belowMaximum) {
            Result.Success()
        } else {
            constraintMismatchResult(pattern, sampleData, resolver.mismatchMessages)
        }
    }

    // The sign tells how the number lies to the bound; NaN compares as neither above nor below.
    private fun order(number: Number, bound: BigDecimal): Double =
        if (number is BigDecimal) number.compareTo(bound).toDouble() else number.toDouble() - bound.toDouble()

    override fun generate(resolver: Resolver): Value =
        NumberValue(
            when {
                // For minimum 1 and maximum 4 this yields 2.5; divide without a MathContext cannot
                // throw here, because half of a finite decimal always terminates.
                minimum != null && maximum != null -> (minimum + maximum).divide(BigDecimal(2))
                minimum != null -> minimum + BigDecimal.ONE
                maximum != null -> maximum - BigDecimal.ONE
                else -> BigDecimal.ZERO
            }
        )
}
