/*
 * Creates protests on the backend through the app's own upload class, for tests of the details,
 * map and AR screens. Call logIn() first: create() files the protest under the current user and
 * then finds it again by user and slogan. uniquePoint(), fix() and north() supply positions: a
 * random point in a remote area, device fixes ordered in time, and offsets in metres.
 */
package co.pellevik.protest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;

import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.parse.at.CreateProtestAT;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Protests made on the local backend through the app's own CreateProtestAT, for the details, map and AR tests.
 */
public final class Protests {
	public static final byte[] VIDEO = "a small stand-in video".getBytes();
	private static final Random RANDOM = new Random();
	/**
	 * How many fixes fix() has made. It is static, so it keeps rising across tests in one JVM.
	 */
	private static long fixes;

	private Protests() {
	}

	/**
	 * Registers and logs in a fresh user (password "secret1"): the current user of the app.
	 */
	public static BLPUser logIn(String prefix) throws Exception {
		// Unlike Backend.loggedInVerifiedUser, this leaves the email unverified.
		return new BLPUser(Backend.register(Backend.uniqueLogin(prefix)), "secret1").logIn();
	}

	/**
	 * A point far from every other test's protests: {latitude, longitude} in the southern ocean.
	 */
	public static double[] uniquePoint() {
		// Latitude falls in [-60, -50) and longitude in [-170, 170).
		return new double[] { -60 + RANDOM.nextDouble() * 10, -170 + RANDOM.nextDouble() * 340 };
	}

	/**
	 * Creates a protest of the current user as step 3 of creating does (video, first frame, Protest and
	 * ProtestPublic) and returns its Protest row.
	 */
	public static BLPObject create(String slogan, String description, double latitude, double longitude)
			throws Exception {
		File video = File.createTempFile("protest", ".mp4");
		Files.write(video.toPath(), VIDEO);
		// Registers a 4x6 frame at time 0 for this path, so reading the video's first frame
		// returns a bitmap.
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888));
		new CreateProtestAT(slogan, description, latitude, longitude, 640, 480, video, null).perform();
		// The row is found again by current user and slogan, so one user's protests need distinct
		// slogans, or getFirst may return another row.
		return new BLPQuery("Protest").whereEqualTo("user", BLParse.getCurrentUser()).whereEqualTo("slogan", slogan)
				.getFirst();
	}

	/**
	 * The intent the protestline sends to open a protest's details.
	 */
	public static Intent detailsIntent(BLPObject protest) {
		return new Intent().putExtra("protestId", protest.getObjectId())
				.putExtra("protestVideoURL", protest.getBLPFile("video").getUrl())
				.putExtra("protestVideoWidth", protest.getInt("videoWidth"))
				.putExtra("protestVideoHeight", protest.getInt("videoHeight"));
	}

	/**
	 * A fix from the GPS provider, newer than every earlier one.
	 */
	public static Location fix(double latitude, double longitude) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		// The n-th fix is stamped now + n·1000 ms, so each fix is newer than the earlier ones as
		// long as the clock does not run back.
		location.setTime(System.currentTimeMillis() + ++fixes * 1000);
		return location;
	}

	/**
	 * The point a distance north (metres, negative: south) of a point.
	 */
	public static double[] north(double[] point, double metres) {
		// Only latitude changes, at 111195 m per degree: 1111.95 m adds 0.01, and negative metres
		// move the point south.
		return new double[] { point[0] + metres / 111195.0, point[1] };
	}
}
