package org.brirarix.action;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.action.ui.ClickHandler;

/**
 * Shown instead of the companion's device settings when its version is unknown or too old for
 * them; the button opens them anyway.
 */
public class WatchSettingsActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is shared with WatchfaceActivity, which leaves this button hidden and uses the list.
		setContentView(R.layout.activity_watch);

		View button = findViewById(R.id.watch_settings);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new ClickHandler(this));
	}

	/**
	 * The watch's settings live in the companion, so this screen has nothing of its own to store
	 * before handing over to it.
	 */
	public void saveSettings() {
	}
}
