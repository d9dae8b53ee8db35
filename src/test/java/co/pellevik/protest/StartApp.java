/*
 * Walks the app from launch as far as it goes and prints each screen it opens. After the launch it
 * idles 5 s for the splash to move on. It then opens started screens one by one until a screen
 * starts none, pressing through the tutorial and, when a login property is given, logging in once.
 */
package co.pellevik.protest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import co.pellevik.protest.activity.LoginActivity;
import co.pellevik.protest.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as a device does and prints each screen it reaches: the splash, the tutorial
 * (whose Begin it presses), the login screen. With -Dlogin=NAME -Dpassword=PASSWORD it logs in there and
 * follows on. Run it with: stubs/backend.sh run mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Activity screen = App.launch();
		print(screen);
		App.idleFor(5000);
		String login = System.getProperty("login");
		while ((screen = App.next()) != null) {
			print(screen);
			// Only the tutorial form of StartActivity has btn_begin. rb_start3 is chosen, and the
			// looper is idled, before Begin is pressed.
			if (screen instanceof StartActivity && screen.findViewById(R.id.btn_begin) != null) {
				screen.findViewById(R.id.rb_start3).performClick();
				App.idleFor(1000);
				screen.findViewById(R.id.btn_begin).performClick();
			} else if (screen instanceof LoginActivity && login != null) {
				((EditText) screen.findViewById(R.id.et_login)).setText(login);
				((EditText) screen.findViewById(R.id.et_password)).setText(System.getProperty("password", ""));
				screen.findViewById(R.id.btn_login).performClick();
				// Cleared so the login is tried only once, even if LoginActivity opens again.
				login = null;
				try {
					App.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null,
							20000);
				} catch (AssertionError e) {
					// When no screen starts within 20 s, the dialog's title is printed. The 0 ms
					// timeout still gives one idle pass and one check.
					System.out.println("SCREEN: LoginActivity shows: " + App.dialogWithin(0));
				}
			}
		}
	}

	private static void print(Activity screen) {
		System.out.println("SCREEN: " + screen.getClass().getSimpleName());
	}
}
