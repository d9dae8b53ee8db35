// Local stand-in for the hosted Parse service (which no longer exists). The npm package
// parse-server does the real work, on a local PostgreSQL/PostGIS database, at
// http://127.0.0.1:1337/parse; keys as in src/main/java/co/pellevik/protest/Config.java.
// Started by stubs/backend.sh (which also starts PostgreSQL). Around parse-server: a mail
// adapter writing mails to a file (mail-adapter.js), a Facebook auth stand-in
// (facebook-auth.js), old-Parse compatibility middleware (compat.js) and a LIFE_OF_PROTEST
// seed row created when that class is empty.
//
// Environment (all optional):
//   PARSE_MAIL_FILE     where mails are appended (default data/mails.log; backend.sh clears
//                       the default file on each fresh start)
//   PARSE_DATABASE_URI  default postgres://parse:parse@127.0.0.1:5433/protest
//   PARSE_MASTER_KEY    default LOCAL_STUB_MASTER_KEY
'use strict';

const fs = require('fs');
const path = require('path');

const START_DIR = process.cwd();
const DATA_DIR = path.join(__dirname, 'data'); // files/, logs/, mails.log (git-ignored)
// The files adapter writes under ./files and parse-server's logger (set up when the package is
// loaded) under ./logs, both relative to the working directory: work in the data folder.
fs.mkdirSync(DATA_DIR, { recursive: true });
process.chdir(DATA_DIR);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const createMailAdapter = require('./mail-adapter');
const installCompat = require('./compat');

const PORT = 1337;
const MOUNT = '/parse';
const SERVER_URL = `http://127.0.0.1:${PORT}${MOUNT}`;
const MAIL_FILE = path.resolve(START_DIR, process.env.PARSE_MAIL_FILE || path.join(DATA_DIR, 'mails.log'));
const MASTER_KEY = process.env.PARSE_MASTER_KEY || 'LOCAL_STUB_MASTER_KEY';

// Initial values of the single LIFE_OF_PROTEST row (read by CreateProtestAT,
// CompleteFacebookUserAT, RegisterUserAT and HateProtestAT's dying/death rule).
const LIFE_OF_PROTEST_SEED = {
  protestsNumber: 0,      // counter, +1 per created protest
  usersNumber: 0,         // counter, +1 per new user
  dieMinimumProtests: 10, // protests can die only once more protests than this exist
  incubationDays: 7,      // a protest's grace period, shortened by floor(log2(usersNumber)) days
  dieMinimumObserves: 10, // loves + hates a protest needs before it can die
  dieMinimumRatio: 0.5,   // hates/observes at which it dies; from ratio - 0.15 it is "dying"
};

async function seedLifeOfProtest() {
  const Parse = global.Parse;
  const first = await new Parse.Query('LIFE_OF_PROTEST').first({ useMasterKey: true });
  if (first) return;
  await new Parse.Object('LIFE_OF_PROTEST').save(LIFE_OF_PROTEST_SEED, { useMasterKey: true });
  console.log('Seeded LIFE_OF_PROTEST', LIFE_OF_PROTEST_SEED);
}

async function main() {
  const server = new ParseServer({
    appId: 'YOUR_PARSE_APPLICATION_ID',
    restAPIKey: 'YOUR_PARSE_REST_API_KEY',
    masterKey: MASTER_KEY,
    masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
    appName: 'Protest',
    serverURL: SERVER_URL,
    publicServerURL: SERVER_URL,
    databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5433/protest',
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    verifyUserEmails: true,
    preventLoginWithUnverifiedEmail: false,
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
    emailAdapter: createMailAdapter({ file: MAIL_FILE }),
    filesAdapter: new FSFilesAdapter({}),
    auth: { facebook: { module: path.join(__dirname, 'facebook-auth.js') } },
    logsFolder: path.join(DATA_DIR, 'logs'),
  });
  await server.start();

  const app = express();
  installCompat(app, MOUNT);
  app.use(MOUNT, server.app); // creating server.app also routes in-process Parse SDK calls to it
  await seedLifeOfProtest(); // before listening, so /health ok means the seed is there
  await new Promise((resolve, reject) => {
    const http = app.listen(PORT, '127.0.0.1', err => (err ? reject(err) : resolve()));
    http.on('error', reject);
  });
  console.log(`Parse stand-in ready at ${SERVER_URL} (mails: ${MAIL_FILE})`);
}

main().catch(err => {
  console.error('Parse stand-in failed to start:', err);
  process.exit(1);
});
