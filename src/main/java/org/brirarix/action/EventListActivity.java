/*
 * Lists the integer keys stored in the private events preferences as event ids, and reloads them
 * whenever a local broadcast reports that the event log changed. The receiver is registered in
 * onCreate and unregistered in onDestroy, so reloads happen only while the activity exists. Each
 * reload clears the adapter, refills it, sorts it and invalidates the list.
 */
package org.brirarix.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.action.ui.SortComparator;

import java.util.Map;

public class EventListActivity extends AppCompatActivity {
	public static final int eventListDefaultFlags = 0;

	public EventListAdapter<Integer> eventAdapter;
	public ListView listView;
	public EventLogReceiver logReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_list);

		listView = findViewById(R.id.list_events);
		eventAdapter = new EventListAdapter<>(this);
		listView.setAdapter(eventAdapter);

		loadEventList();
		logReceiver = new EventLogReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(logReceiver, new IntentFilter("org.brirarix.actionEVENT_LOG_CHANGED"));
	}

	@Override
	public void onResume() {
		super.onResume();
		Application.observeViewState(this, listView);
	}

	@Override
	public void onPause() {
		super.onPause();
		Application.observeViewState(this, null);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);
		super.onDestroy();
	}

	public final void loadEventList() {
		eventAdapter.clear();
		Map<String, ?> preferences = getSharedPreferences("events", Context.MODE_PRIVATE).getAll();
		// The id key is dropped so it is not listed; parseInt rejects any other non-integer key,
		// e.g. "x1", and that key is skipped.
		preferences.remove("id");
		for (String key : preferences.keySet()) {
			try {
				eventAdapter.add(Integer.parseInt(key));
			} catch (NumberFormatException ignored) {}
		}
		// Sorting happens before invalidation, so the rebuilt rows follow the REVERSE_ID order.
		eventAdapter.sort(SortComparator.REVERSE_ID);
		eventAdapter.notifyDataSetInvalidated();
	}

	public class EventLogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the filter registered in onCreate already
			// matches only this action.
			if ("org.brirarix.actionEVENT_LOG_CHANGED".equals(intent.getAction())) {
				loadEventList();
			}
		}
	}
}
