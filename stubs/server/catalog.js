// Stand-in catalogue for the local backend: the seed rows (seed.js) and the book and comic zips
// the CDN stand-in serves (cdn.js). All art is plain solid-colour PNG placeholders and all sounds
// are silent MP3s, generated here; nothing is fetched.
const zlib = require('zlib');

// ---------- products ----------

// kind: 'picture' and 'chapter' are books (the curl reader), 'comic' the comic reader
const books = [
	{ productId: 'lonely_crow_mb', title: 'The Lonely Crow', kind: 'picture', color: [40, 40, 60],
		description: 'A crow looks for a friend in the big city.', tags: 'animals,birds,friendship' },
	{ productId: 'abc_of_animals_and_mb', title: 'ABC of Animals', kind: 'picture', color: [230, 160, 40],
		description: 'From ant to zebra: one animal for every letter.', tags: 'animals,alphabet,learning' },
	{ productId: 'three_little_kites_mb', title: 'Three Little Kites', kind: 'picture', color: [70, 150, 220],
		description: 'Three kites and one windy day.', tags: 'wind,bedtime', seriesOrder: 1 },
	{ productId: 'moon_and_the_mouse_mb', title: 'The Moon and the Mouse', kind: 'picture', color: [120, 90, 170],
		description: 'A little mouse wants to visit the moon.', tags: 'bedtime,animals', seriesOrder: 2 },
	{ productId: 'river_adventure_ch', title: 'The River Adventure', kind: 'chapter', color: [40, 140, 90],
		description: 'Four friends, one raft and a long summer river.', tags: 'adventure,friendship' },
	{ productId: 'captain_pebble_01_cm', title: 'Captain Pebble: The Lost Map', kind: 'comic', color: [200, 60, 50],
		description: 'Captain Pebble finds half of a treasure map.', tags: 'adventure,pirates' },
	{ productId: 'captain_pebble_02_cm', title: 'Captain Pebble: Storm Island', kind: 'comic', color: [210, 110, 40],
		description: 'The other half of the map is on Storm Island.', tags: 'adventure,pirates' },
];

const collections = [
	{ productId: 'bedtime_collection', title: 'Bedtime Collection', color: [90, 70, 150],
		subtitle: 'Two stories for bedtime',
		descriptionInner: 'Three Little Kites and The Moon and the Mouse in one bundle.',
		descriptionOuter: 'Two bedtime stories, one price.',
		productBooks: ['three_little_kites_mb', 'moon_and_the_mouse_mb'], tags: 'bedtime' },
];

// Rows of the other classes; `file` fields name a placeholder PNG { name, w, h, color }
const featured = [
	{ action: 'lonely_crow_mb', actionUS: 'lonely_crow_mb', isComic: false, isChapter: false, displayOrder: 1, color: [40, 40, 60] },
	{ action: 'abc_of_animals_and_mb', actionUS: 'abc_of_animals_and_mb', isComic: false, isChapter: false, displayOrder: 2, color: [230, 160, 40] },
	{ action: 'captain_pebble_01_cm', actionUS: 'captain_pebble_01_cm', isComic: true, isChapter: false, displayOrder: 1, color: [200, 60, 50] },
];

const tickers = [
	{ Message: 'Tap here for more books!', MessageUSA: 'Tap here for more books!',
		MessageSamsung: 'Tap here for more books!', DisplayOrder: 1 },
];

// Only a code that is used up (redeemed three times): no usable code is seeded
const codes = [
	{ Code: 'HAPPY-USED-0001', ProductID: 'three_little_kites_mb', RedeemCount: 3 },
];

// ---------- plain generated assets ----------

function chunk(type, data) {
	const len = Buffer.alloc(4);
	len.writeUInt32BE(data.length);
	const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
	const crc = Buffer.alloc(4);
	crc.writeUInt32BE(zlib.crc32(body));
	return Buffer.concat([len, body, crc]);
}

