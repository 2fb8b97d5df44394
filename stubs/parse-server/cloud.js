// Stand-in for the game's own cloud functions (leaderboard and ranking).

function leaderboardQuery(country, friends) {
  if (typeof country !== 'string' || !country) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'country is required');
  const query = new Parse.Query('Leaderboard');
  query.exists(country + '_highscore'); // PostgreSQL would sort missing values first
  if (Array.isArray(friends)) query.containedIn('FacebookId', friends);
  return query;
}

// Top 100 for a country: [[username, highscore], ...], best first.
Parse.Cloud.define('leaderboard', async (request) => {
  const { country, friends } = request.params;
  const field = country + '_highscore';
  const query = leaderboardQuery(country, friends);
  query.descending(field);
  query.limit(100);
  const rows = await query.find({ useMasterKey: true });
  return rows.map((row) => [row.get('username'), row.get(field)]);
});

// 1 + number of rows with a higher score in that country.
Parse.Cloud.define('get_ranking', async (request) => {
  const { country, score, friends } = request.params;
  const query = leaderboardQuery(country, friends);
  query.greaterThan(country + '_highscore', score);
  return 1 + (await query.count({ useMasterKey: true }));
});

// Hosted Parse matches nothing for an empty containedIn; parse-server's PostgreSQL adapter would
// match the users without that field instead (saveFacebookFriends of a player with no friends).
Parse.Cloud.beforeFind(Parse.User, (request) => {
  const where = request.query.toJSON().where || {};
  if (Object.values(where).some((c) => c && Array.isArray(c.$in) && c.$in.length === 0)) request.query.equalTo('objectId', '-');
});
