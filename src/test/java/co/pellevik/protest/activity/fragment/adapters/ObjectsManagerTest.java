/*
 * Exercises ObjectsManager twice. The first test works purely in memory: it feeds hand-made pages
 * of ProtestPublic rows and reads the merged list as one string of ids. The second runs against
 * the backend with 25 saved rows reached through a query factory. It walks the load lifecycle in
 * order: a first page of 20 while a second load is refused, a short page that marks the end, a
 * refresh at the top, a reload requested mid-load, and a filter type for which the factory yields
 * no query.
 */
package co.pellevik.protest.activity.fragment.adapters;

import static org.junit.Assert.*;

import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.protest.App;
import co.pellevik.protest.Backend;
import co.pellevik.protest.Callback;
import co.pellevik.protest.activity.fragment.adapters.BaseProtestlineAdapter.ObjectsManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The protestline's ObjectsManager: merging pages at both ends without duplicates, paging to a short last page,
 * and one load at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectsManagerTest {

	/** Records the outcome of a load. */
	private static final class Outcome extends Callback {
		/**
		 * Null until a callback arrives, so the waits poll for non-null; 0 marks success, any
		 * other value is the error code passed in.
		 */
		Integer code;

		@Override
		public void onSuccess() {
			code = 0;
		}

		@Override
		public void onFailure(int errorCode) {
			code = errorCode;
		}
	}

	/**
	 * Builds unsaved rows with the given ids in the given order; the tests compare merged lists by
	 * object id alone.
	 */
	private static List<BLPObject> rows(String... ids) {
		List<BLPObject> rows = new ArrayList<BLPObject>();
		for (String id : ids)
			rows.add(new BLPObject("ProtestPublic", id));
		return rows;
	}

	/**
	 * Joins the one-letter ids so a whole list compares as one string, e.g. rows e, d, c give
	 * "edc".
	 */
	private static String ids(List<BLPObject> rows) {
		StringBuilder ids = new StringBuilder();
		for (BLPObject row : rows)
			ids.append(row.getObjectId());
		return ids.toString();
	}

	/**
	 * Counts unique ids; comparing it with the list size shows whether a merge repeated a row.
	 */
	private static int distinct(List<BLPObject> rows) {
		HashSet<String> ids = new HashSet<String>();
		for (BLPObject row : rows)
			ids.add(row.getObjectId());
		return ids.size();
	}

	@Test
	public void newPagesMergeAtBothEndsWithoutDuplicates() {
		ObjectsManager manager = new ObjectsManager();
		// The return is expected to be false for an empty page and true for one that adds rows.
		assertFalse(manager.addObjectsToEnding(rows()));
		assertTrue(manager.addObjectsToEnding(rows("e", "d", "c")));
		// a row added on top meanwhile shifts the next page by one: its repeated first row is dropped
		manager.addObjectsToEnding(rows("c", "b", "a"));
		// Trace: edc followed by cba with its leading c dropped gives edcba.
		assertEquals("edcba", ids(manager.getData()));
		// more rows added on top than a page holds: the next page holds only rows already listed
		manager.addObjectsToEnding(rows("d", "c"));
		// Both d and c are already listed, so the list is unchanged.
		assertEquals("edcba", ids(manager.getData()));
		// the refresh repeats the head and a row of the same second after it
		manager.addObjectsToBeginning(rows("g", "f", "e", "d"));
		// g, f, e, d in front of edcba: the overlapping e and d are skipped and only g and f are
		// prepended.
		assertEquals("gfedcba", ids(manager.getData()));
		// without an overlap both ends just grow
		manager.addObjectsToBeginning(rows("h"));
		manager.addObjectsToEnding(rows("z"));
		assertEquals("hgfedcbaz", ids(manager.getData()));
		// A null page is expected to be refused with false rather than throw.
		assertFalse(manager.addObjectsToBeginning(null));
	}

	@Test
	public void pagesOfTwentyEndAtAShortPageAndOneLoadRunsAtATime() throws Exception {
		Backend.loggedInVerifiedUser("om");
		// dead rows, seen only through this factory: 25 of them point at one made-up protest
		BLPObject owner = new BLPObject("Protest", Backend.uniqueLogin("none"));
		// 25 rows are more than the page of 20 asserted below, so the second page holds 5 and is
		// short.
		for (int i = 0; i < 25; i++)
			new BLPObject("ProtestPublic").put("alive", false).put("protest", owner).save();
		ObjectsManager manager = new ObjectsManager();
		// Type 9 gets no query; every other type gets the same query for these rows, ordered by
		// createdAt.
		manager.setQueryFactory(type -> type == 9 ? null
				: new BLPQuery("ProtestPublic").whereEqualTo("protest", owner).addOrder("createdAt", true));
		Outcome first = new Outcome(), busy = new Outcome(), second = new Outcome(), after = new Outcome();

		manager.loadObjects(false, first);
		// Called before the first load's callback can run, so the manager is still busy and must
		// refuse at once with ERROR_LO_IS_LOADING.
		manager.loadObjects(false, busy);
		assertEquals(Integer.valueOf(ObjectsManager.ERROR_LO_IS_LOADING), busy.code);
		App.idleUntil(() -> first.code != null, 20000);
		assertEquals(20, manager.getData().size());
		assertFalse(manager.hasLoadedLast());

		manager.loadObjects(false, second);
		App.idleUntil(() -> second.code != null, 20000);
		// Unique ids are counted because the second page may overlap the first; 20 + 5 gives 25.
		assertEquals(25, distinct(manager.getData()));
		assertTrue(manager.hasLoadedLast());
		manager.loadObjects(false, after);
		assertEquals(Integer.valueOf(ObjectsManager.ERROR_LO_LAST_LOADED), after.code);
		assertFalse(manager.isLoadingObjects());

		// new rows still come in at the beginning
		BLPObject newest = new BLPObject("ProtestPublic").put("alive", false).put("protest", owner).save();
		Outcome refresh = new Outcome(), again = new Outcome(), reload = new Outcome();
		// true asks for the top of the list; the newest row must land first as the 26th unique
		// row, with no row repeated.
		manager.loadObjects(true, refresh);
		App.idleUntil(() -> refresh.code != null, 20000);
		assertEquals(newest.getObjectId(), manager.getData().get(0).getObjectId());
		assertEquals(26, distinct(manager.getData()));
		assertEquals(26, manager.getData().size());

		// a filter change during a load reloads from scratch once that load ends
		manager.loadObjects(true, again);
		// Registered while the load just started is still running; the reload's own callback marks
		// the end of the restart, so it is the one awaited.
		manager.setShouldReloadWhenLoadingFinished(reload);
		App.idleUntil(() -> reload.code != null, 20000);
		assertEquals(Integer.valueOf(0), reload.code);
		assertEquals(26, manager.getData().size());
		// A reload from scratch clears the end-of-list flag.
		assertFalse(manager.hasLoadedLast());

		// another filter clears the rows; without a query nothing loads and the manager is free again
		Outcome none = new Outcome();
		manager.setTypeOfQuery(9);
		manager.loadObjects(true, none);
		// With no query the failure comes back before loadObjects returns, so the checks need no
		// wait.
		assertEquals(Integer.valueOf(ObjectsManager.ERROR_LO_NO_QUERY), none.code);
		assertTrue(manager.getData().isEmpty());
		assertFalse(manager.isLoadingObjects());
	}
}
