/*
 * Shows the conditions screen by re-parsing the TextView's layout text as HTML, so its markup
 * renders and its links can be tapped.
 */
package co.pellevik.protest.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseActivity;

public class ConditionsActivity extends BaseActivity {

	protected static String LOGTAG = "ConditionsActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CustomLog.debug(LOGTAG, ".onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conditions);
		
		TextView conditions = (TextView) findViewById(R.id.tv_conditions);
		conditions.setClickable(true);
		// Without LinkMovementMethod, the URL spans from Html.fromHtml would display but not
		// respond to taps.
		conditions.setMovementMethod(LinkMovementMethod.getInstance());
		// The text is read back from the view itself, so the HTML tags must survive in the
		// layout's text for this conversion to produce links.
		conditions.setText(Html.fromHtml(conditions.getText().toString()));
	}

}
