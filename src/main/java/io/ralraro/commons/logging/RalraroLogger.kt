/*
 * The project's logger: hands every log call on to SLF4J, and adds printlnSuccess for messages
 * that are shown to the user on the console.
 */
package io.ralraro.commons.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RalraroLogger(
    private val delegate: Logger,
) : Logger by delegate {
    fun printlnSuccess(message: String) = println(message)

    companion object {
        fun getLogger(type: Class<*>): RalraroLogger = RalraroLogger(LoggerFactory.getLogger(type))
    }
}
