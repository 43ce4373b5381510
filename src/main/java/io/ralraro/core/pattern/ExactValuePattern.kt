/*
 * Matches exactly one value and generates it.
 */
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.constraintMismatchResult
import io.ralraro.core.value.Value

/**
 * Compares by the held value's equals and reports a failure naming the expected literal; generate
 * hands back the very value the pattern holds.
 */
data class ExactValuePattern(override val pattern: Value) : ScalarType {
    override val typeName: String get() = "exact value ${pattern.toStringLiteral()}"

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        when (sampleData) {
            pattern -> Result.Success()
            else -> constraintMismatchResult(pattern.toStringLiteral(), sampleData, resolver.mismatchMessages)
        }

    override fun generate(resolver: Resolver): Value = pattern
}
