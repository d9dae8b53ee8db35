/*
 * Checks the vote and report tasks against the backend. Each test logs in, creates a protest with
 * a unique title and point, and runs LoveProtestAT, HateProtestAT or BlockProtestAT through
 * perform(). It then re-reads the counters from the protest's protestPublic object or from the
 * PROTEST_TO_BLOCK rows. Every vote runs as the user from the latest Protests.logIn call, so the
 * order of the logIn calls decides who each vote counts for. The threshold test rewrites the
 * shared LIFE_OF_PROTEST row and restores the saved values in a finally block, so a failed
 * assertion does not leave other tests with altered thresholds.
 */
package co.pellevik.protest.parse.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.TextView;

import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLPUser;
import co.pellevik.protest.App;
import co.pellevik.protest.Protests;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.ProtestDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under love / hate and report: one vote per user, the dying and death thresholds of HateProtestAT,
 * BlockProtestAT's first row and its increments.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtestVotesTest {
	/**
	 * Field names in the order that thresholds takes its arguments; the threshold test also uses
	 * them to save and restore the row.
	 */
	private static final String[] THRESHOLDS = { "dieMinimumProtests", "incubationDays", "dieMinimumObserves",
			"dieMinimumRatio" };

	/** Keeps what a task hands to its callback. */
	static class Result extends BLPCallback {
		/**
		 * Reads a value the task stored on the callback, such as "result" or "loves" from
		 * IsUserObservingProtestAT.
		 */
		Object get(String key) {
			return getParam(key);
		}

		/**
		 * Both outcomes are left empty because the tests read the parameters after perform()
		 * returns rather than waiting on a callback.
		 */
		@Override
		public void onSuccess() {
		}

		@Override
		public void onFailure(int errorCode) {
		}
	}

	static BLPObject publicPart(BLPObject protest) throws Exception {
		// Fetched on each call because every vote changes the counters read from it.
		return protest.getBLPObject("protestPublic").fetch();
	}

	static Result observing(BLPObject protest) throws Exception {
		Result result = new Result();
		// The tests read "result" from this, which tells whether the current user observes the
		// protest, and "loves", which tells whether that observation is a love.
		new IsUserObservingProtestAT(protest.getObjectId(), result).perform();
		return result;
	}

	/** Sets the thresholds of the LIFE_OF_PROTEST row (dieMinimumProtests, incubationDays, dieMinimumObserves, dieMinimumRatio). */
	static void thresholds(Object... values) throws Exception {
		// Expects the LIFE_OF_PROTEST row to exist and takes the first one. Passing fewer than
		// four values leaves the later fields as they were, and passing more than four overruns
		// THRESHOLDS.
		BLPObject life = new BLPQuery("LIFE_OF_PROTEST").getFirst();
		for (int i = 0; i < values.length; i++)
			life.put(THRESHOLDS[i], values[i]);
		life.save();
	}

	static void hate(BLPObject protest) throws Exception {
		Protests.logIn("hater");
		// Each call logs in again before voting, and the counts below rise by one hate and one
		// observe per call, so every call votes as a user who has not voted yet.
		new HateProtestAT(protest.getObjectId(), null).perform();
	}

	/**
	 * observes counts each user who loved or hated. dying and alive are the two flags that the
	 * hate thresholds move.
	 */
	static void assertState(BLPObject protest, int hates, int observes, boolean dying, boolean alive) throws Exception {
		BLPObject state = publicPart(protest);
		assertEquals(hates, state.getInt("hates"));
		assertEquals(observes, state.getInt("observes"));
		assertEquals(dying, state.getBoolean("dying"));
		assertEquals(alive, state.getBoolean("alive"));
	}

	@Test
	public void eachUserLovesOrHatesAProtestOnce() throws Exception {
		Protests.logIn("voted");
		double[] point = Protests.uniquePoint();
		BLPObject protest = Protests.create("One vote " + System.nanoTime(), "", point[0], point[1]);
		// Creating a protest does not make its creator an observer.
		assertEquals(false, observing(protest).get("result"));

		Protests.logIn("lover");
		new LoveProtestAT(protest.getObjectId(), null).perform();
		// A repeated love and a later hate by the same user are ignored: loves stays 1, hates
		// stays 0 and observes stays 1.
		new LoveProtestAT(protest.getObjectId(), null).perform();
		new HateProtestAT(protest.getObjectId(), null).perform();
		BLPObject state = publicPart(protest);
		assertEquals(1, state.getInt("loves"));
		assertEquals(0, state.getInt("hates"));
		assertEquals(1, state.getInt("observes"));
		Result lover = observing(protest);
		assertEquals(true, lover.get("result"));
		assertEquals(true, lover.get("loves"));

		hate(protest);
		// The hater's later love is ignored, so loves stays 1 while hates and observes rise.
		new LoveProtestAT(protest.getObjectId(), null).perform();
		state = publicPart(protest);
		assertEquals(1, state.getInt("loves"));
		assertEquals(1, state.getInt("hates"));
		assertEquals(2, state.getInt("observes"));
		// "loves" is per user, and it is false here for the user who hated.
		assertEquals(false, observing(protest).get("loves"));
	}

	@Test
	public void hatesMakeAProtestDyingThenDeadOnlyPastEveryThreshold() throws Exception {
		// Saved before any change so the finally block can put the row back even if an assertion
		// fails.
		BLPObject life = new BLPQuery("LIFE_OF_PROTEST").getFirst();
		Object[] saved = new Object[THRESHOLDS.length];
		for (int i = 0; i < saved.length; i++)
			saved[i] = life.get(THRESHOLDS[i]);
		try {
			Protests.logIn("dying");
			double[] point = Protests.uniquePoint();
			BLPObject protest = Protests.create("Dying " + System.nanoTime(), "", point[0], point[1]);

			// not while too few protests exist, nor within the incubation days, nor below the minimum observes
			thresholds(1000000, -1, 1, 0.8);
			// Here dieMinimumProtests of 1000000 blocks dying, although 1 hate out of 1 observe
			// would otherwise meet the ratio of 0.8 and the minimum of 1 observe.
			hate(protest);
			assertState(protest, 1, 1, false, true);
			// Now the protest count passes but an incubation of 1000000 days does not, so 2 hates
			// out of 2 observes still leave the protest alive and not dying.
			thresholds(0, 1000000, 1, 0.8);
			hate(protest);
			assertState(protest, 2, 2, false, true);
			// With a minimum of 6 observes, two loves and a third hate make 3 hates out of 5
			// observes, which is below the minimum, so nothing changes.
			thresholds(0, -1, 6, 0.8);
			Protests.logIn("lover1");
			new LoveProtestAT(protest.getObjectId(), null).perform();
			Protests.logIn("lover2");
			new LoveProtestAT(protest.getObjectId(), null).perform();
			hate(protest);
			assertState(protest, 3, 5, false, true);

			// 4 of 6 reach ratio - 0.15: dying, hated from the details screen, which shows the dying icon
			Protests.logIn("hater");
			ProtestDetailsActivity screen = (ProtestDetailsActivity) App.start(ProtestDetailsActivity.class,
					Protests.detailsIntent(protest));
			Button hate = (Button) screen.findViewById(R.id.btn_hate);
			// Waits up to 20000 ms for the button to become enabled before clicking it. Until then
			// it has no left drawable, because the protest is not dying yet.
			App.idleUntil(() -> hate.isEnabled(), 20000);
			assertEquals(null, hate.getCompoundDrawables()[0]);
			hate.performClick();
			// The button text starts with the hate count, so a leading "4 " shows the click was
			// saved.
			App.idleUntil(() -> hate.getText().toString().startsWith("4 "), 20000);
			// 4/6 ≈ 0.667 reaches 0.8 − 0.15 = 0.65 with 6 observes, so the protest is dying, but
			// 0.667 is below 0.8, so it stays alive.
			assertState(protest, 4, 6, true, true);
			Drawable icon = hate.getCompoundDrawables()[0];
			// Index 0 is the left compound drawable. A drawable with empty bounds would not be
			// drawn, hence the size check.
			assertTrue(icon.getBounds().width() > 0 && icon.getBounds().height() > 0);
			assertFalse(hate.isEnabled());
			assertEquals(android.view.View.GONE, screen.findViewById(R.id.ll_description_group).getVisibility());
			assertEquals(screen.getString(R.string.activity_protest_details_error_location_not_found),
					((TextView) screen.findViewById(R.id.tv_location)).getText().toString());

			// 5 of 7 reach the ratio: dead
			thresholds(0, -1, 6, 0.7);
			hate(protest);
			assertState(protest, 5, 7, true, false);
		} finally {
			// The saved array is passed as the varargs, restoring all four fields.
			thresholds(saved);
		}
	}

	@Test
	public void reportsMakeOneBlockRowCountingThem() throws Exception {
		BLPUser first = Protests.logIn("report1");
		double[] point = Protests.uniquePoint();
		BLPObject protest = Protests.create("Blocked " + System.nanoTime(), "", point[0], point[1]);
		// The query is built once and re-run for each check after the reports.
		BLPQuery rows = new BLPQuery("PROTEST_TO_BLOCK").whereEqualTo("protest", protest);

		new BlockProtestAT(protest.getObjectId(), null).perform();
		BLPObject row = rows.getFirst();
		assertEquals(1, row.getInt("blocks"));
		// The row keeps the first reporter as its user.
		assertEquals(first.getObjectId(), row.getBLPUser("user").getObjectId());

		Protests.logIn("report2");
		new BlockProtestAT(protest.getObjectId(), null).perform();
		// The same user reports twice and both reports count: blocks reaches 3 on the same single
		// row, so reports are not limited to one per user as votes are.
		new BlockProtestAT(protest.getObjectId(), null).perform();
		assertEquals(1, rows.count().intValue());
		assertEquals(3, rows.getFirst().getInt("blocks"));
	}
}
