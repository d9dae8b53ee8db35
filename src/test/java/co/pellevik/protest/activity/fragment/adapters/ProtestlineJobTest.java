/*
 * Runs the main screen's protestline against the backend. Four protests are created for two users
 * at a random spot, and the viewer supports one of those users. The test steps through the Latest,
 * Big, Supported and Nearby filters, pull-to-refresh, paging to the end and taps on a row. Rows
 * are read from the adapter's ObjectsManager, and thumbnails through the FileManager image cache
 * keyed by protest id. The steps share the one activity, adapter and cache, so their order
 * matters: later steps rely on the rows, filters and files left by earlier ones.
 */
package co.pellevik.protest.activity.fragment.adapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.App;
import co.pellevik.protest.Backend;
import co.pellevik.protest.Filetype;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.MainActivity;
import co.pellevik.protest.activity.ProtestDetailsActivity;
import co.pellevik.protest.activity.UserProfileActivity;
import co.pellevik.protest.activity.fragment.ProtestLineFragment;
import co.pellevik.protest.manager.FileManager;
import co.pellevik.protest.parse.at.CreateProtestAT;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * J8: the protestline of MainActivity: filters, rows, thumbnails, refresh, paging and taps.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtestlineJobTest {

	/** The device reports a GPS fix. */
	public static void simulateLocation(double lat, double lon) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setTime(System.currentTimeMillis());
		// The fix goes through Robolectric's LocationManager shadow, stamped with the current
		// time.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		App.idleFor(10);
	}

	/** A protest of a user made by CreateProtestAT (recording and first frame fed here); returns its ProtestPublic. */
	static BLPObject protest(BLPUser owner, String slogan, double lat, double lon) throws Exception {
		// The current user is kept and restored around the creation, so CreateProtestAT acts as
		// the owner while the caller's login stays in place.
		BLPUser current = BLParse.getCurrentUser();
		BLParse.setCurrentUser(owner);
		File video = File.createTempFile("rec", ".mp4");
		try (FileOutputStream out = new FileOutputStream(video)) {
			// The recording only needs to exist with some content; its frame at time 0 is
			// registered under its path with Robolectric's media retriever shadow.
			out.write(new byte[2048]);
		}
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888));
		// 640 and 480 are the video size the details intent is checked for later.
		new CreateProtestAT(slogan, "about " + slogan, lat, lon, 640, 480, video, null).perform();
		BLParse.setCurrentUser(current);
		// Finds the ProtestPublic row through the protest's slogan, which callers make unique with
		// a per-run tag; including protest makes its id and video readable later.
		return new BLPQuery("ProtestPublic").whereMatchesQuery("protest", new BLPQuery("Protest").whereEqualTo("slogan", slogan))
				.addInclude("protest").getList().get(0);
	}

	private static List<String> ids(List<BLPObject> rows) {
		List<String> ids = new ArrayList<String>();
		for (BLPObject row : rows)
			ids.add(row.getObjectId());
		return ids;
	}

	private static List<String> ids(BLPObject... rows) {
		return ids(Arrays.asList(rows));
	}

	/** The ids of the given rows in the order the list holds them. */
	private static List<String> shown(ProtestlineAdapter adapter, BLPObject... rows) {
		// Keeps only the wanted ids in list order, so rows of other users on a shared server do
		// not disturb the check.
		List<String> wanted = ids(rows);
		List<String> order = new ArrayList<String>();
		for (String id : ids(adapter.objectsManager.getData()))
			if (wanted.contains(id))
				order.add(id);
		return order;
	}

	private static void loaded(ProtestlineAdapter adapter) {
		App.idleUntil(() -> !adapter.objectsManager.isLoadingObjects(), 20000);
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(PullToRefreshListView list) {
		// One gesture: down at y 10, moves at 20 ms steps down to y 600, up at 200 ms, all at the
		// horizontal centre, a 590 px drag.
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		int[] ys = { 10, 40, 80, 200, 400, 600 };
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ys[0], 0));
		for (int i = 1; i < ys.length; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, ys[i], 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
	}

	@Test
	public void protestlineFiltersRefreshesPagesAndOpensProfileAndDetails() throws Exception {
		FileManager.getInstance().clearFiles();
		Random random = new Random();
		// Latitude in -60..60 and longitude in -170..170 keep the spot away from the poles and the
		// date line; km is one kilometre as degrees of latitude, about 1/111.
		double lat = -60 + 120 * random.nextDouble(), lon = -170 + 340 * random.nextDouble(), km = 1 / 111.0;
		BLPUser supported = Backend.loggedInVerifiedUser("plb");
		BLPUser other = Backend.loggedInVerifiedUser("plc");
		BLPUser viewer = Backend.loggedInVerifiedUser("pla");
		// This supporter relation is what the Supported filter should pick up.
		new BLPObject("RelationUserUser").put("supporter", viewer).put("supported", supported).save();
		String tag = Backend.uniqueLogin("s");
		BLPObject b1 = protest(supported, tag + " one", lat, lon);
		// b2 lies 20 km north, outside the 10 km Nearby radius, while c1 at 3 km lies inside.
		BLPObject b2 = protest(supported, tag + " two", lat + 20 * km, lon);
		BLPObject c1 = protest(other, tag + " other", lat + 3 * km, lon);
		// b3 is created last, so it is newest under Latest.
		BLPObject b3 = protest(supported, tag + " three", lat, lon);
		// The huge observes count puts b2 at the top under Big.
		b2.put("observes", 1000000).save();

		// a finger works the screen: the window is in touch mode
		new Instrumentation().setInTouchMode(true);
		MainActivity main = (MainActivity) App.start(MainActivity.class);
		ProtestLineFragment fragment = (ProtestLineFragment) main.getFragmentManager().findFragmentById(R.id.protestline);
		View view = fragment.getView();
		PullToRefreshListView list = (PullToRefreshListView) view.findViewById(R.id.lv_protests);
		ListView listView = list.getRefreshableView();
		// ListView wraps its adapter in a HeaderViewListAdapter when headers or footers are
		// present, so the ProtestlineAdapter is unwrapped.
		ProtestlineAdapter adapter = (ProtestlineAdapter) ((android.widget.HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		loaded(adapter);

		// Latest: alive rows newest first; a row shows user, slogan, loves and hates
		assertTrue(view.findViewById(R.id.btn_filter_latest).isSelected());
		// Newest first is creation order reversed: b3, c1, b2, b1.
		assertEquals(ids(b3, c1, b2, b1), shown(adapter, b1, b2, b3, c1));
		int row = ids(adapter.objectsManager.getData()).indexOf(b3.getObjectId());
		View item = adapter.getView(row, null, listView);
		String shownRow = "";
		for (int id : new int[] { R.id.tv_username, R.id.tv_slogan, R.id.tv_likes, R.id.tv_hates })
			shownRow += ((TextView) item.findViewById(id)).getText() + "|";
		// Each field ends with a bar, so a new protest reads user|slogan|0|0|.
		assertEquals(supported.getUsername() + "|" + tag + " three|0|0|", shownRow);

		// the thumbnail is downloaded into the image cache and shown; a later bind reads the cache
		String protestId = b3.getBLPObject("protest").getObjectId();
		ImageView frame = (ImageView) item.findViewById(R.id.saiv_video_frame);
		App.idleUntil(() -> FileManager.getInstance().fileExists(protestId, Filetype.IMAGE)
				&& frame.getDrawable() instanceof BitmapDrawable, 20000);
		File thumbnail = FileManager.getInstance().getFile(protestId, Filetype.IMAGE);
		// The modification time is set to 1000 as a marker; a bind that rewrote the file would
		// change it.
		assertTrue(thumbnail.length() > 0 && thumbnail.setLastModified(1000));
		adapter.getView(row, item, listView);
		// A rebind clears the frame and loads in the background, so right after it no bitmap is
		// shown yet.
		assertFalse(frame.getDrawable() instanceof BitmapDrawable);
		App.idleUntil(() -> frame.getDrawable() instanceof BitmapDrawable, 20000);
		// The unchanged marker shows the second bind read the cached file instead of downloading
		// it again.
		assertEquals(1000, thumbnail.lastModified());

		// a row recycled for b3 before the thumbnail of its former protest arrives keeps b3's (now 10 px wide)
		// thumbnail, in the protestline and in a user's protestline
		try (FileOutputStream out = new FileOutputStream(thumbnail)) {
			// The cached thumbnail becomes a 10x10 PNG, so b3's image can be told from others by
			// its width.
			Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		UserProtestlineAdapter userRows = new UserProtestlineAdapter(main);
		// Both adapters hold the same rows, so the same positions bind the same protests.
		userRows.objectsManager.getData().addAll(adapter.objectsManager.getData());
		for (BaseProtestlineAdapter rows : new BaseProtestlineAdapter[] { adapter, userRows }) {
			// Each adapter recycles a view first bound to another protest, b1 or b2, whose
			// thumbnail may still be on its way.
			BLPObject former = rows == adapter ? b1 : b2;
			View recycled = rows.getView(ids(rows.objectsManager.getData()).indexOf(former.getObjectId()), null, listView);
			rows.getView(row, recycled, listView);
			String formerId = former.getBLPObject("protest").getObjectId();
			// Waits for the former protest's thumbnail to arrive and then another second, so any
			// late delivery to the recycled view has landed.
			App.idleUntil(() -> FileManager.getInstance().fileExists(formerId, Filetype.IMAGE), 20000);
			long settled = System.currentTimeMillis() + 1000;
			App.idleUntil(() -> System.currentTimeMillis() > settled, 5000);
			// A width of 10 means the former protest's late thumbnail did not replace b3's.
			assertEquals(10, ((BitmapDrawable) ((ImageView) recycled.findViewById(R.id.saiv_video_frame)).getDrawable()).getBitmap().getWidth());
		}

		// Big chosen while a Latest load runs: the old rows go at once, the list scrolls and lays out meanwhile,
		// and only Big's rows come in, by observes first
		view.findViewById(R.id.btn_filter_latest).performClick();
		view.findViewById(R.id.btn_filter_big).performClick();
		listView.scrollListBy(300);
		listView.scrollListBy(300);
		// Idles in small steps between polls so layout and scroll work run while the load goes on.
		App.idleUntil(() -> {
			App.idleFor(20);
			return !adapter.objectsManager.isLoadingObjects();
		}, 20000);
		// (of these only b2 is surely among the top 100 of a busy server)
		assertEquals(b2.getObjectId(), shown(adapter, b2, b3, c1).get(0));

		// Supported: only protests of users the viewer supports
		view.findViewById(R.id.btn_filter_supported).performClick();
		loaded(adapter);
		// Exactly three rows, newest first: c1 of the unsupported user is left out.
		assertEquals(ids(b3, b2, b1), ids(adapter.objectsManager.getData()));

		// pull to refresh puts a newer protest on top without repeating rows
		BLPObject b4 = protest(supported, tag + " four", lat, lon);
		pull(list);
		// The count is awaited too, since the pull starts its load in the background and the
		// manager is idle before it begins.
		App.idleUntil(() -> adapter.getCount() == 4 && !adapter.objectsManager.isLoadingObjects(), 20000);
		assertEquals(ids(b4, b3, b2, b1), ids(adapter.objectsManager.getData()));

		// scrolling to the end asks for the next page; a short page ends the list
		App.idleUntil(() -> {
			// Keeps scrolling until a page comes back short and marks the end of the list.
			listView.scrollListBy(300);
			listView.scrollListBy(300);
			App.idleFor(50);
			return adapter.objectsManager.hasLoadedLast() && !adapter.objectsManager.isLoadingObjects();
		}, 20000);
		// Paging added and repeated no row.
		assertEquals(4, adapter.getCount());

		// Nearby from the popup menu: within 10 km of the current location
		simulateLocation(lat, lon);
		main.getActionBar().getCustomView().findViewById(R.id.ib_actionbar_menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The item is fired through the popup shadow's listener directly.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_nearby));
		loaded(adapter);
		assertFalse(view.findViewById(R.id.btn_filter_supported).isSelected());
		// Compared as sets because Nearby order is not checked; b2, 20 km away, must be absent.
		assertEquals(new HashSet<String>(ids(b4, b3, c1, b1)), new HashSet<String>(ids(adapter.objectsManager.getData())));

		// tapping the user opens the profile, tapping the frame the details
		item = adapter.getView(ids(adapter.objectsManager.getData()).indexOf(c1.getObjectId()), null, listView);
		item.findViewById(R.id.tv_username).performClick();
		// Robolectric records started activities on the application shadow; the next one is the
		// profile.
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(other.getObjectId(), profile.getStringExtra("userId"));
		item.findViewById(R.id.saiv_video_frame).performClick();
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		BLPObject c1Protest = c1.getBLPObject("protest");
		assertEquals(ProtestDetailsActivity.class.getName(), details.getComponent().getClassName());
		// Joins id, video URL and size into one string so a single assertion covers all extras.
		assertEquals(c1Protest.getObjectId() + " " + c1Protest.getBLPFile("video").getUrl() + " 640x480",
				details.getStringExtra("protestId") + " " + details.getStringExtra("protestVideoURL") + " "
						+ details.getIntExtra("protestVideoWidth", 0) + "x" + details.getIntExtra("protestVideoHeight", 0));
	}
}
