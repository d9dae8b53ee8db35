/*
 * Sets up accounts on the backend through the app's own client classes and reads the mails the
 * backend writes. register() creates the account, lastMail() finds the link mailed to it and
 * followLink() requests that link. loggedInVerifiedUser() chains the three and then logs in, which
 * leaves the account as the app's current user.
 */
package co.pellevik.protest;

import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.parse.ParseUtils;
import co.pellevik.protest.parse.at.RegisterUserAT;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Prepares accounts on the local backend (stubs/backend.sh) through the app's own client classes, and reads the
 * mails the backend writes.
 */
public final class Backend {
	private static final AtomicInteger COUNTER = new AtomicInteger();

	private Backend() {
	}

	/**
	 * A login of 6 to 15 letters and digits that no other test uses.
	 */
	public static String uniqueLogin(String prefix) {
		// nanoTime modulo 10^9 fits in six base-36 digits, since 36^6 is about 2.2e9. The counter
		// keeps two calls in the same tick apart, so prefix "cre" gives "cre", up to six digits,
		// then the count.
		return prefix + Long.toString(System.nanoTime() % 1000000000L, 36) + COUNTER.incrementAndGet();
	}

	/**
	 * Registers an account the way RegisterActivity does (user, UserPublic, usersNumber +1); password "secret1",
	 * email LOGIN@example.com.
	 */
	public static String register(String login) throws BLPException {
		new RegisterUserAT(ParseUtils.createUserTemplate(login, "secret1", login + "@example.com"),
				ParseUtils.createUserPublicTemplate(), null).perform();
		return login;
	}

	/**
	 * Registers, verifies the email by following the mailed link and logs in: the current user of the app.
	 */
	public static BLPUser loggedInVerifiedUser(String prefix) throws Exception {
		String login = register(uniqueLogin(prefix));
		followLink(lastMail(login + "@example.com", "verifyEmail"));
		return new BLPUser(login, "secret1").logIn().fetchBySessionToken();
	}

	public static void logOut() {
		BLParse.setCurrentUser(null);
	}

	/**
	 * The link of the newest mail of a type ("verifyEmail", "passwordReset") sent to an address, or null.
	 */
	public static String lastMail(String to, String type) throws Exception {
		// The mail file's path comes from the parse.mails system property; while the file does not
		// exist yet, the result is null.
		Path file = Paths.get(System.getProperty("parse.mails"));
		String link = null;
		if (Files.exists(file)) {
			List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
			// Each line is one JSON mail, and later lines overwrite link, so the last matching
			// line in the file wins.
			for (String line : lines) {
				JSONObject mail = new JSONObject(line);
				if (to.equals(mail.getString("to")) && type.equals(mail.getString("type")))
					link = mail.getString("link");
			}
		}
		return link;
	}

	public static int followLink(String link) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
		// The body is read to its end before the code is taken. getInputStream throws IOException
		// for an error status, so a returned code belongs to a response that was read.
		try (InputStream in = connection.getInputStream()) {
			in.readAllBytes();
		}
		return connection.getResponseCode();
	}
}
