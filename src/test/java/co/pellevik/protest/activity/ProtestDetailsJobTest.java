/*
 * Drives the protest details screen end to end under Robolectric against a shared backend, with
 * the device's geocoder and media player replaced so the address line and video playback can be
 * checked. Each test first seeds the backend through the Protests helpers and opens the screen
 * with an intent. It then waits in awaitLoaded until the asynchronous loads have reached the
 * views, and asserts on views, started intents, dialogs and backend rows. feedDevice runs before
 * every test and resets the state the tests read: the views history, the geocoder's answer list
 * and the media info every player reports.
 */
package co.pellevik.protest.activity;

import static co.pellevik.protest.App.dialogTitle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.protest.App;
import co.pellevik.protest.Filetype;
import co.pellevik.protest.Protests;
import co.pellevik.protest.R;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.parse.at.SupportUserAT;
import co.pellevik.protest.parse.at.UpdateUserWithImageAT;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * J11: a protest's details, its video, love / hate, report, share, map and author.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProtestDetailsJobTest.FedGeocoder.class)
public class ProtestDetailsJobTest {

	/** The device's geocoder, answering with the addresses a test gives it. */
	@Implements(Geocoder.class)
	public static class FedGeocoder {
		/**
		 * Static, so the shadow instance Robolectric builds and the test see the same list.
		 * feedDevice replaces it before each test so addresses fed in one test never reach
		 * another; the no-location test leaves it empty.
		 */
		static List<Address> addresses = new ArrayList<Address>();

		/**
		 * Answers true so that code checking Geocoder.isPresent() goes on to call getFromLocation
		 * and gets the fed addresses.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Ignores the coordinates and maxResults, so every lookup gets the whole fed list whatever
		 * point the protest has.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	/**
	 * Every ShadowMediaPlayer created during a test, in creation order, filled by the create
	 * listener in feedDevice. JUnit makes a new test instance per test method, so the list starts
	 * empty each time without being cleared.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void feedDevice() {
		co.pellevik.protest.manager.ViewsHistoryManager.getInstance().clearHistory();
		FedGeocoder.addresses = new ArrayList<Address>();
		// Every data source reports a duration of 6000 and a preparation delay of 0, so preparing
		// a player completes at once instead of hanging on an unknown source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
		// as on a device, a call in a state that does not allow it fails
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// Each player is recorded as it is created so the test can later read the state and
			// data source of the screen's player.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(shadow);
		});
	}

	/**
	 * The cast holds because App.start is asked for ProtestDetailsActivity; the intent carries the
	 * extras the screen checks on start.
	 */
	static ProtestDetailsActivity open(Intent intent) {
		return (ProtestDetailsActivity) App.start(ProtestDetailsActivity.class, intent);
	}

