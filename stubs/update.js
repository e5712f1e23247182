// Stand-in for the update manifest host (update/ChromaPocketUpdater, pocket.update.url).
// node stubs/update.js [port] [manifest]: every GET answers the manifest, stubs/pocket_manifest.json by default.
const http = require('http');
const fs = require('fs');
const file = process.argv[3] || __dirname + '/pocket_manifest.json';
http.createServer((req, res) => {
  res.writeHead(200, { 'Content-Type': 'application/json' });
  res.end(fs.readFileSync(file));
}).listen(Number(process.argv[2]) || 8788, '127.0.0.1');
