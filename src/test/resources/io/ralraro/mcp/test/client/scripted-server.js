// A scripted MCP server over stdio for McpStdioTestClientTest; argv[2] picks the scenario.
const scenario = process.argv[2];
const send = (message) => process.stdout.write(JSON.stringify({ jsonrpc: "2.0", ...message }) + "\n");
const seen = [];
require("readline").createInterface({ input: process.stdin }).on("line", (line) => {
    const message = JSON.parse(line);
    const { id, method, params } = message;
    if (method === "initialize") {
        const reply = JSON.stringify({ jsonrpc: "2.0", id, result: { protocolVersion: "2025-06-18" } });
        // A log line that follows a reply on the same line makes the whole line invalid.
        return process.stdout.write(reply + (scenario === "log" ? " Server listening on stdio\n" : "\n"));
    }
    if (method === "tools/call") return send({ id, result: { seen } });
    seen.push(message);
    if (scenario === "exit") process.exit(3);
    if (method !== "tools/list") return;
    if (scenario === "loop") return send({ id, result: { tools: [], nextCursor: params?.cursor === "a" ? "b" : "a" } });
    if (params) return send({ id, result: { tools: [{ name: "two", title: "Two" }], nextCursor: null } });
    send({ method: "notifications/message", params: { level: "info", data: "listing" } });
    send({ id: "p", method: "ping" });
    send({ id: 7, method: "sampling/createMessage", params: {} });
    send({ id, result: { tools: [{ name: "one", inputSchema: { type: "object" } }], nextCursor: "c2" } });
});
