// Stand-in backend settings for this machine: the same addresses and keys as the app's
// src/main/res/values/settings.xml, plus the master key, which only the server and the seed use.
const path = require('path');

module.exports = {
	appId: 'happystudio',
	clientKey: 'happystudio-client',
	masterKey: 'happystudio-master',
	appName: 'Happy Studio',
	parsePort: 1337,
	serverURL: 'http://127.0.0.1:1337/parse',
	cdnPort: 1338,
	databaseURI: 'postgres://happystudio:happystudio@127.0.0.1:5432/happystudio',
	// Everything the running services write (logs, pids, zips, mails, list posts)
	runDir: path.join(__dirname, 'run'),
	// Uploaded Parse files live beside the database, machine-wide, not in this checkout: a
	// database seeded from another checkout still finds its images
	filesRoot: '/var/lib/happystudio-parse',
};
