/*
 * Testing an MCP server over stdio: against npm's everything server, and against a scripted server
 * that plays the protocol's edge cases.
 */
package io.ralraro.mcp.test.client

import com.fasterxml.jackson.databind.ObjectMapper
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class McpStdioTestClientTest {
    /**
     * The server is loaded from node_modules, so the npm packages must be installed before this
     * test runs.
     */
    private val everything = "node_modules/@modelcontextprotocol/server-everything/dist/index.js"
    private val script = "src/test/resources/io/ralraro/mcp/test/client/scripted-server.js"

    /**
     * Runs the script under node with the scenario name as its argument; the script plays the edge
     * case named there.
     */
    private fun scripted(scenario: String) = McpStdioTestClient("node", listOf(script, scenario))

    /**
     * Takes the one child of the test JVM; single() throws if there is not exactly one. It is
     * called after connect, so the server has started.
     */
    private fun serverProcess() = ProcessHandle.current().children().toList().single()

    @Test
    fun `connects to the everything server, lists its tools, calls echo and closes`() = runBlocking {
        val client = McpStdioTestClient("node", listOf(everything, "stdio")).connect()
        val server = serverProcess()
        // use closes the client, and the isAlive check afterwards shows that closing also ends the
        // server process.
        client.use {
            assertContains(client.tools().map { it.name }, "echo")
            val reply = client.toolCall("echo", mapOf("message" to "hello stdio"))
            // The reply is a Jackson tree; the echoed text sits in the first entry of
            // result.content.
            assertEquals("Echo: hello stdio", reply.result?.get("content")?.get(0)?.get("text")?.asText())
        }
        assertFalse(server.isAlive)
    }

    @Test
    fun `answers pings, refuses other server requests, skips notifications and reads every page`() = runBlocking {
        scripted("chatty").connect().use { client ->
            val tools = client.tools()
            // Both pages of tools/list are joined in order into a single list.
            assertEquals(listOf("one", "two"), tools.map { it.name })
            assertEquals("object", tools[0].inputSchema?.get("type")?.asText())
            // What the server received after initialize, as it saw it on the wire.
            val expected = """[
                {"jsonrpc":"2.0","method":"notifications/initialized"},
                {"jsonrpc":"2.0","id":2,"method":"tools/list"},
                {"jsonrpc":"2.0","id":"p","result":{}},
                {"jsonrpc":"2.0","id":7,"error":{"code":-32601,"message":"Method not found"}},
                {"jsonrpc":"2.0","id":3,"method":"tools/list","params":{"cursor":"c2"}}
            ]"""
            // Compared as JSON trees, so spacing and key order do not matter but array order does.
            // The list shows the client answering the server's ping and refusing its other request
            // between the two page requests.
            assertEquals(ObjectMapper().readTree(expected), client.toolCall("seen", emptyMap()).result?.get("seen"))
        }
    }

    @Test
    fun `connection failures are reported as McpStdioConnectionException`() = runBlocking {
        // Connects inside use, so the client is closed even when connect itself throws. Returns
        // the exception's message, and fails the test if no McpStdioConnectionException is thrown.
        suspend fun failure(client: McpStdioTestClient, action: suspend (McpStdioTestClient) -> Unit = {}) =
            client.use { assertFailsWith<McpStdioConnectionException> { action(client.connect()) }.message }

        // A command that does not exist fails when the process is started.
        assertContains(failure(McpStdioTestClient("no-such-mcp-server-command"))!!,
            "Could not start STDIO MCP server 'no-such-mcp-server-command'")
        // The "log" scenario writes text that is not JSON-RPC to stdout during connect.
        assertEquals("Expected a JSON-RPC message on stdout. Server logs belong on stderr.", failure(scripted("log")))
        // A server that sends back the same cursor again makes tools() throw instead of requesting
        // pages forever.
        assertEquals("MCP tools/list returned a repeated pagination cursor", failure(scripted("loop")) { it.tools() })
        // The message carries the server's exit status, 3 in this scenario.
        assertEquals("STDIO MCP server exited unexpectedly with status 3", failure(scripted("exit")) {
            // Waits until the client sees the process gone, so the message names its status.
            withTimeout(5_000) { while (runCatching(it::ensureConnected).isSuccess) delay(10) }
            it.tools()
        })
    }
}