// A solid-colour RGB PNG
function png(w, h, [r, g, b]) {
	const ihdr = Buffer.alloc(13);
	ihdr.writeUInt32BE(w, 0);
	ihdr.writeUInt32BE(h, 4);
	ihdr[8] = 8; // bit depth
	ihdr[9] = 2; // colour type RGB
	const row = Buffer.alloc(1 + w * 3);
	for (let x = 0; x < w; x++) {
		row[1 + x * 3] = r;
		row[2 + x * 3] = g;
		row[3 + x * 3] = b;
	}
	const raw = Buffer.concat(new Array(h).fill(row));
	return Buffer.concat([
		Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
		chunk('IHDR', ihdr),
		chunk('IDAT', zlib.deflateSync(raw)),
		chunk('IEND', Buffer.alloc(0)),
	]);
}

// A silent MP3: MPEG-1 layer III frames, 32 kbit/s, 44.1 kHz, mono, all side info and data zero
function silentMp3(seconds) {
	const frame = Buffer.alloc(104); // 144 * 32000 / 44100
	frame.set([0xff, 0xfb, 0x10, 0xc4]);
	const frames = Math.ceil(seconds * 44100 / 1152);
	return Buffer.concat(new Array(frames).fill(frame));
}

// A zip (deflate) of [{ name, data }]
function zip(entries) {
	const parts = [];
	const central = [];
	let offset = 0;
	const date = ((2024 - 1980) << 9) | (1 << 5) | 1;
	for (const { name, data } of entries) {
		const nameBuf = Buffer.from(name);
		const comp = zlib.deflateRawSync(data);
		const crc = zlib.crc32(data);
		const local = Buffer.alloc(30);
		local.writeUInt32LE(0x04034b50, 0);
		local.writeUInt16LE(20, 4);
		local.writeUInt16LE(8, 8);
		local.writeUInt16LE(date, 12);
		local.writeUInt32LE(crc, 14);
		local.writeUInt32LE(comp.length, 18);
		local.writeUInt32LE(data.length, 22);
		local.writeUInt16LE(nameBuf.length, 26);
		const cen = Buffer.alloc(46);
		cen.writeUInt32LE(0x02014b50, 0);
		cen.writeUInt16LE(20, 4);
		cen.writeUInt16LE(20, 6);
		cen.writeUInt16LE(8, 10);
		cen.writeUInt16LE(date, 14);
		cen.writeUInt32LE(crc, 16);
		cen.writeUInt32LE(comp.length, 20);
		cen.writeUInt32LE(data.length, 24);
		cen.writeUInt16LE(nameBuf.length, 28);
		cen.writeUInt32LE(offset, 42);
		parts.push(local, nameBuf, comp);
		central.push(cen, nameBuf);
		offset += local.length + nameBuf.length + comp.length;
	}
	const cd = Buffer.concat(central);
	const end = Buffer.alloc(22);
	end.writeUInt32LE(0x06054b50, 0);
	end.writeUInt16LE(entries.length, 8);
	end.writeUInt16LE(entries.length, 10);
	end.writeUInt32LE(cd.length, 12);
	end.writeUInt32LE(offset, 16);
	return Buffer.concat([...parts, cd, end]);
}

// XML plist; numbers that must be <real> are wrapped as { real: n }
function plistValue(v, indent) {
	const pad = '\t'.repeat(indent);
	if (typeof v === 'string') return pad + '<string>' + v + '</string>\n';
	if (typeof v === 'number') return pad + '<integer>' + v + '</integer>\n';
	if (typeof v === 'boolean') return pad + (v ? '<true/>' : '<false/>') + '\n';
	if (Array.isArray(v)) return pad + '<array>\n' + v.map((e) => plistValue(e, indent + 1)).join('') + pad + '</array>\n';
	if ('real' in v) return pad + '<real>' + v.real + '</real>\n';
	return pad + '<dict>\n' + Object.keys(v).map((k) => pad + '\t<key>' + k + '</key>\n' + plistValue(v[k], indent + 1)).join('') + pad + '</dict>\n';
}

function plist(root) {
	return Buffer.from('<?xml version="1.0" encoding="UTF-8"?>\n<plist version="1.0">\n' + plistValue(root, 0) + '</plist>\n');
}

function shade([r, g, b], k) {
	return [r, g, b].map((c) => Math.min(255, Math.round(c + (255 - c) * k)));
}

function pad2(n) {
	return n < 10 ? '0' + n : '' + n;
}

// ---------- the zips ----------

