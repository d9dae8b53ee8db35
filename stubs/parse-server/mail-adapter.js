// Local stand-in for the hosted Parse service (which no longer exists): the mail adapter.
// No mail leaves this machine. Every mail parse-server sends (the verification mail after
// sign-up or an email change, the password-reset mail) is appended to a file as ONE JSON
// object per line:
//   {"date":"<ISO time>","type":"verifyEmail"|"passwordReset"|"mail","to":"<address>",
//    "subject":"...","link":"<URL to open, or null>","text":"<body, ending with the link>"}
// A test or a person reads the file and opens "link" (e.g. with curl) to verify the address or
// reach the reset-password page.
'use strict';

const fs = require('fs');
const path = require('path');

module.exports = function createMailAdapter({ file }) {
  fs.mkdirSync(path.dirname(file), { recursive: true });

  function append(type, to, subject, text, link) {
    const line = JSON.stringify({ date: new Date().toISOString(), type, to, subject, link, text });
    fs.appendFileSync(file, line + '\n');
  }

  return {
    sendMail({ to, subject, text }) {
      const m = /https?:\/\/\S+/.exec(text || '');
      append('mail', to, subject, text, m ? m[0] : null);
      return Promise.resolve();
    },
    sendVerificationEmail({ link, appName, user }) {
      const to = user.get('email');
      const subject = 'Please verify your e-mail for ' + appName;
      const text = 'Hi,\n\nYou are being asked to confirm the e-mail address ' + to + ' with ' +
        appName + '\n\nClick here to confirm it:\n' + link;
      append('verifyEmail', to, subject, text, link);
      return Promise.resolve();
    },
    sendPasswordResetEmail({ link, appName, user }) {
      const to = user.get('email') || user.get('username');
      const subject = 'Password Reset for ' + appName;
      const text = 'Hi,\n\nYou requested to reset your password for ' + appName +
        '\n\nClick here to reset it:\n' + link;
      append('passwordReset', to, subject, text, link);
      return Promise.resolve();
    },
  };
};
