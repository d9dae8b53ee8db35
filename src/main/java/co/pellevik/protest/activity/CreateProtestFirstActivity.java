/*
 * First step of creating a protest: it collects a slogan and a description, which can be prefilled
 * from intent extras, and validates them when the next button is pressed. The slogan must reach
 * Config.MIN_SLOGAN_LENGTH characters and LocationUpdatesManager must report a current location,
 * otherwise an error dialog appears and the screen stays open. On success the slogan, description
 * and coordinates are put in a Bundle under the EXTRA_FIELD_ keys, removeThisFromHistory is
 * called, and CreateProtestSecondActivity is started. The lifecycle overrides only log and defer
 * to the superclass.
 */
package co.pellevik.protest.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import co.pellevik.protest.Config;
import co.pellevik.protest.CustomLog;
import co.pellevik.protest.R;
import co.pellevik.protest.activity.base.BaseActivity;
import co.pellevik.protest.manager.LocationUpdatesManager;
import co.pellevik.protest.utils.Utils;

public class CreateProtestFirstActivity extends BaseActivity {

	/**
	 * Bundle keys shared by the creation steps; CreateProtestFourthActivity reads the same
	 * constants, so changing a value here changes what every step looks up.
	 */
	public static final String EXTRA_FIELD_SLOGAN = "slogan";
	public static final String EXTRA_FIELD_DESCRIPTION = "description";
	public static final String EXTRA_FIELD_LATITUDE = "latitude";
	public static final String EXTRA_FIELD_LONGITUDE = "longitude";

	private final String LOGTAG = "CreateProtestFirstActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CustomLog.debug(LOGTAG, ".onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_protest_first);
		setActionbar(BaseActivity.ActionBarType.SIMPLE, getString(R.string.create_protest_first_actionbar_t));

		// customize title font
		EditText sloganView = (EditText) findViewById(R.id.et_slogan);
		// The custom font is applied to the slogan field only; the description keeps the layout's
		// font.
		Utils.Fonts.setFontCustom(this, sloganView, getString(R.string.slogan_title_font));

		// prefill the fields with values passed in the extras
		EditText descriptionView = (EditText) findViewById(R.id.et_description);
		// Extras are optional, and each field is overwritten only when its own key is present, so
		// a missing key leaves the layout's default text in place.
		if (getIntent().getExtras() != null) {
			String slogan = getIntent().getExtras().getString(EXTRA_FIELD_SLOGAN);
			String description = getIntent().getExtras().getString(EXTRA_FIELD_DESCRIPTION);

			if (slogan != null) {
				sloganView.setText(slogan);
			}

			if (description != null) {
				descriptionView.setText(description);
			}
		}

		Button nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				continueToNextStep();
			}
		});
	}

	@Override
	public void onStart() {
		CustomLog.debug(LOGTAG, ".onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		CustomLog.debug(LOGTAG, ".onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		CustomLog.debug(LOGTAG, ".onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		CustomLog.debug(LOGTAG, ".onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		CustomLog.debug(LOGTAG, ".onDestroy");
		super.onDestroy();
	}

	/**
	 * Both views are looked up again rather than kept from onCreate. Only the slogan is validated;
	 * the description is passed on as typed, and may be empty.
	 */
	private void continueToNextStep() {
		EditText sloganView = (EditText) findViewById(R.id.et_slogan);
		EditText descriptionView = (EditText) findViewById(R.id.et_description);

		String slogan = null;
		String description = null;

		if (sloganView.getText() != null) {
			slogan = sloganView.getText().toString();
		}
		if (descriptionView.getText() != null) {
			description = descriptionView.getText().toString();
		}

		// Length counts characters as typed, without trimming, so if the minimum were 3, an input
		// of three spaces would pass.
		if (slogan == null || slogan.length() < Config.MIN_SLOGAN_LENGTH) {
			Utils.Dialogs.showError(
				this,
				getString(R.string.activity_create_protest_first_error_slogan_too_short_t),
				getString(R.string.activity_create_protest_first_error_slogan_too_short_m),
				getString(R.string.ok),
				null, null);
		} else if (LocationUpdatesManager.getInstance(this).getCurrentLocation() != null) {
			// Continue to next step
			Intent intent = new Intent(this, CreateProtestSecondActivity.class);

			// The coordinates are stored as doubles, which the later steps read back with
			// getDouble under the same keys.
			Bundle extras = new Bundle();
			extras.putString(CreateProtestFirstActivity.EXTRA_FIELD_SLOGAN, slogan);
			extras.putString(CreateProtestFirstActivity.EXTRA_FIELD_DESCRIPTION, description);
			extras.putDouble(CreateProtestFirstActivity.EXTRA_FIELD_LATITUDE, LocationUpdatesManager.getInstance(this).getCurrentLocation()
				.getLatitude());
			extras.putDouble(CreateProtestFirstActivity.EXTRA_FIELD_LONGITUDE, LocationUpdatesManager.getInstance(this).getCurrentLocation()
				.getLongitude());
			intent.putExtras(extras);

			// removeThisFromHistory is called before the next activity starts.
			removeThisFromHistory();
			startActivity(intent);
		} else {
			// This branch is reached only when the slogan is long enough but no location is
			// available yet.
			Utils.Dialogs.showError(
				this,
				getString(R.string.activity_create_protest_first_error_no_location_t),
				getString(R.string.activity_create_protest_first_error_no_location_m),
				getString(R.string.ok),
				null, null);
		}
	}
}
