/*
 * A JSON-RPC 2.0 response: read from the server, or written as the client's reply to a server
 * request, carrying result or error.
 */
package io.ralraro.mcp.test.client.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
class JsonRpcResponse @JsonCreator constructor(
    @JsonProperty("jsonrpc") val jsonrpc: String,
    @JsonProperty("id") val id: JsonNode?,
    @JsonProperty("result") val result: JsonNode? = null,
    @JsonProperty("error") val error: JsonRpcError? = null,
)
