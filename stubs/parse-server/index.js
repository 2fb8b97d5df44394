// Stand-in for the game's Parse backend: the hosted Parse service the game
// was written for can't be had, so this runs the real parse-server locally
// (127.0.0.1:1337/parse) on a private PostgreSQL cluster. start.sh runs it.
const express = require('express');
const { ParseServer } = require('parse-server');

// Sign-in services can't be reached here: accept any authData.
const acceptAll = {
  validateAuthData: () => Promise.resolve(),
  validateAppId: () => Promise.resolve(),
};

const server = new ParseServer({
  appId: 'godot-game-app-id',
  clientKey: 'godot-game-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'godot-game-local-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL: 'http://127.0.0.1:1337/parse',
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:54329/parse',
  cloud: __dirname + '/cloud.js',
  allowClientClassCreation: true,
  enforcePrivateUsers: false, // the app reads other players' _User rows
  auth: {
    facebook: { ...acceptAll },
    twitter: { ...acceptAll, oauth2: true, validateOptions: () => {} },
  },
});

(async () => {
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(1337, '127.0.0.1', () => console.log('parse-server up on http://127.0.0.1:1337/parse'));
})().catch((err) => {
  console.error(err);
  process.exit(1);
});
