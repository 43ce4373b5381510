/*
 * The result of matching the front of a list of values, with the values that remain unconsumed.
 */
package io.ralraro.core.pattern

import io.ralraro.core.Result

data class ConsumeResult<T, R>(val result: Result, val remainder: List<R>)
