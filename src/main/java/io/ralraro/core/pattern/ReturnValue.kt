/*
 * An outcome that carries a value of type T.
 */
package io.ralraro.core.pattern

interface ReturnValue<out T>
