/*
 * Carries what patterns need while matching; here, the wording of mismatch failures.
 */
package io.ralraro.core

class Resolver(
    val mismatchMessages: MismatchMessages = MismatchMessages { expected, actual ->
        "Expected $expected, actual was $actual"
    },
)
