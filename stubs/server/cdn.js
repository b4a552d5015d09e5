// Stand-in for the book CDN and the mailing-list service, on port 1338. Started by start.sh.
//   GET  /cdn/<productId>.zip  the zips built from catalog.js into run/cdn/ at start
//                              (only the last path segment counts; unknown ids answer 404)
//   POST /list/...             records the posted form as one JSON line in run/list.log and
//                              answers `true`, like the list API's listSubscribe
const fs = require('fs');
const http = require('http');
const path = require('path');
const catalog = require('./catalog');
const config = require('./config');

const cdnDir = path.join(config.runDir, 'cdn');
const listFile = path.join(config.runDir, 'list.log');

fs.mkdirSync(cdnDir, { recursive: true });
for (const product of catalog.books) {
	fs.writeFileSync(path.join(cdnDir, product.productId + '.zip'), catalog.productZip(product));
}

http.createServer((req, res) => {
	const url = new URL(req.url, 'http://127.0.0.1');
	if (req.method === 'GET' && url.pathname.startsWith('/cdn/')) {
		const name = url.pathname.split('/').pop();
		const file = path.join(cdnDir, name);
		if (/^[a-z0-9_]+\.zip$/.test(name) && fs.existsSync(file)) {
			const data = fs.readFileSync(file);
			res.writeHead(200, { 'Content-Type': 'application/zip', 'Content-Length': data.length });
			res.end(data);
		} else {
			res.writeHead(404, { 'Content-Type': 'text/plain' });
			res.end('Not found');
		}
	} else if (req.method === 'POST' && url.pathname.startsWith('/list/')) {
		let body = '';
		req.on('data', (d) => { body += d; });
		req.on('end', () => {
			const record = { date: new Date().toISOString(), query: Object.fromEntries(url.searchParams),
				form: Object.fromEntries(new URLSearchParams(body)) };
			fs.appendFileSync(listFile, JSON.stringify(record) + '\n');
			res.writeHead(200, { 'Content-Type': 'application/json' });
			res.end('true');
		});
	} else {
		res.writeHead(404, { 'Content-Type': 'text/plain' });
		res.end('Not found');
	}
}).listen(config.cdnPort, '127.0.0.1');
