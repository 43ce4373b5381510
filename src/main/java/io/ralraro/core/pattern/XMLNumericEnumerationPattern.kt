/*
 * Checks, generates and compares XML values against an enumeration of numeric literals declared
 * for an XSD numeric base type. Each member is stored as its parsed comparison value together with
 * the literal text it was declared with. Matching parses the sample text the same way and looks up
 * the resulting value, so a sample is accepted by number rather than by spelling. Generation and
 * variants emit the stored literal text. Instances come only from the companion factory, which
 * validates every literal before building the map.
 */
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.constraintMismatchResult
import io.ralraro.core.dataTypeMismatchResult
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.CDATAValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * The members map keeps declaration order, and each comparison value appears at most once, mapped
 * to the first literal that produced it.
 */
@ConsistentCopyVisibility
data class XMLNumericEnumerationPattern private constructor(
    private val baseType: String,
    private val members: Map<Number, String>
) : ScalarType {
    override val typeName: String get() = "xs:$baseType enumeration"
    override val pattern: String get() = "$typeName (${members.values.joinToString()})"
    override var typeAlias: String? = null
        private set

    override fun parse(value: String, resolver: Resolver): Value = StringValue(value, true)

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is StringValue) return dataTypeMismatchResult(this, sampleData, resolver.mismatchMessages)
        // Template placeholders are accepted here without being parsed as numbers.
        if (sampleData.hasSupportedTemplate()) return Result.Success()

        // A literal the base-type syntax cannot parse becomes a failure result instead of an
        // exception escaping from matches.
        val value = try {
            XsdNumericSyntax.forBaseType(baseType).comparisonValue(baseType, sampleData.string)
        } catch (contractException: ContractException) {
            return contractException.failure()
        }

        // Membership is tested on the parsed value, not the raw text, so two spellings that parse
        // to the same key both match.
        return if (value in members) {
            Result.Success()
        } else {
            constraintMismatchResult("one of ${members.values.joinToString()}", sampleData, resolver.mismatchMessages)
        }
    }

    // Text and CDATA fragments are joined and matched as a single value
    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> =
        when {
            // If any fragment is neither text nor CDATA, the inherited list handling decides;
            // otherwise every fragment is consumed and nothing remains.
            sampleData.any { value -> value !is StringValue && value !is CDATAValue } ->
                super<ScalarType>.matches(sampleData, resolver)
            else -> ConsumeResult(
                matches(StringValue(sampleData.joinToString("") { it.toStringLiteral() }), resolver),
                emptyList()
            )
        }

    /**
     * Generated samples are always one of the declared literal spellings, chosen at random.
     */
    override fun generate(resolver: Resolver): Value = StringValue(members.values.random(), true)
    /**
     * Each variant holds exactly one member, which is why single() can be used when describing it.
     */
    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> =
        variants().map { HasValue(it, "is set to '${it.members.values.single()}' from enum") }
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = variants()
    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)

    /**
     * With three members, this yields three one-member copies in declaration order, and each copy
     * keeps the same baseType.
     */
    private fun variants(): Sequence<XMLNumericEnumerationPattern> =
        members.asSequence().map { (number, lexical) ->
            copy(members = mapOf(number to lexical))
        }

    /**
     * Negative candidates are built from a plain string enum, then any exact value this pattern
     * would still accept is dropped, since it would not be a negative case.
     */
    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> =
        EnumPattern(members.values.map { StringValue(it, true) })
            .negativeBasedOn(row, resolver, config)
            .filter { candidate ->
                val pattern = (candidate as? HasValue<*>)?.value as? Pattern
                when (pattern) {
                    is ExactValuePattern -> !matches(pattern.pattern, resolver).isSuccess()
                    else -> true
                }
            }

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: TypeStack
    ): Result =
        when (val other = otherPattern.resolvedHop(otherResolver)) {
            is ExactValuePattern -> matches(other.pattern, thisResolver)
            is XMLNumericEnumerationPattern -> when {
                // Two numeric enumerations are compared only when their XSD base types are the
                // same.
                baseType != other.baseType -> Result.Failure(
                    "Compatibility could not be established between $typeName and ${other.typeName}. " +
                        "Numeric enumeration compatibility requires the same XSD base type."
                )
                // The other enumeration is compatible when every one of its comparison values is
                // also one of ours, so a subset is accepted.
                other.members.keys.all(members::containsKey) -> Result.Success()
                else -> Result.Failure(
                    "Expected an enumeration within ${members.values.joinToString()}, " +
                        "actual was ${other.members.values.joinToString()}"
                )
            }
            else -> Result.Failure(
                "Compatibility could not be established between $typeName and ${other.typeName}"
            )
        }

    /**
     * Each literal is whitespace-collapsed before parsing, and the per-member results are combined
     * into one result.
     */
    internal fun fitsWithinNumberPattern(numberPattern: NumberPattern, resolver: Resolver): Result =
        Result.fromResults(
            members.values.map { lexical ->
                try {
                    val normalized = XsdStringWhitespace.COLLAPSE.normalize(lexical)
                    numberPattern.matches(numberPattern.parse(normalized, resolver), resolver)
                } catch (contractException: ContractException) {
                    contractException.failure()
                }
            }
        )

    companion object {
        // Literals are validated one at a time, in iteration order, and the first invalid literal
        // aborts construction.
        fun from(
            baseType: String,
            declaredBase: String,
            literals: Set<String>,
            constraints: NumberPattern,
            inherited: XMLNumericEnumerationPattern?
        ): XMLNumericEnumerationPattern {
            val resolver = Resolver()
            val members = linkedMapOf<Number, String>()
            val syntax = XsdNumericSyntax.forBaseType(baseType)

            literals.forEach { literal ->
                try {
                    val value = syntax.comparisonValue(baseType, literal)
                    // The parsed value must also satisfy the numeric facets carried by
                    // constraints.
                    val validation = constraints.matches(NumberValue(value), resolver)
                    if (!validation.isSuccess()) {
                        throw ContractException(validation.reportString())
                    }
                    // A derived enumeration may only narrow an inherited one, so every value must
                    // already be an inherited member.
                    if (inherited != null && value !in inherited.members) {
                        throw ContractException(
                            "Value is outside the inherited enumeration of $declaredBase."
                        )
                    }
                    // A duplicate value keeps the first literal, so the later spelling is silently
                    // dropped.
                    members.putIfAbsent(value, literal)
                } catch (contractException: ContractException) {
                    // The inner reason is kept as the cause, and the rethrown message names the
                    // offending literal.
                    throw ContractException(
                        "Invalid XSD enumeration member '$literal' for '$declaredBase'.",
                        exceptionCause = contractException
                    )
                }
            }

            return XMLNumericEnumerationPattern(baseType, members)
        }
    }
}
