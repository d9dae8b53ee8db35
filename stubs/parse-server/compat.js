// Local stand-in for the hosted Parse service (which no longer exists): two small express
// middlewares, mounted before parse-server, that restore old hosted-Parse behaviour the app
// relies on and parse-server does not have:
//  1. POST <mount>/requestPasswordReset for an email with no user: old Parse answered
//     HTTP 400 {"code":205,...}; parse-server answers HTTP 404 {"code":101,...}.
//  2. In a `where` query parameter, {"$nearSphere":..,"$maxDistanceInKilometers":km} (or
//     ...InMiles / ...InRadians) is ignored by parse-server on PostgreSQL; only $maxDistance
//     in radians works. Rewritten recursively (also inside $select/$inQuery/$or ...).
'use strict';

const EARTH_RADIUS_KM = 6371;
const EARTH_RADIUS_MILES = 3958.8;

function passwordResetCode205(req, res, next) {
  const json = res.json;
  res.json = function (body) {
    if (body && body.code === 101 && (res.statusCode === 404 || res.statusCode === 400)) {
      res.status(400);
      return json.call(this, { code: 205, error: body.error || 'no user found with this email' });
    }
    return json.call(this, body);
  };
  next();
}

// Returns true when something was changed.
function fixMaxDistance(node) {
  if (!node || typeof node !== 'object') return false;
  let changed = false;
  for (const v of Array.isArray(node) ? node : Object.values(node)) {
    if (fixMaxDistance(v)) changed = true;
  }
  if (!Array.isArray(node) && node.$nearSphere !== undefined) {
    const units = [
      ['$maxDistanceInKilometers', EARTH_RADIUS_KM],
      ['$maxDistanceInMiles', EARTH_RADIUS_MILES],
      ['$maxDistanceInRadians', 1],
    ];
    for (const [key, radius] of units) {
      if (node[key] !== undefined) {
        if (node.$maxDistance === undefined) node.$maxDistance = Number(node[key]) / radius;
        delete node[key];
        changed = true;
      }
    }
  }
  return changed;
}

function whereMaxDistance(req, res, next) {
  const q = req.url.indexOf('?');
  if (q < 0) return next();
  const params = new URLSearchParams(req.url.slice(q + 1));
  const where = params.get('where');
  if (!where) return next();
  let parsed;
  try {
    parsed = JSON.parse(where);
  } catch (e) {
    return next(); // parse-server reports the bad JSON itself
  }
  if (fixMaxDistance(parsed)) {
    params.set('where', JSON.stringify(parsed));
    req.url = req.url.slice(0, q) + '?' + params.toString();
  }
  next();
}

// Mounts both fixes on `app` for the parse-server mount path (e.g. '/parse').
module.exports = function installCompat(app, mountPath) {
  app.post(mountPath + '/requestPasswordReset', passwordResetCode205);
  app.get(mountPath + '/*rest', whereMaxDistance);
};
module.exports.fixMaxDistance = fixMaxDistance;
