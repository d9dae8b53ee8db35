/*
 * Tests another user's profile screen against the shared backend. The first test seeds a user with
 * an image and a protests count, then checks the shown data, the image and support and unsupport.
 * The label flips at once, while backend rows and counters follow, and a failed call flips it
 * back. The second test checks that an unknown id closes the screen. The third seeds 101 alive
 * protests plus a dead one and another user's, then checks paging, pull to refresh and the Big and
 * Latest filters through the list adapter.
 */
package co.pellevik.protest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import co.pellevik.parse.BLPGeoPoint;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.protest.App;
import co.pellevik.protest.Backend;
import co.pellevik.protest.R;
import co.pellevik.protest.parse.ParseUtils;
import co.pellevik.protest.parse.at.SupportUserAT;
import co.pellevik.protest.parse.at.UpdateUserWithImageAT;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J15: another user's profile: data and counts, support / unsupport, and the user's own protestline.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileJobTest {

	private static UserProfileActivity open(String userId) {
		// Passes the id under the screen's own extra key.
		return (UserProfileActivity) App.start(UserProfileActivity.class,
				new Intent().putExtra(UserProfileActivity.EXTRA_FIELD_USERID, userId));
	}

	private static String text(UserProfileActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static BLPUser withPublic(BLPUser user) throws Exception {
		// Reloads the user with its public row included, so the counters read are the server's
		// current values.
		return (BLPUser) new BLPQuery(ParseUtils.CLASSNAME_USER).whereEqualTo(ParseUtils.FIELD_OBJECTID, user.getObjectId())
				.addInclude(ParseUtils.FIELD_U_USERPUBLIC).getFirst();
	}

	private static int supportRows(BLPUser supporter, BLPUser supported) throws Exception {
		// Counts relation rows from supporter to supported; the test expects 1 after support and 0
		// after unsupport.
		return new BLPQuery(ParseUtils.CLASSNAME_REL_USER_USER).whereEqualTo(ParseUtils.FIELD_RUU_SUPPORTER, supporter)
				.whereEqualTo(ParseUtils.FIELD_RUU_SUPPORTED, supported).count();
	}

	@Test
	public void showsTheUserAndSupportsAndUnsupportsThem() throws Exception {
		BLPUser them = Backend.loggedInVerifiedUser("shown");
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "them.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(24, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		new UpdateUserWithImageAT(them, image, null).perform();
		// Adding 2 to the protests counter gives the "2" expected in the counts line.
		new BLPObject(ParseUtils.CLASSNAME_USER_PUBLIC, them.getBLPObject(ParseUtils.FIELD_U_USERPUBLIC).getObjectId())
				.increment(ParseUtils.FIELD_UP_PROTESTS, 2).save();
		// The viewer is logged in last, so the profile is seen by the viewer.
		BLPUser me = Backend.loggedInVerifiedUser("viewer");
		String support = RuntimeEnvironment.getApplication().getString(R.string.activity_user_profile_support);
		String supported = RuntimeEnvironment.getApplication().getString(R.string.activity_user_profile_support_done);

		UserProfileActivity screen = open(them.getObjectId());
		App.idleUntil(() -> text(screen, R.id.tv_username).equals(them.getUsername()), 20000);
		assertEquals(screen.getString(R.string.user_location_default), text(screen, R.id.tv_location));
		assertEquals("18 " + screen.getString(R.string.activity_user_profile_age_sufix), text(screen, R.id.tv_age));
		assertEquals(screen.getString(R.string.gender_male), text(screen, R.id.tv_gender));
		assertEquals("2 0 0", text(screen, R.id.tv_protests_count) + " " + text(screen, R.id.tv_supporting_count) + " "
				+ text(screen, R.id.tv_supported_count));
		ImageView imageView = (ImageView) screen.findViewById(R.id.iv_user_image);
		// Width 24 tells the uploaded 24 by 12 image apart from any other bitmap the view may show
		// first.
		App.idleUntil(() -> imageView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth() == 24, 20000);
		assertEquals(support, text(screen, R.id.tv_support_state));

		// support: the label flips at once, the row and both counters follow, the screen shows the new count
		screen.findViewById(R.id.tv_support_state).performClick();
		// Asserted without idling: the label changes before the server call returns.
		assertEquals(supported, text(screen, R.id.tv_support_state));
		App.idleUntil(() -> text(screen, R.id.tv_supported_count).equals("1"), 20000);
		assertEquals(1, supportRows(me, them));
		assertEquals(1, withPublic(me).getBLPObject(ParseUtils.FIELD_U_USERPUBLIC).getInt(ParseUtils.FIELD_UP_SUPPORTING));

		// unsupport
		screen.findViewById(R.id.tv_support_state).performClick();
		assertEquals(support, text(screen, R.id.tv_support_state));
		App.idleUntil(() -> text(screen, R.id.tv_supported_count).equals("0"), 20000);
		assertEquals(0, supportRows(me, them));
		assertEquals(0, withPublic(me).getBLPObject(ParseUtils.FIELD_U_USERPUBLIC).getInt(ParseUtils.FIELD_UP_SUPPORTING));

		// the button shows the state IsUserSupportedAT finds; a call that fails flips the label back
		new SupportUserAT(withPublic(them), null).perform();
		UserProfileActivity again = open(them.getObjectId());
		App.idleUntil(() -> text(again, R.id.tv_supported_count).equals("1"), 20000);
		assertEquals(supported, text(again, R.id.tv_support_state));
		// Deleting the relation row behind the screen makes its unsupport call fail, so the label
		// first flips to support and then returns to supported.
		new BLPQuery(ParseUtils.CLASSNAME_REL_USER_USER).whereEqualTo(ParseUtils.FIELD_RUU_SUPPORTER, me)
				.whereEqualTo(ParseUtils.FIELD_RUU_SUPPORTED, them).getFirst().delete();
		again.findViewById(R.id.tv_support_state).performClick();
		assertEquals(support, text(again, R.id.tv_support_state));
		App.idleUntil(() -> text(again, R.id.tv_support_state).equals(supported), 20000);
	}

	@Test
	public void aMissingUserClosesTheScreen() {
		// An id that matches no user.
		UserProfileActivity screen = open("noSuchUser1");
		App.idleUntil(screen::isFinishing, 20000);
	}

	private static BLPObject protest(BLPUser user, String slogan, boolean alive, int observes) throws Exception {
		// Builds the Protest and ProtestPublic rows directly, without going through the app, and
		// returns the public row, which is what the list's items are.
		BLPObject protest = new BLPObject(ParseUtils.CLASSNAME_PROTEST).put(ParseUtils.FIELD_P_USER, user)
				.put(ParseUtils.FIELD_P_LOCATION, new BLPGeoPoint(70, 0)).put(ParseUtils.FIELD_P_SLOGAN, slogan).save();
		return new BLPObject(ParseUtils.CLASSNAME_PROTEST_PUBLIC).put(ParseUtils.FIELD_PP_PROTEST, protest)
				.put(ParseUtils.FIELD_PP_ALIVE, alive).put(ParseUtils.FIELD_PP_OBSERVES, observes)
				.put(ParseUtils.FIELD_PP_LOVES, 0).put(ParseUtils.FIELD_PP_HATES, 0).save();
	}

	private static ListAdapter rows(PullToRefreshListView list) {
		// The list wraps its adapter in a HeaderViewListAdapter for the refresh header; unwrapping
		// reaches the protest rows.
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	private static String slogan(ListAdapter rows, int position) {
		return ((BLPObject) rows.getItem(position)).getBLPObject(ParseUtils.FIELD_PP_PROTEST).getString(ParseUtils.FIELD_P_SLOGAN);
	}

	private static void idleFramesUntil(java.util.function.BooleanSupplier condition) {
		// Polls against a wall-clock deadline of 30000 ms, advancing the app by 50 each round, and
		// fails with an AssertionError when the deadline passes.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("condition not met");
			App.idleFor(50);
		}
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pullDown(PullToRefreshListView list) {
		// All events share one down time; event times grow with y so the gesture spans 1000 from
		// down to up.
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// Moves from y 10 to 900 in steps of 20, then releases at 900.
		for (int y = 20; y <= 900; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 50, 900, 0));
	}

	@Test
	public void protestlineListsTheUsersAliveProtestsWithFiltersRefreshAndPaging() throws Exception {
		BLPUser them = Backend.loggedInVerifiedUser("liner");
		// Creates p0 to p100, 101 alive protests; only p0 has observes (5), so it leads under Big,
		// while p100, made last, leads under Latest.
		for (int i = 0; i <= 100; i++)
			protest(them, "p" + i, true, i == 0 ? 5 : 0);
		protest(them, "dead", false, 9);
		BLPUser me = Backend.loggedInVerifiedUser("lineo");
		protest(me, "someone else", true, 9);

		UserProfileActivity screen = open(them.getObjectId());
		PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.lv_protests);
		// The first page holds at least 100 rows with the newest, p100, on top.
		idleFramesUntil(() -> rows(list).getCount() >= 100);
		assertEquals("p100", slogan(rows(list), 0));

		// scrolling to the last row loads the next page
		list.getRefreshableView().setSelection(list.getRefreshableView().getCount() - 2);
		idleFramesUntil(() -> rows(list).getCount() == 101);
		// 101 distinct slogans means no row repeats across pages; the asserts in the loop also
		// keep out the dead protest and the other user's.
		Set<String> slogans = new HashSet<>();
		for (int i = 0; i < rows(list).getCount(); i++) {
			BLPObject row = (BLPObject) rows(list).getItem(i);
			assertTrue(row.getBoolean(ParseUtils.FIELD_PP_ALIVE));
			assertEquals(them.getObjectId(), row.getBLPObject(ParseUtils.FIELD_PP_PROTEST).getBLPObject(ParseUtils.FIELD_P_USER)
					.getObjectId());
			slogans.add(slogan(rows(list), i));
		}
		assertEquals(101, slogans.size());

		// pull to refresh puts a newer protest on top
		protest(them, "newest", true, 0);
		// The list is scrolled to its top first, since the pull must start there.
		list.getRefreshableView().setSelection(0);
		App.idleFor(200);
		pullDown(list);
		idleFramesUntil(() -> rows(list).getCount() == 102);
		assertEquals("newest", slogan(rows(list), 0));

		// Big orders by observes, Latest by date
		screen.findViewById(R.id.btn_filter_big).performClick();
		assertTrue(screen.findViewById(R.id.btn_filter_big).isSelected());
		// Under Big, p0 must lead: the dead protest has more observes but is excluded, as is the
		// other user's.
		idleFramesUntil(() -> rows(list).getCount() >= 100 && "p0".equals(slogan(rows(list), 0)));
		screen.findViewById(R.id.btn_filter_latest).performClick();
		idleFramesUntil(() -> rows(list).getCount() >= 100 && "newest".equals(slogan(rows(list), 0)));
		assertTrue(screen.findViewById(R.id.btn_filter_latest).isSelected());
	}
}
