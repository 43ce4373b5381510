/*
 * A pattern for a single value: from a list it matches the first value and leaves the rest.
 */
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.dataTypeMismatchResult
import io.ralraro.core.value.Value

interface ScalarType : Pattern {
    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> =
        when (val first = sampleData.firstOrNull()) {
            null -> ConsumeResult(dataTypeMismatchResult(this, null, resolver.mismatchMessages), sampleData)
            else -> ConsumeResult(matches(first, resolver), sampleData.drop(1))
        }
}