	/**
	 * A TextView with no text set gives "", which is what awaitLoaded tests against.
	 */
	static String text(ProtestDetailsActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits until the protest, its author and the user's vote state are loaded. */
	static void awaitLoaded(ProtestDetailsActivity screen) {
		// Loaded means username and location texts are non-empty and the vote buttons show a
		// settled state: love enabled when the viewer has not voted, or one button pressed when a
		// vote is already recorded, as on the second visit in the main test. The wait gives up at
		// the 20000 limit.
		App.idleUntil(() -> !text(screen, R.id.tv_username).isEmpty() && !text(screen, R.id.tv_location).isEmpty()
				&& (screen.findViewById(R.id.btn_love).isEnabled() || screen.findViewById(R.id.btn_love).isPressed()
						|| screen.findViewById(R.id.btn_hate).isPressed()), 20000);
	}

	/** The surface of the video view becomes available, as the device's renderer reports it. */
	static void surfaceReady(ProtestDetailsActivity screen) {
		// Robolectric does not render, so the TextureView's listener is called by hand with a new
		// SurfaceTexture and a 320 by 240 size; the tests call this before waiting for the video
		// loading image to hide.
		TextureView video = (TextureView) screen.findViewById(R.id.tv_protest_video);
		video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
	}

	@Test
	public void detailsShowPlayVoteReportShareAndLeadToMapAndAuthor() throws Exception {
		// The author is made first so the image upload below is attached to them and the protest
		// is theirs.
		BLPUser author = Protests.logIn("author");
		// An 8 by 8 PNG in a temp file; its exact bytes are later compared with the screen's
		// cached copy.
		File image = File.createTempFile("face", ".png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		new UpdateUserWithImageAT(author, image, null).perform();
		double[] point = Protests.uniquePoint();
		// nanoTime keeps the slogan unique on the shared backend, so the share text and lookups
		// match only this protest.
		String slogan = "Details " + System.nanoTime();
		BLPObject protest = Protests.create(slogan, "Save the reef", point[0], point[1]);
		String id = protest.getObjectId();
		// The viewer logs in and supports the author, which is why the supporters line reads "1 "
		// while the viewer's own love and hate counts start at 0.
		Protests.logIn("viewer");
		new SupportUserAT(author, null).perform();
		Address address = new Address(Locale.getDefault());
		address.setLocality("Bergen");
		address.setCountryName("Norway");
		// The only address the geocoder returns; the screen must join locality and country as
		// "Bergen, Norway".
		FedGeocoder.addresses.add(address);

		ProtestDetailsActivity screen = open(Protests.detailsIntent(protest));
		awaitLoaded(screen);
		assertEquals(slogan, text(screen, R.id.tv_slogan));
		assertEquals("Save the reef", text(screen, R.id.tv_description));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_description_group).getVisibility());
		assertEquals(author.getUsername(), text(screen, R.id.tv_username));
		assertEquals("1 ", text(screen, R.id.tv_supporters));
		assertEquals("Bergen, Norway", text(screen, R.id.tv_location));
		// The expected date is formatted in UTC from the creation date of the protest's public
		// row, matching the screen whatever time zone the machine has.
		DateFormat format = DateFormat.getDateInstance();
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		BLPObject publicPart = protest.getBLPObject("protestPublic").fetch();
		assertEquals(format.format(publicPart.getCreatedAt()), text(screen, R.id.tv_posted_on));
		assertEquals("0 " + screen.getString(R.string.activity_protest_details_supported), text(screen, R.id.btn_love));
		assertEquals("0 " + screen.getString(R.string.activity_protest_details_opposed), text(screen, R.id.btn_hate));

		// the author's image and the video are downloaded into their caches; the video plays
		ImageView face = (ImageView) screen.findViewById(R.id.saiv_user_image);
		App.idleUntil(() -> face.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) face.getDrawable()).getBitmap() != null, 20000);
		// The image is cached under the author's object id and the video under the protest id.
		File cachedImage = FileManager.getInstance().getFile(author.getObjectId(), Filetype.IMAGE);
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(cachedImage.toPath()));
		surfaceReady(screen);
		View loading = screen.findViewById(R.id.iv_video_loading);
		App.idleUntil(() -> loading.getVisibility() == View.INVISIBLE, 20000);
		File cachedVideo = FileManager.getInstance().getFile(id, Filetype.VIDEO);
		assertArrayEquals(Protests.VIDEO, Files.readAllBytes(cachedVideo.toPath()));
		// The last player created is taken as the screen's video player.
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// The player must play the cached file rather than the remote source.
		assertEquals(DataSource.toDataSource(screen, android.net.Uri.fromFile(cachedVideo)), player.getDataSource());
		// paused under a dialog-style screen without being stopped, then resumed: the video plays again
		App.lastOpened().pause().resume();
		App.idleUntil(() -> player.getState() == ShadowMediaPlayer.State.STARTED, 5000);

		// love once: the other button is disabled and the counts come back from the server
		Button love = (Button) screen.findViewById(R.id.btn_love);
		Button hate = (Button) screen.findViewById(R.id.btn_hate);
		love.performClick();
		// The love count is only updated from the server's answer, so the test waits for the "1 "
		// prefix instead of asserting right after the click.
		App.idleUntil(() -> text(screen, R.id.btn_love).startsWith("1 "), 20000);
		assertFalse(hate.isEnabled());
		assertFalse(love.isEnabled());
		assertEquals("0 " + screen.getString(R.string.activity_protest_details_opposed), text(screen, R.id.btn_hate));

		// share sends the text to any app that takes it
		screen.findViewById(R.id.btn_share).performClick();
		// The share chooser is started for a result, so it is read from the activity's shadow
		// rather than the application's.
		Intent share = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// Slogan and description are joined by " - " in the shared text.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(slogan + " - Save the reef"));

		// report, confirmed with Block: a PROTEST_TO_BLOCK row
		screen.findViewById(R.id.btn_report).performClick();
		assertEquals(screen.getString(R.string.activity_protest_details_report_confirm_t), dialogTitle());
		// Confirming with the positive button sends the block; the reported dialog appears only
		// after the server answers, hence the wait.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idleUntil(() -> screen.getString(R.string.activity_protest_details_reported_t).equals(dialogTitle()), 20000);
		// The block row for this protest counts a single block.
		BLPObject block = new BLPQuery("PROTEST_TO_BLOCK").whereEqualTo("protest", protest).getFirst();
		assertEquals(1, block.getInt("blocks"));

		// a second visit shows the recorded love and downloads nothing again
		Files.write(cachedVideo.toPath(), "cached".getBytes());
		Files.write(cachedImage.toPath(), "cached".getBytes());
		ProtestDetailsActivity again = open(Protests.detailsIntent(protest));
		awaitLoaded(again);
		surfaceReady(again);
		View loadingAgain = again.findViewById(R.id.iv_video_loading);
		App.idleUntil(() -> loadingAgain.getVisibility() == View.INVISIBLE, 20000);
		assertTrue(again.findViewById(R.id.btn_love).isPressed());
		assertFalse(again.findViewById(R.id.btn_love).isEnabled());
		assertFalse(again.findViewById(R.id.btn_hate).isEnabled());
		assertArrayEquals("cached".getBytes(), Files.readAllBytes(cachedVideo.toPath()));
		assertArrayEquals("cached".getBytes(), Files.readAllBytes(cachedImage.toPath()));

		// the map button opens the map at the protest's point; the author opens the author's profile
		again.findViewById(R.id.btn_map).performClick();
		// A plain startActivity, so the map intent is read from the application's shadow.
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProtestMapActivity.class.getName(), map.getComponent().getClassName());
		// Coordinates pass through double extras, so a 1e-9 tolerance is enough.
		assertEquals(point[0], map.getDoubleExtra("zoom_lat", 0), 1e-9);
		assertEquals(point[1], map.getDoubleExtra("zoom_lng", 0), 1e-9);
		again.findViewById(R.id.tv_username).performClick();
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(author.getObjectId(), profile.getStringExtra("userId"));
	}

	@Test
	public void aProtestWithoutLocationShowsItsDataAndNoAddress() throws Exception {
		String me = Protests.logIn("nowhere").getObjectId();
		BLPObject protest = Protests.create("Nowhere " + System.nanoTime(), "", 0, 0);
		// both rows are the author's alone, so no other screen or test on the shared backend meets them
		new BLPObject("ProtestPublic", protest.getBLPObject("protestPublic").getObjectId()).setUserPermissions(me).save();
		// With "location" removed and the geocoder list left empty, the screen must show the
		// not-found text, and the map button must refuse with the invalid-location dialog instead
		// of opening the map.
		new BLPObject("Protest", protest.getObjectId()).setUserPermissions(me).remove("location").save();
		ProtestDetailsActivity screen = open(Protests.detailsIntent(protest));
		awaitLoaded(screen);
		assertEquals(screen.getString(R.string.activity_protest_details_error_location_not_found), text(screen, R.id.tv_location));
		screen.findViewById(R.id.btn_map).performClick();
		assertEquals(screen.getString(R.string.activity_protest_details_error_location_invalid_t), dialogTitle());
	}

	@Test
	public void missingExtrasShowTheirCriticalDialogs() {
		// Each case adds one more extra, so the expected dialog is for the first one still
		// missing: none gives no-protest, protestId alone gives no-video-URL, protestId with
		// protestVideoURL gives no-video-size.
		String[][] cases = { {}, { "protestId" }, { "protestId", "protestVideoURL" } };
		int[] titles = { R.string.activity_protest_details_error_no_protest_t,
				R.string.activity_protest_details_error_no_videourl_t,
				R.string.activity_protest_details_error_no_videosize_t };
		for (int i = 0; i < cases.length; i++) {
			Intent intent = new Intent();
			for (String extra : cases[i])
				intent.putExtra(extra, "x");
			ProtestDetailsActivity screen = open(intent);
			assertEquals(screen.getString(titles[i]), dialogTitle());
			// Confirming the critical dialog must finish the screen; idleFor(10) lets the work
			// posted by the click run before isFinishing is checked.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			App.idleFor(10);
			assertTrue(screen.isFinishing());
		}
	}
}
