// Stand-in for the license server, which can't be had here: it refuses every request (HTTP 403)
// and never gives a license or a status. Start: node stubs/license-server.js [port]
// It listens on 127.0.0.1 only; port 0 (the default) takes a free port. It prints the port it took.
const http = require("http");

const server = http.createServer((request, response) => {
    response.writeHead(403, { "content-type": "text/plain" });
    response.end("license refused\n");
});
server.listen(Number(process.argv[2] || 0), "127.0.0.1", () => console.log(server.address().port));
