// Stand-in for the app's hosted Parse backend: parse-server on the local PostgreSQL, port 1337,
// mounted at /parse. Password-reset mails are not sent: the e-mail adapter below appends each
// mail to run/mail.log. Started by start.sh.
const fs = require('fs');
const path = require('path');
const config = require('./config');

// parse-server's log files go to run/logs (read when the module loads)
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(config.runDir, 'logs');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

fs.mkdirSync(config.runDir, { recursive: true });
fs.mkdirSync(config.filesRoot, { recursive: true });
// The files adapter keeps uploaded files under ./files
process.chdir(config.filesRoot);

const mailFile = path.join(config.runDir, 'mail.log');

// Stand-in e-mail adapter: writes the mail to a file instead of sending it
const fileMailAdapter = {
	sendMail({ to, subject, text }) {
		const mail = 'To: ' + to + '\nSubject: ' + subject + '\nDate: ' + new Date().toISOString()
			+ '\n\n' + text + '\n----\n';
		fs.appendFileSync(mailFile, mail);
		return Promise.resolve();
	},
};

ParseServer.startApp({
	appId: config.appId,
	clientKey: config.clientKey,
	masterKey: config.masterKey,
	appName: config.appName,
	databaseURI: config.databaseURI,
	serverURL: config.serverURL,
	publicServerURL: config.serverURL,
	port: config.parsePort,
	host: '127.0.0.1',
	mountPath: '/parse',
	filesAdapter: new FSFilesAdapter(),
	emailAdapter: fileMailAdapter,
	// a reset for an address no account has is answered with an error, as the app expects
	passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
	allowClientClassCreation: false,
}).catch((e) => {
	console.error(e);
	process.exit(1);
});
