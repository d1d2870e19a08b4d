/*
 * Edits one action. The intent supplies its id, name and optional JSON parameters, a spinner picks
 * the action type, and each selection rebuilds the parameter rows from that type. A static
 * instance field, set after creation and cleared on destroy, lets other components launch
 * activities for result through the live editor. Each launch stores its callback under a new
 * request code, and onActivityResult hands the result back by that code. When no editor is live,
 * one is started and the launch is queued instead.
 */
package org.brirarix.action;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.snackbar.Snackbar;

import app.action.ui.ActionHost;
import app.action.ui.EditorButtonListener;
import app.action.ui.ResultCallback;
import app.action.ui.TypeSpinnerAdapter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
	@SuppressLint("StaticFieldLeak")
	public static EditorActivity instance;
	/**
	 * Maps a request code to the component awaiting its result; an entry is removed when that
	 * result arrives.
	 */
	public static final HashMap<Integer, ActionHost> pendingCallbacks = new HashMap<>();
	/**
	 * Holds the last code issued and is incremented before each use, so the first launch gets 1.
	 */
	public static int pendingRequestCode = 0;
	public TextView idView;
	public TextView nameView;
	public String actionName;
	public LinearLayout paramsLayout;
	public JSONObject paramsJson;
	public int selectedType = AdapterView.INVALID_POSITION;
	public int minRowHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor_action);

		Intent intent = getIntent();
		idView = findViewById(R.id.editor_action_id);
		idView.setText(intent.getStringExtra("ID"));
		nameView = findViewById(R.id.editor_action_name);
		nameView.setText(actionName = intent.getStringExtra("NAME"));
		Type.updateLabels(this);

		// Converts 48 density-independent pixels to pixels, e.g. density 2.0 gives 96; shorter
		// rows are raised to this height.
		minRowHeight = (int) (getResources().getDisplayMetrics().density * 48);

		Spinner spinner = findViewById(R.id.editor_action_type);
		spinner.setAdapter(new TypeSpinnerAdapter(this));
		spinner.setOnItemSelectedListener(this);
		paramsLayout = findViewById(R.id.editor_action_params);

		findViewById(R.id.editor_action_save).setOnClickListener(new EditorButtonListener(this, 0));
		findViewById(R.id.editor_action_cancel).setOnClickListener(new EditorButtonListener(this, 1));
		findViewById(R.id.editor_action_delete).setOnClickListener(new EditorButtonListener(this, 2));
		String params = intent.getStringExtra("PARAMS");
		if (params != null) {
			try {
				paramsJson = new JSONObject(params);
				// With no type selected yet, the stored actionType name picks the spinner
				// position, and the selection callback then builds the rows. Positions are read
				// back as indices into Type.ALL, so the ordinal serves as the position.
				if (selectedType == AdapterView.INVALID_POSITION) {
					Type actType = Type.valueOf(paramsJson.getString("actionType"));
					spinner.setSelection(actType.ordinal());
				} else {
					rebuildParamViews();
				}
			} catch (JSONException ignore) {}
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		instance = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		Application.observeViewState(this, idView);
	}

	@Override
	public void onPause() {
		super.onPause();
		Application.observeViewState(this, null);
	}

	@Override
	public void onDestroy() {
		// A gone editor can take no more results: queued picks then wait for the next one.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	public static void startForResultWithCallback(Intent intent, ActionHost component) {
		if (instance != null) {
			int requestCode = pendingRequestCode + 1;
			pendingRequestCode = requestCode;
			pendingCallbacks.put(requestCode, component);
			try {
				// An intent carrying finish=true finishes this editor before the target is
				// launched from it.
				if (intent.getBooleanExtra("finish", false)) {
					instance.finish();
				}
				instance.startActivityForResult(intent, requestCode);
			} catch (SecurityException ex) {
				Application.requestPermissions(component.getPermissions());
				Application.postMessage(ex.getMessage(), Snackbar.LENGTH_LONG, ex);
			}
		} else {
			// With no live editor, one is started in a new task from the application context, and
			// the launch is queued for it.
			Application.instance.startActivity(
					new Intent(Application.instance, EditorActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			Application.queueAction(new ResultCallback(intent, component));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// remove delivers each callback at most once; codes not in the map are only passed to the
		// superclass.
		ActionHost component = pendingCallbacks.remove(requestCode);
		if (component != null) {
			component.onResult(resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public final void rebuildParamViews() {
		// INVALID_POSITION is -1, so any negative value means nothing is selected and the rows are
		// left as they are.
		if (selectedType >= 0) {
			Type type = Type.ALL[selectedType];
			paramsLayout.removeAllViews();
			// A type that returns null leaves the layout empty after the clear.
			View[] views = type.bindViews(this, paramsJson);
			if (views != null) {
				for (View v : views) {
					if (v.getMinimumHeight() < minRowHeight) {
						v.setMinimumHeight(minRowHeight);
					}
					paramsLayout.addView(v);
				}
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		selectedType = position;
		rebuildParamViews();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		selectedType = AdapterView.INVALID_POSITION;
	}
}
