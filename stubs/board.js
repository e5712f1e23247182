// Stand-in for the community board server (social/ChromaBeatHub, pocket.board.url).
// node stubs/board.js [port]: beats live in memory while it runs.
const http = require('http');
const beats = [];
let next = 1;
const out = (res, code, obj) => { res.writeHead(code, { 'Content-Type': 'application/json' }); res.end(JSON.stringify(obj)); };
const view = (b, deviceId) => { const { voters, ...rest } = b; return { ...rest, votes: voters.size, upvoted: voters.has(deviceId) }; };
http.createServer((req, res) => {
  let body = '';
  req.on('data', c => body += c);
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const parts = url.pathname.split('/').filter(Boolean);
    let data = {};
    try { if (body) data = JSON.parse(body); } catch (e) { return out(res, 400, { error: 'bad json' }); }
    if (req.method === 'GET' && url.pathname === '/beats') {
      const top = url.searchParams.get('sort') !== 'new';
      const list = beats.map(b => view(b, url.searchParams.get('deviceId')))
        .sort((a, b) => (top ? b.votes - a.votes : 0) || b.createdAt - a.createdAt)
        .slice(0, Number(url.searchParams.get('limit')) || 50);
      return out(res, 200, { beats: list });
    }
    if (req.method === 'POST' && url.pathname === '/beats') {
      if (!data.beatData || typeof data.beatData !== 'object') return out(res, 400, { error: 'beatData missing' });
      const b = { id: 'b' + next++, title: data.title, author: data.author, platform: data.platform, bpm: data.bpm,
        scale: data.scale, kit: data.kit, beatData: data.beatData, createdAt: Date.now(), plays: 0, voters: new Set() };
      beats.push(b);
      return out(res, 201, { beat: view(b, data.deviceId) });
    }
    const b = parts[0] === 'beats' && beats.find(x => x.id === parts[1]);
    if (req.method === 'POST' && b && parts[2] === 'vote') {
      b.voters.has(data.deviceId) ? b.voters.delete(data.deviceId) : b.voters.add(data.deviceId);
      return out(res, 200, { beat: view(b, data.deviceId) });
    }
    if (req.method === 'POST' && b && parts[2] === 'play') { b.plays++; return out(res, 200, { beat: view(b) }); }
    out(res, 404, { error: 'not found' });
  });
}).listen(Number(process.argv[2]) || 8787, '127.0.0.1');
