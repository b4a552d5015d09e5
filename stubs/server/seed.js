// Seeds the stand-in Parse backend with the catalogue of catalog.js, using the master key
// (clients may not create classes). Each class is filled only while it is empty, so running it
// again changes nothing. Also creates the schema of PurchasedBook, the class the app saves to.
const catalog = require('./catalog');
const config = require('./config');

const headers = {
	'X-Parse-Application-Id': config.appId,
	'X-Parse-Master-Key': config.masterKey,
};

async function call(method, path, body, contentType) {
	const res = await fetch(config.serverURL + path, {
		method,
		headers: { ...headers, 'Content-Type': contentType || 'application/json' },
		body: body === undefined ? undefined : (contentType ? body : JSON.stringify(body)),
	});
	const json = await res.json();
	if (!res.ok && !(method === 'GET' && path.startsWith('/schemas/'))) {
		throw new Error(method + ' ' + path + ': ' + JSON.stringify(json));
	}
	return { status: res.status, json };
}

// Uploads a placeholder PNG and returns the Parse file pointer
async function file(name, w, h, color) {
	const { json } = await call('POST', '/files/' + name + '.png', catalog.png(w, h, color), 'image/png');
	return { __type: 'File', name: json.name, url: json.url };
}

async function fill(className, makeRows) {
	// (not count: without a where, PostgreSQL answers an estimate that may be 0)
	const { json } = await call('GET', '/classes/' + className + '?limit=1');
	if (json.results.length > 0) {
		console.log(className + ': already seeded');
		return;
	}
	const rows = await makeRows();
	for (const row of rows) {
		await call('POST', '/classes/' + className, row);
	}
	console.log(className + ': seeded ' + rows.length + ' rows');
}

// The flags the queries filter on with whereNotEqualTo are always set (PostgreSQL: an unset
// field does not match $ne)
function flags(kind) {
	return { isComic: kind === 'comic', isChapter: kind === 'chapter', isDemo: false, territoriesBlocked: [] };
}

async function main() {
	const schema = await call('GET', '/schemas/PurchasedBook');
	if (schema.status !== 200) {
		await call('POST', '/schemas/PurchasedBook', { className: 'PurchasedBook', fields: {
			productId: { type: 'String' },
			source: { type: 'String' },
			user: { type: 'Pointer', targetClass: '_User' },
		} });
		console.log('PurchasedBook: schema created');
	}

	await fill('ProductBook', async () => {
		const rows = [];
		for (const b of catalog.books) {
			rows.push({
				productId: b.productId,
				title: b.title,
				description: b.description,
				author: 'Ada Fenwick',
				illustrator: 'Tom Reed',
				publisher: 'Happy Studio',
				narration: 'Ada Fenwick',
				tags: b.tags,
				seriesOrder: b.seriesOrder || 0,
				...flags(b.kind),
				imageThumb: await file(b.productId + '_thumb', 200, 260, b.color),
				image: await file(b.productId + '_image', 600, 780, b.color),
			});
		}
		return rows;
	});

	await fill('ProductCollection', async () => {
		const rows = [];
		for (const c of catalog.collections) {
			rows.push({
				productId: c.productId,
				title: c.title,
				subtitle: c.subtitle,
				author: 'Ada Fenwick',
				illustrator: 'Tom Reed',
				descriptionInner: c.descriptionInner,
				descriptionOuter: c.descriptionOuter,
				productBooks: c.productBooks,
				tags: c.tags,
				ageRange: '3-6',
				inAppID: c.productId,
				uniqueKey: c.productId,
				seriesOrder: 1,
				...flags('picture'),
				imageThumb: await file(c.productId + '_thumb', 200, 260, c.color),
				image: await file(c.productId + '_image', 600, 780, c.color),
			});
		}
		return rows;
	});

	await fill('HappyReadersTitles', async () =>
		[...catalog.books, ...catalog.collections].map((p) => ({ productId: p.productId })));

	await fill('Featured', async () => {
		const rows = [];
		for (const f of catalog.featured) {
			const { color, ...row } = f;
			row.preview = await file(f.action + '_preview', 1024, 400, color);
			row.previewUS = await file(f.action + '_previewUS', 1024, 400, color);
			row.miniPreview = await file(f.action + '_miniPreview', 512, 200, color);
			row.miniPreviewUS = await file(f.action + '_miniPreviewUS', 512, 200, color);
			rows.push(row);
		}
		return rows;
	});

	await fill('Ticker', async () => catalog.tickers);
	await fill('Codes_01', async () => catalog.codes);
}

main().catch((e) => {
	console.error(e);
	process.exit(1);
});
