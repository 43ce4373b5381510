/*
 * The chain of types being compared by encompasses; it carries nothing yet.
 */
package io.ralraro.core.pattern

class TypeStack
