// Local stand-in for the hosted Parse service (which no longer exists): the Facebook auth
// adapter (auth.facebook). There is no network here, so nothing is checked with Facebook:
// any authData that carries an id is accepted, and the app id check always passes. The
// Facebook SDK calls on the app side are stood in for separately (see stubs/ README).
'use strict';

module.exports = {
  validateAuthData(authData) {
    if (authData && (typeof authData.id === 'string' || typeof authData.id === 'number') &&
        String(authData.id).length > 0) {
      return Promise.resolve();
    }
    const Parse = global.Parse; // set by parse-server when it is loaded
    return Promise.reject(
      new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
  },
  validateAppId() {
    return Promise.resolve();
  },
};
