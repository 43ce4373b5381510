/*
 * An outcome holding a value together with a message describing it.
 */
package io.ralraro.core.pattern

data class HasValue<out T>(val value: T, val message: String) : ReturnValue<T>
