/*
 * A pattern that values are matched against, generated from and compared with. The defaults fit
 * patterns with no variants, no negative candidates and no reference to resolve.
 */
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Leaves typeName, pattern, both matches methods and generate to each implementation and gives the
 * other members defaults. newBasedOn with a row wraps each pattern from the resolver-only
 * newBasedOn in a HasValue labelled with its type name. encompasses resolves the other pattern one
 * hop and then requires it to equal this one.
 */
interface Pattern {
    val typeName: String
    val pattern: Any
    val typeAlias: String? get() = null

    fun parse(value: String, resolver: Resolver): Value = StringValue(value)

    fun matches(sampleData: Value?, resolver: Resolver): Result

    fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value>

    fun generate(resolver: Resolver): Value

    fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> =
        newBasedOn(resolver).map { HasValue(it, "is ${it.typeName}") }

    fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)

    fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)

    fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration,
    ): Sequence<ReturnValue<Pattern>> = emptySequence()

    /**
     * Data classes such as ExactValuePattern compare by content here, so an equal pattern built
     * elsewhere still passes; any other difference fails with one fixed message.
     */
    fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: TypeStack,
    ): Result =
        when (val other = otherPattern.resolvedHop(otherResolver)) {
            this -> Result.Success()
            else -> Result.Failure("Compatibility could not be established between $typeName and ${other.typeName}")
        }

    fun resolvedHop(resolver: Resolver): Pattern = this
}
