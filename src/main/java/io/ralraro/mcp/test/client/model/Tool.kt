/*
 * A tool an MCP server offers; fields other than these are ignored.
 */
package io.ralraro.mcp.test.client.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

@JsonIgnoreProperties(ignoreUnknown = true)
class Tool @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("description") val description: String?,
    @JsonProperty("inputSchema") val inputSchema: JsonNode?,
)
