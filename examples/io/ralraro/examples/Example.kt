/*
 * The library's short example, kept out of its jar. It plays the caller once for each part:
 * the MCP stdio client, the XML numeric enumeration pattern and the license providers.
 * Arguments: <echo message> <XSD base type> <literals, comma-separated> <values to match...>
 */
package io.ralraro.examples

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.XMLNumericEnumerationPattern
import io.ralraro.core.value.StringValue
import io.ralraro.license.core.providers.loader.DatabaseLicenseProvider
import io.ralraro.license.core.providers.loader.DiscoveredLicenseProvider
import io.ralraro.mcp.test.client.McpStdioTestClient
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    val message = args.getOrElse(0) { "hello" }
    val baseType = args.getOrElse(1) { "decimal" }
    val literals = args.getOrElse(2) { "1.5,2,3.25" }.split(",").toSet()
    val values = args.drop(3)

    runBlocking {
        McpStdioTestClient("node", listOf("node_modules/@modelcontextprotocol/server-everything/dist/index.js", "stdio")).use { client ->
            client.connect()
            println("MCP tools: " + client.tools().joinToString { it.name })
            val answer = client.toolCall("echo", mapOf("message" to message))
            println("echo answered: " + answer.result?.path("content")?.get(0)?.path("text")?.asText())
        }
    }

    val resolver = Resolver()
    val pattern = XMLNumericEnumerationPattern.from(baseType, baseType, literals, NumberPattern(), null)
    println("pattern: ${pattern.pattern}")
    values.forEach { value ->
        val result = pattern.matches(StringValue(value), resolver)
        println(if (result.isSuccess()) "$value matches" else "$value does not match: ${result.reportString()}")
    }

    println("database provider: " + DatabaseLicenseProvider().describe())
    println("discovered provider: " + DiscoveredLicenseProvider().describe())
}
