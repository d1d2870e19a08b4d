/*
 * Shows a list filled through WatchfaceListLoader from the starting intent's extras: a directory,
 * a favorites flag and a list id that also becomes the title.
 */
package org.brirarix.action.install;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.SettingsScreen;

import org.brirarix.action.Application;
import org.brirarix.action.R;

import app.firmware.WatchfaceAdapter;
import app.firmware.WatchfaceListLoader;
import firmware.WatchfaceListener;

public class WatchfaceActivity extends SettingsScreen implements WatchfaceListener {

	public static final int DEFAULT_COLUMNS = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_watch);

		Intent intent = getIntent();
		if (intent == null) {
			// Without an intent there are no extras to load from, so the screen closes at once.
			finish();
			return;
		}
		boolean isFavoritesList = intent.getBooleanExtra("favorites", false);
		String listId = intent.getStringExtra("watch");

		String watchDir = intent.getStringExtra("watch_dir");

		setTitle(listId);

		RecyclerView list = findViewById(R.id.list);
		LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		list.setLayoutManager(llm);
		WatchfaceAdapter adapter = new WatchfaceAdapter(LayoutInflater.from(this), this);
		list.setAdapter(adapter);

		// The loader gets this activity, the adapter and the extras, and is run with no callback.
		Application.executeCallable(new WatchfaceListLoader(this, watchDir, isFavoritesList, adapter, listId), null);
	}
}
