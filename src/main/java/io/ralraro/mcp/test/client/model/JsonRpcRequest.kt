/*
 * A JSON-RPC 2.0 request the client sends; without an id it is a notification.
 */
package io.ralraro.mcp.test.client.model

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
class JsonRpcRequest(
    val id: Long? = null,
    val method: String,
    val params: Any? = null,
) {
    val jsonrpc = "2.0"
}