// Picture or chapter book: the plist MeBooks.openBook and CurlActivity.resetBook read. The Title
// is the product id, since page files are named <Title>_pageNN.jpg (page 00 is the cover).
function bookZip(book) {
	const id = book.productId;
	const pageCount = 4;
	const entries = [];
	const hotspots = [];
	for (let p = 0; p < pageCount; p++) {
		entries.push({ name: id + '/' + id + '_page' + pad2(p) + '.jpg', data: png(660, 940, shade(book.color, p * 0.2)) });
	}
	// Narration on pages 1 and 3 (pages 0 and 2 have none): the last page carries a hotspot, as
	// CurlActivity.resetBook fills in the pages only up to the last hotspot's page
	for (const p of [1, 3]) {
		const sound = id + '_narration' + pad2(p) + '.mp3';
		entries.push({ name: id + '/' + sound, data: silentMp3(1) });
		hotspots.push({
			Points: ['{100,100}', '{400,100}', '{400,300}', '{100,300}'],
			PageIndex: p,
			Page: id + '_page' + pad2(p) + '.jpg',
			PrerecordingFilename: sound,
		});
	}
	entries.push({ name: id + '/' + id + '_book_frame_landscape.jpg', data: png(1424, 1024, [120, 80, 40]) });
	entries.push({ name: id + '/' + id + '_book_frame_portrait.jpg', data: png(1024, 1424, [120, 80, 40]) });
	entries.unshift({ name: id + '/' + id + '.plist', data: plist({
		Title: id,
		PageSize: '{660,940}',
		PageCount: pageCount,
		PageLandscapePos: '{52,42}',
		PagePortraitPos: '{52,42}',
		Hotspots: hotspots,
	}) });
	return zip(entries);
}

// Comic: pages <id>_page1.jpg .. _pageN.jpg (numbered from 1) with <id>_pageNsmall.jpg, and
// <id>.plist holding Pages (each with its Panels as fractions of the page for PanelParser) and
// Hotspots in the book format (PageIndex counts pages from 0).
function comicZip(comic) {
	const id = comic.productId;
	const pageCount = 3;
	const entries = [];
	const pages = [];
	for (let n = 1; n <= pageCount; n++) {
		const color = shade(comic.color, (n - 1) * 0.25);
		entries.push({ name: id + '/' + id + '_page' + n + '.jpg', data: png(800, 1200, color) });
		entries.push({ name: id + '/' + id + '_page' + n + 'small.jpg', data: png(200, 300, color) });
		pages.push({ Panels: [
			{ x: { real: 0.05 }, y: { real: 0.05 }, width: { real: 0.9 }, height: { real: 0.42 } },
			{ x: { real: 0.05 }, y: { real: 0.53 }, width: { real: 0.9 }, height: { real: 0.42 } },
		] });
	}
	const sound = id + '_narration1.mp3';
	entries.push({ name: id + '/' + sound, data: silentMp3(1) });
	// The comic's saved data, which ComicLoadTask reads and the comic WriteToDiskIntent writes: a
	// hotspot on page 1 (points as fractions of the page) that plays the narration
	const saved = [];
	for (let p = 0; p < pageCount; p++) {
		saved.push({ id: p, name: id + '_page' + (p + 1) + '.jpg', hotspots: [] });
	}
	saved[0].hotspots.push({ audioFile: sound, points: [[0.1, 0.1], [0.6, 0.1], [0.6, 0.6], [0.1, 0.6]].map(([x, y]) => ({ x, y })) });
	entries.push({ name: id + '/' + id + '.json', data: Buffer.from(JSON.stringify({ name: id, pageCount, pages: saved })) });
	entries.unshift({ name: id + '/' + id + '.plist', data: plist({
		Title: id,
		PageCount: pageCount,
		Pages: pages,
		Hotspots: [{
			Points: ['{100,100}', '{400,100}', '{400,300}', '{100,300}'],
			PageIndex: 0,
			Page: id + '_page1.jpg',
			PrerecordingFilename: sound,
		}],
	}) });
	return zip(entries);
}

function productZip(product) {
	return product.kind === 'comic' ? comicZip(product) : bookZip(product);
}

module.exports = { books, collections, featured, tickers, codes, png, productZip };
