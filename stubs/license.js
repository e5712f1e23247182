// Stand-in for the licence validation server (license/ChromaPolarLicense, pocket.license.url).
// node stubs/license.js [port]: refuses every key.
const http = require('http');
http.createServer((req, res) => {
  req.resume();
  req.on('end', () => {
    res.writeHead(404, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ error: 'license key not found' }));
  });
}).listen(Number(process.argv[2]) || 8789, '127.0.0.1');
