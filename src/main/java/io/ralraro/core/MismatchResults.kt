/*
 * Builds the failures for a value of the wrong kind and for a value outside a pattern's constraint.
 */
package io.ralraro.core

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

fun dataTypeMismatchResult(pattern: Pattern, value: Value?, mismatchMessages: MismatchMessages): Result.Failure =
    Result.Failure(
        mismatchMessages.mismatchMessage(
            pattern.typeName,
            value?.let { "${it::class.simpleName} ${it.toStringLiteral()}" } ?: "null",
        )
    )

fun constraintMismatchResult(expected: String, value: Value?, mismatchMessages: MismatchMessages): Result.Failure =
    Result.Failure(mismatchMessages.mismatchMessage(expected, value?.toStringLiteral() ?: "null"))
