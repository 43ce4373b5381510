/*
 * The outcome of a match: a success, or a failure with a report of why.
 */
package io.ralraro.core

sealed class Result {
    fun isSuccess(): Boolean = this is Success

    abstract fun reportString(): String

    class Success : Result() {
        override fun reportString(): String = ""
    }

    data class Failure(val message: String) : Result() {
        override fun reportString(): String = message
    }

    companion object {
        /**
         * Succeeds when every result does, else one failure reporting every failing one.
         */
        fun fromResults(results: List<Result>): Result {
            val failures = results.filterIsInstance<Failure>()
            return if (failures.isEmpty()) Success() else Failure(failures.joinToString("\n") { it.reportString() })
        }
    }
}
