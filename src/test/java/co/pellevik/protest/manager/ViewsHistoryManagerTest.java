/*
 * Pushes a mix of intents onto the shared ViewsHistoryManager and pops them back as a stack: the
 * newest kept intent comes out first, rebuilt with its component, action, categories and extras.
 * Intents with another action, no component or another package are pushed in between and must not
 * come out. clearHistory first empties state left by other tests.
 */
package co.pellevik.protest.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import co.pellevik.protest.activity.MainActivity;
import co.pellevik.protest.activity.ProtestDetailsActivity;
import co.pellevik.protest.activity.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ViewsHistoryManager keeps only this app's screen intents (no action, VIEW, MAIN or RUN) and rebuilds them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsHistoryManagerTest {

	@Test
	public void keepsOnlyTheAppsScreensAndRebuildsTheirIntents() {
		Context context = RuntimeEnvironment.getApplication();
		ViewsHistoryManager history = ViewsHistoryManager.getInstance();
		history.clearHistory();

		history.pushHistoryItem(new Intent(context, MainActivity.class));
		// Carries a category and an int extra as well, so the rebuild is checked for both.
		Intent details = new Intent(Intent.ACTION_VIEW).setClass(context, ProtestDetailsActivity.class)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("protestId", "p1").putExtra("protestVideoWidth", 640);
		history.pushHistoryItem(details);
		// filtered out: another action, no component, another package
		history.pushHistoryItem(new Intent(Intent.ACTION_SEND).setClass(context, UserProfileActivity.class));
		// VIEW passes the action rule, but with no class set there is no component.
		history.pushHistoryItem(new Intent(Intent.ACTION_VIEW).setType("text/plain"));
		// Having no action is allowed, but the package is not the app's.
		history.pushHistoryItem(new Intent().setComponent(new ComponentName("com.example", "com.example.Other")));
		Intent profile = new Intent(Intent.ACTION_MAIN).setClass(context, UserProfileActivity.class).putExtra("userId", "u1");
		history.pushHistoryItem(profile);

		// The rejected intents were pushed after details, so popping profile and then details
		// shows none of them was kept.
		Intent rebuilt = history.popHistoryItem(context);
		assertEquals(profile.getComponent(), rebuilt.getComponent());
		assertEquals(Intent.ACTION_MAIN, rebuilt.getAction());
		assertEquals("u1", rebuilt.getStringExtra("userId"));
		rebuilt = history.popHistoryItem(context);
		assertEquals(details.getComponent(), rebuilt.getComponent());
		assertEquals(Intent.ACTION_VIEW, rebuilt.getAction());
		assertTrue(rebuilt.hasCategory(Intent.CATEGORY_DEFAULT));
		assertEquals("p1", rebuilt.getStringExtra("protestId"));
		assertEquals(640, rebuilt.getIntExtra("protestVideoWidth", 0));

		// clearing all but the last keeps the newest screen only
		history.pushHistoryItem(details);
		history.clearHistoryButLast();
		assertEquals(details.getComponent(), history.popHistoryItem(context).getComponent());
		// An empty history pops as null.
		assertNull(history.popHistoryItem(context));
	}
}
