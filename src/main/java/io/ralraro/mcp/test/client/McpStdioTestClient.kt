/*
 * Starts an MCP server as a child process and exchanges newline-delimited JSON-RPC 2.0 messages
 * with it over the process's stdin and stdout. connect must run first: it starts the process,
 * registers a shutdown hook, then does the initialize handshake and the initialized notification,
 * after which tools and toolCall can be used. Every exchange runs its blocking I/O on one daemon
 * thread under a 30 second timeout, so the requestId counter and the shared reader are only used
 * from that thread. close runs once and moves from closing stdin, to destroying the process tree,
 * to killing it forcibly.
 */
package io.ralraro.mcp.test.client

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.mcp.test.client.model.JsonRpcError
import io.ralraro.mcp.test.client.model.JsonRpcRequest
import io.ralraro.mcp.test.client.model.JsonRpcResponse
import io.ralraro.mcp.test.client.model.Tool
import io.ralraro.mcp.test.client.model.ToolsListResult
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull

class McpStdioTestClient(
    private val command: String,
    private val args: List<String> = emptyList(),
    private val environment: Map<String, String> = emptyMap(),
    private val workingDirectory: File? = null,
) : McpTestClient {
    /**
     * With trailing tokens rejected, a stdout line holding more than one JSON value, such as two
     * objects back to back, fails to parse instead of losing the second one.
     */
    private val mapper = ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
    /**
     * A single thread runs exchanges one at a time; being a daemon, a thread stuck in a blocking
     * read does not keep the JVM alive.
     */
    private val executor = Executors.newSingleThreadExecutor { task -> Thread(task, "ralraro-mcp-stdio").apply { isDaemon = true } }
    /**
     * Set by the first call to close, whether from the caller or the shutdown hook, so later calls
     * return at once.
     */
    private val closed = AtomicBoolean()
    /**
     * close skips removing this hook when it is running on the hook thread itself.
     */
    private val shutdownHook = Thread({ close() }, "ralraro-mcp-stdio-shutdown")
    /**
     * Assigned only by connect; close checks isInitialized because it may run before any process
     * exists.
     */
    private lateinit var process: Process
    /**
     * Only incremented on the executor thread, so ids rise from 1: initialize gets 1 and the first
     * tools/list gets 2.
     */
    private var requestId = 0L

    init {
        require(command.isNotBlank()) { "STDIO requires a server command" }
    }

    private companion object {
        /**
         * The client always proposes the newest version, but accepts any of these in the server's
         * reply.
         */
        val supportedVersions = setOf(
            "2024-11-05",
            "2025-03-26",
            "2025-06-18",
            "2025-11-25",
        )
    }

    /**
     * One buffered reader is kept for the process's lifetime, because lines it has already
     * buffered would be lost if a new reader were made per request.
     */
    private val input by lazy {
        process.inputStream.bufferedReader(Charsets.UTF_8)
    }

    override suspend fun connect(): McpStdioTestClient {
        val processBuilder = ProcessBuilder(listOf(command) + args)
            .directory(workingDirectory)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
        process = try {
            processBuilder.environment().putAll(environment)
            processBuilder.start()
        } catch (error: IOException) {
            throw McpStdioConnectionException("Could not start STDIO MCP server '$command': ${error.message}", error)
        }
        // The hook is registered only after start succeeds; if the handshake then fails, the
        // process keeps running until close.
        Runtime.getRuntime().addShutdownHook(shutdownHook)
        initialize()
        sendInitializedNotification()
        return this
    }

    override suspend fun initialize(): JsonRpcResponse {
        val response = request("initialize", mapOf(
            "protocolVersion" to "2025-11-25",
            "capabilities" to emptyMap<String, Any>(),
            "clientInfo" to mapOf("name" to "Ralraro MCP Auto Test", "version" to "1.0.0")
        ))
        response.error?.let { throw McpStdioConnectionException("MCP initialization failed (${it.code}): ${it.message}") }
        // A missing protocolVersion yields null, which is not in the set and is rejected.
        val version = response.result?.path("protocolVersion")?.asText()
        if (version !in supportedVersions) throw McpStdioConnectionException("STDIO MCP server selected an unsupported protocol version: $version")
        return response
    }

    /**
     * A notification carries no id, so no response is read, but the liveness check and timeout
     * still apply to the write.
     */
    override suspend fun sendInitializedNotification(): Unit =
        exchange("notifications/initialized") { send(JsonRpcRequest(method = "notifications/initialized")) }

    override suspend fun tools(): List<Tool> {
        val tools = mutableListOf<Tool>()
        var cursor: String? = null
        val seenCursors = mutableSetOf<String>()
        do {
            // The first page is requested with null params. Later pages pass the previous
            // nextCursor.
            val response = request("tools/list", cursor?.let { mapOf("cursor" to it) })
            response.error?.let { throw McpStdioConnectionException("MCP tool discovery failed (${it.code}): ${it.message}") }
            val result = response.result ?: throw McpStdioConnectionException("Missing MCP tools/list result")
            tools += mapper.treeToValue(result, ToolsListResult::class.java).tools
            // An absent or JSON-null nextCursor ends paging. If the cursors go "a", then "b", then
            // "a" again, the repeat throws instead of looping forever.
            cursor = result.get("nextCursor")?.takeUnless { it.isNull }?.asText()
            if (cursor != null && !seenCursors.add(cursor)) throw McpStdioConnectionException("MCP tools/list returned a repeated pagination cursor")
        } while (cursor != null)
        return tools
    }

    override suspend fun toolCall(toolName: String, arguments: Map<String, Any>): JsonRpcResponse =
        request("tools/call", mapOf(
            "name" to toolName,
            "arguments" to arguments
        ))

    private suspend fun request(method: String, params: Any?) = exchange(method) {
        val id = ++requestId
        send(JsonRpcRequest(id = id, method = method, params = params))
        readResponse(id)
    }

    private suspend fun <T: Any> exchange(method: String, action: () -> T): T {
        ensureConnected()
        val result = try {
            // A null result means the 30 000 ms limit passed. await rethrows the action's own
            // exception, so an IOException from a read or write becomes a connection error naming
            // the method.
            withTimeoutOrNull(30_000) {
                CompletableFuture.supplyAsync(action, executor).await()
            }
        } catch (error: IOException) {
            throw McpStdioConnectionException("STDIO MCP server failed during $method: ${error.message}", error)
        }
        return result ?: throw McpStdioConnectionException("Timed out waiting for STDIO MCP server during $method")
    }

    private fun send(message: Any) {
        process.outputStream.apply {
            write(mapper.writeValueAsBytes(message))
            // The newline ends the message, and flush makes sure the server receives it now.
            write('\n'.code)
            flush()
        }
    }

    // Server-initiated requests are answered (ping, otherwise "method not found") until the matching response arrives.
    private fun readResponse(id: Long): JsonRpcResponse {
        while (true) {
            // End of stream means the server closed stdout or exited. exitMessage tells these
            // apart.
            val line = input.readLine() ?: throw McpStdioConnectionException(exitMessage())
            val message = try {
                mapper.readTree(line)
            } catch (error: IOException) {
                throw McpStdioConnectionException("Expected a JSON-RPC message on stdout. Server logs belong on stderr.", error)
            }
            if (message == null || !message.isObject || message.path("jsonrpc").asText() != "2.0") throw McpStdioConnectionException("Expected a JSON-RPC 2.0 message on stdout")
            val messageId = message["id"]?.takeUnless { it.isNull }
            val method = message["method"]
            if (method == null) {
                // The response must carry this request's integral id and exactly one of result or
                // error. A response for id 3 while waiting for 4 fails instead of being skipped.
                if (messageId?.isIntegralNumber == true && messageId.longValue() == id &&
                    message.hasNonNull("result") != message.hasNonNull("error")) {
                    return mapper.treeToValue(message, JsonRpcResponse::class.java)
                }
                throw McpStdioConnectionException("Invalid JSON-RPC response for request $id")
            }
            // Server notifications have no id and are ignored. Server requests that do have one
            // get a reply before reading continues.
            if (messageId != null) {
                val response = if (method.asText() == "ping") {
                    JsonRpcResponse("2.0", messageId, mapper.createObjectNode())
                } else {
                    JsonRpcResponse("2.0", messageId, error = JsonRpcError(-32601, "Method not found"))
                }
                send(response)
            }
        }
    }

    override fun ensureConnected() {
        if (!process.isAlive) throw McpStdioConnectionException(exitMessage())
    }

    private fun exitMessage(): String = if (process.isAlive) "STDIO MCP server closed stdout" else
        "STDIO MCP server exited unexpectedly with status ${process.exitValue()}"

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        executor.shutdownNow()
        if (!::process.isInitialized) return
        // The child processes are listed before the parent is destroyed, because they may no
        // longer show up as its descendants once it is gone.
        val descendants = process.descendants().toList()
        try {
            // If the executor stops within 100 ms, closing stdin lets the server exit on its own
            // within one second. Otherwise the whole tree is destroyed.
            if (executor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                runCatching { process.outputStream.close() }
                if (process.waitFor(1, TimeUnit.SECONDS)) return
            }
            descendants.forEach(ProcessHandle::destroy)
            process.toHandle().destroy()
            process.waitFor(1, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            // The interrupt flag is restored, and the finally block still force-kills anything
            // left alive.
            Thread.currentThread().interrupt()
        } finally {
            descendants.filter(ProcessHandle::isAlive).forEach(ProcessHandle::destroyForcibly)
            if (process.isAlive) process.toHandle().destroyForcibly()
            if (Thread.currentThread() != shutdownHook) runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
        }
    }
}
