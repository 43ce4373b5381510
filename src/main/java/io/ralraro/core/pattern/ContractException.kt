/*
 * Thrown when a value or declaration breaks the contract; failure() keeps the cause's reason.
 */
package io.ralraro.core.pattern

import io.ralraro.core.Result

class ContractException(errorMessage: String, exceptionCause: Throwable? = null) :
    Exception(errorMessage, exceptionCause) {
    fun failure(): Result.Failure =
        Result.Failure(
            listOfNotNull(
                message,
                when (val reason = cause) {
                    is ContractException -> reason.failure().reportString()
                    else -> reason?.message
                },
            ).joinToString("\n")
        )
}
