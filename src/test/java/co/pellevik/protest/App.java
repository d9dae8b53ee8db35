/*
 * Drives the app's screens under Robolectric in the order a device would. Every screen goes
 * through open(). On the first call for each new Application, open() clears the
 * LocationUpdatesManager static, sets up one ProtestService and registers its binder, then builds
 * and fully starts the activity and keeps its controller. launch(), start(), next() and
 * nextWithin() only choose the intent. The idle helpers move the main looper between steps so
 * posted work and background results are delivered.
 */
package co.pellevik.protest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import co.pellevik.protest.activity.SplashActivity;
import co.pellevik.protest.manager.LocationUpdatesManager;
import co.pellevik.protest.manager.ViewsHistoryManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app in Robolectric the way a device does: the application is created first, ProtestService is
 * created and handed to the screens that bind it, the launcher activity opens and each screen opens the next.
 */
public final class App {

	/**
	 * The Application the service was last set up for. Robolectric gives each test a new
	 * application, so the value differs at a test's first open() and the service is set up again.
	 */
	private static Application servedApplication;
	private static ActivityController<? extends Activity> lastOpened;

	private App() {
	}

	/**
	 * Opens the manifest's launcher activity with an empty history.
	 */
	public static Activity launch() {
		Application application = RuntimeEnvironment.getApplication();
		ViewsHistoryManager.getInstance().clearHistory();
		Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		// Compared by class name because the launch intent carries a ComponentName, not a Class.
		if (!SplashActivity.class.getName().equals(launcher.getComponent().getClassName()))
			throw new AssertionError("launcher is " + launcher.getComponent());
		return open(launcher);
	}

	/**
	 * Opens a screen as if the previous screen had started it: the intent goes into the history first.
	 */
	public static Activity start(Class<? extends Activity> screen, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		// Pushed before open(), so the new screen finds its own intent already in the history when
		// it is created.
		ViewsHistoryManager.getInstance().pushHistoryItem(intent);
		return open(intent);
	}

	public static Activity start(Class<? extends Activity> screen) {
		return start(screen, new Intent());
	}

	/**
	 * Opens the activity of an intent through its whole start (create, start, resume, visible). The first
	 * screen of a run creates ProtestService and registers its binder, which the screens bind.
	 */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		Application application = RuntimeEnvironment.getApplication();
		if (application != servedApplication) {
			servedApplication = application;
			// the location singleton outlives an earlier test's application: this one's service builds it anew
			ReflectionHelpers.setStaticField(LocationUpdatesManager.class, "lum", null);
			// setupService runs the service's onCreate, and onBind(null) gives the binder that
			// every later bindService to ProtestService receives, so all screens in one test share
			// this instance.
			ProtestService service = Robolectric.setupService(ProtestService.class);
			shadowOf(application).setComponentNameAndServiceForBindService(
					new ComponentName(application, ProtestService.class), service.onBind(null));
		}
		try {
			// The intent must name a component: intents from start() get one through setClass, and
			// intents from next() are used as the app sent them.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			lastOpened = Robolectric.buildActivity(type, intent).setup();
			return lastOpened.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The controller of the screen opened last, to pause, resume or stop it as the device does.
	 */
	public static ActivityController<? extends Activity> lastOpened() {
		return lastOpened;
	}

	/**
	 * Opens the screen that the app started last, or returns null when it started none.
	 */
	public static Activity next() {
		// getNextStartedActivity removes the intent from the queue, so each started screen is
		// opened at most once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : open(intent);
	}

	/**
	 * Runs the main looper until the app starts another screen, then opens it.
	 */
	public static Activity nextWithin(long timeoutMillis) {
		// peek leaves the intent queued for next() to take; on timeout an AssertionError is thrown
		// and next() never runs.
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, timeoutMillis);
		return next();
	}

	/**
	 * Runs the main looper until a dialog shows, and returns its title.
	 */
	public static String dialogWithin(long timeoutMillis) {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, timeoutMillis);
		return dialogTitle();
	}

	/**
	 * The title of the dialog shown last, or null when none was shown.
	 */
	public static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null title into the text "null", so null comes back only when no
		// dialog was shown.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	/**
	 * Lets the main looper run for the given time.
	 */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper until the condition holds; background work (AsyncTask, the backend) goes on meanwhile.
	 */
	public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
		// Wall-clock deadline, because idle() does not move the looper's clock: only messages
		// already due run here, never delayed ones.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked before the deadline, so a timeout of 0 still gives one idle
			// pass and one check. For example, dialogWithin(0) returns a title that is already
			// showing.
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("condition not met within " + timeoutMillis + " ms");
			try {
				// A short real sleep lets other threads finish and post their results to the main
				// looper before the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
