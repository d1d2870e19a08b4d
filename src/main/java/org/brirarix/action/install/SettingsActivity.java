/*
 * Settings screen that loads switches and version fields in onCreate from the global preferences
 * and from the Application's per-index overpricing values, and writes every control back in
 * onDestroy. Indexes 0, 1 and 2 pair with the _fw, _res and _font views, both when loading and
 * when saving. Only overpricingSwitch and the latin switch get listeners; the other controls are
 * read only on destroy.
 */
package org.brirarix.action.install;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import base.SettingsScreen;

import org.brirarix.action.Application;
import org.brirarix.action.R;

import app.action.ui.DialogButtonListener;
import app.action.ui.SettingsToggleListener;

public class SettingsActivity extends SettingsScreen {
	public static final int DEFAULT_MODE = Context.MODE_PRIVATE;

	public SwitchCompat overpricingSwitch;

	@Override
	@SuppressLint("SetTextI18n")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		overpricingSwitch = findViewById(R.id.overpricing);
		// The listener is attached before setChecked, so restoring a stored true value reports a
		// change to SettingsToggleListener.
		overpricingSwitch.setOnCheckedChangeListener(new SettingsToggleListener(this));
		// Defaults when a key is unset: VERSION_OVERPRICING and REDUCE_RESOURCES are false, LATIN
		// and SEE_NOT_OVERPRICED are true.
		overpricingSwitch.setChecked(Application.getGlobalPrefs(Application.instance).getBoolean("VERSION_OVERPRICING", false));

		SwitchCompat latin = findViewById(R.id.latin);
		latin.setChecked(Application.getGlobalPrefs(Application.instance).getBoolean("LATIN", true));
		// A click listener, unlike a checked-change listener, is not triggered by the setChecked
		// call above.
		latin.setOnClickListener(new DialogButtonListener(this, latin));

		SwitchCompat wantSeeNotOverpriced = findViewById(R.id.want_see_not_overpriced);
		wantSeeNotOverpriced.setChecked(Application.getGlobalPrefs(Application.instance).getBoolean("SEE_NOT_OVERPRICED", true));

		((SwitchCompat) findViewById(R.id.overpricing_fw)).setChecked(Application.isOverpricingEnabled(0));
		((EditText) findViewById(R.id.overpricing_version_fw)).setText(Application.getVersion(0));
		((SwitchCompat) findViewById(R.id.overpricing_res)).setChecked(Application.isOverpricingEnabled(1));
		((EditText) findViewById(R.id.overpricing_version_res)).setText(Application.getVersion(1));
		((SwitchCompat) findViewById(R.id.overpricing_font)).setChecked(Application.isOverpricingEnabled(2));
		((EditText) findViewById(R.id.overpricing_version_font)).setText(Application.getVersion(2));
		((SwitchCompat) findViewById(R.id.reduce_resources)).setChecked(Application.getGlobalPrefs(Application.instance).getBoolean("REDUCE_RESOURCES", false));
	}

	@Override
	public void onDestroy() {
		// Runs before super.onDestroy while the views still hold the user's choices; each key is
		// committed with its own apply.
		boolean versionOverpricing = ((SwitchCompat) findViewById(R.id.overpricing)).isChecked();
		Application.getGlobalPrefs(Application.instance).edit().putBoolean("VERSION_OVERPRICING", versionOverpricing).apply();
		boolean latin = ((SwitchCompat) findViewById(R.id.latin)).isChecked();
		Application.getGlobalPrefs(Application.instance).edit().putBoolean("LATIN", latin).apply();
		boolean wantSeeNotOverpriced = ((SwitchCompat) findViewById(R.id.want_see_not_overpriced)).isChecked();
		Application.getGlobalPrefs(Application.instance).edit().putBoolean("SEE_NOT_OVERPRICED", wantSeeNotOverpriced).apply();

		// Flags and versions go through the Application setters with the same indexes used to load
		// them.
		Application.setOverpricingFlag(0, ((SwitchCompat) findViewById(R.id.overpricing_fw)).isChecked());
		Application.setOverpricingFlag(1, ((SwitchCompat) findViewById(R.id.overpricing_res)).isChecked());
		Application.setOverpricingFlag(2, ((SwitchCompat) findViewById(R.id.overpricing_font)).isChecked());
		Application.setOverpricingVersion(0, ((EditText) findViewById(R.id.overpricing_version_fw)).getText().toString());
		Application.setOverpricingVersion(1, ((EditText) findViewById(R.id.overpricing_version_res)).getText().toString());
		Application.setOverpricingVersion(2, ((EditText) findViewById(R.id.overpricing_version_font)).getText().toString());
		boolean reduceResources = ((SwitchCompat) findViewById(R.id.reduce_resources)).isChecked();
		Application.getGlobalPrefs(Application.instance).edit().putBoolean("REDUCE_RESOURCES", reduceResources).apply();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// observeViewState gets a view on resume and null on pause, so it holds this screen's view
		// only while the screen is in the foreground.
		Application.observeViewState(this, overpricingSwitch);
	}

	@Override
	public void onPause() {
		super.onPause();
		Application.observeViewState(this, null);
	}
}
