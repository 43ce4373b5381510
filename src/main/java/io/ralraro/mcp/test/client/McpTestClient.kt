/*
 * A client that tests an MCP server: connect, list its tools, call one, then close it.
 */
package io.ralraro.mcp.test.client

import io.ralraro.mcp.test.client.model.JsonRpcResponse
import io.ralraro.mcp.test.client.model.Tool

interface McpTestClient : AutoCloseable {
    suspend fun connect(): McpTestClient

    suspend fun initialize(): JsonRpcResponse

    suspend fun sendInitializedNotification()

    suspend fun tools(): List<Tool>

    suspend fun toolCall(toolName: String, arguments: Map<String, Any>): JsonRpcResponse

    fun ensureConnected()
}
