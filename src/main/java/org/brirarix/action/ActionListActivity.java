package org.brirarix.action;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.action.ui.ActionAdapter;
import app.action.ui.ActionItem;
import app.action.ui.SettingsToggleListener;
import app.action.ui.SortComparator;

/**
 * The saved actions in ACTION_INDEX order; a long press edits one. The switch turns the sound
 * played on each action on or off.
 */
public class ActionListActivity extends AppCompatActivity {
	public ActionAdapter<ActionItem> actionAdapter;
	public ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_list);
		Type.updateLabels(this);
		SwitchCompat sound = findViewById(R.id.sound);
		sound.setChecked(getSharedPreferences("ActionListActivity", MODE_PRIVATE).getBoolean("SOUND_ENABLED", true));
		sound.setOnCheckedChangeListener(new SettingsToggleListener(this));
		listView = findViewById(R.id.list);
		actionAdapter = new ActionAdapter<>(this);
		listView.setAdapter(actionAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded here, so edits made in the editor show on return.
		actionAdapter.clear();
		actionAdapter.addAll(Application.loadActionItems(this));
		actionAdapter.sort(SortComparator.ACTION_INDEX);
		Application.observeViewState(this, listView);
	}

	@Override
	public void onPause() {
		super.onPause();
		Application.observeViewState(this, null);
	}
}
