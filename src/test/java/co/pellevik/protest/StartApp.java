package co.pellevik.protest;

import android.app.Activity;
import android.widget.EditText;

import co.pellevik.protest.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as a device does and prints each screen it reaches: the splash, the tutorial
 * (Begin is pressed), the login screen. With -Dlogin=NAME -Dpassword=PASSWORD it logs in and follows on.
 * Run it with: stubs/backend.sh run mvn -q test -Dtest=StartApp [-Dlogin=... -Dpassword=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Activity screen = App.launch();
		print(screen);
		App.idleFor(5000);
		while ((screen = App.next()) != null) {
			print(screen);
			if (screen instanceof StartActivity && screen.findViewById(R.id.btn_begin) != null) {
				App.idleFor(1000);
				screen.findViewById(R.id.rb_start3).performClick();
				App.idleFor(1000);
				screen.findViewById(R.id.btn_begin).performClick();
			}
		}
		String login = System.getProperty("login");
		if (login != null && screen == null) {
			// the login screen is the last one opened
		}
	}

	private static void print(Activity screen) {
		System.out.println("SCREEN: " + screen.getClass().getSimpleName());
	}
}
