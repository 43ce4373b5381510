/*
 * Matches any one of a list of values. Its negative candidates are the members' upper- and
 * lower-case spellings that are not themselves members.
 */
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.constraintMismatchResult
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Membership is decided by the values' own equals, so a StringValue member accepts any StringValue
 * with the same text. A value of another kind, or null, fails with a message listing every
 * member's literal. negativeBasedOn turns the members' case variants into exact-value patterns.
 */
data class EnumPattern(val values: List<Value>) : ScalarType {
    override val typeName: String get() = "enum"
    override val pattern: Any get() = values

    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        when (sampleData) {
            in values -> Result.Success()
            else -> constraintMismatchResult(
                "one of ${values.joinToString { it.toStringLiteral() }}",
                sampleData,
                resolver.mismatchMessages,
            )
        }

    /**
     * Throws NoSuchElementException when values is empty, since random() has nothing to pick from.
     */
    override fun generate(resolver: Resolver): Value = values.random()

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration,
    ): Sequence<ReturnValue<Pattern>> {
        val literals = values.map { it.toStringLiteral() }
        // For members Yes and YES the spellings are YES, yes, YES, yes; distinct leaves YES and
        // yes, and the filter drops YES, so yes is the only negative.
        return literals.asSequence()
            .flatMap { sequenceOf(it.uppercase(), it.lowercase()) }
            .distinct()
            .filter { it !in literals }
            .map { HasValue(ExactValuePattern(StringValue(it, true)), "is set to '$it', which is not in the enum") }
    }
}
