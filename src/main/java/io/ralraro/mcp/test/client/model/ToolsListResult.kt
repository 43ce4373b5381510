/*
 * One page of a tools/list result; nextCursor and other keys are ignored here.
 */
package io.ralraro.mcp.test.client.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class ToolsListResult @JsonCreator constructor(
    @JsonProperty("tools") val tools: List<Tool>,
)
