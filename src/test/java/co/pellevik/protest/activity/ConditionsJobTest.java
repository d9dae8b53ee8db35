/*
 * Opens the login screen, taps its conditions link and checks the screen that link starts.
 */
package co.pellevik.protest.activity;

import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import co.pellevik.protest.App;
import co.pellevik.protest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J7: the conditions screen from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionsJobTest {

	@Test
	public void conditionsShowTheTermsWithWorkingLinks() {
		App.start(LoginActivity.class).findViewById(R.id.tv_show_conditions).performClick();
		TextView conditions = (TextView) App.next().findViewById(R.id.tv_conditions);
		// More than 100 characters means real text was loaded. LinkMovementMethod together with at
		// least one URLSpan is what makes the links tappable.
		assertTrue(conditions.getText().length() > 100);
		assertTrue(conditions.getMovementMethod() instanceof LinkMovementMethod);
		Spanned text = (Spanned) conditions.getText();
		assertTrue(text.getSpans(0, text.length(), URLSpan.class).length > 0);
	}
}
