/*
 * Thrown when an MCP server over stdio cannot be started, breaks the protocol, exits or times
 * out. Not an IOException, so exchange passes it on unchanged.
 */
package io.ralraro.mcp.test.client

class McpStdioConnectionException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
