/*
 * On creation the main screen registers itself with Application and shows the companion package's
 * version or a warning. It wires each menu entry to a MainMenuListener with its own index,
 * registers the action receiver, subscribes to billing details and requests permissions that saved
 * actions still lack. onResume gives the activated look to buttons whose receiver permissions are
 * granted. Permission results are matched to kept requests by code, and a fully granted request
 * dispatches its action. onDestroy undoes the Application, receiver and billing registrations.
 */
package org.brirarix.action;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.SkuDetails;

import androidx.appcompat.app.AppCompatActivity;

import app.action.ui.ActionItem;
import app.action.ui.DialogActionListener;
import app.action.ui.MainMenuListener;
import app.action.ui.WeatherSwitchListener;

import app.action.actions.RecordMicAction;

import billing.PurchaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.brirarix.action.receivers.ActionReceiver;
import org.brirarix.action.receivers.InstallReceiver;
import org.brirarix.action.receivers.WeatherReceiver;
import org.brirarix.action.services.NotificationService;

public class MainActivity extends AppCompatActivity implements f1.h_2 {
	/**
	 * Shared main-thread handler used to deliver billing results to the UI.
	 */
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
	public static int instanceCount = 0;

	/**
	 * Maps a request code to the action waiting on it; filled by keepPermissionRequest and emptied
	 * in onRequestPermissionsResult.
	 */
	public final Map<Integer, PermissionRequest> pendingPermissionRequests = new HashMap<>();
	public SwitchCompat reportWeatherSwitch;
	public BroadcastReceiver actionReceiver;
	public Button activateActionButton;
	public TextView activateActionDescription;
	public Button eventLogButton;
	public Button activateWeatherButton;
	public Button activateWeatherAgpsButton;
	public Button activateZipButton;
	public long lastWeatherRequest;
	/**
	 * Guards against re-entry: a result that arrives while a dispatch is running is dropped.
	 */
	public boolean permissionRequestInProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Application.mainActivity = this;
		Type.updateLabels(this);
		View watch = findViewById(R.id.watch_settings);
		watch.setOnClickListener(new MainMenuListener(this, 0));
		TextView version = findViewById(R.id.version);
		String briraRixInfo = Application.instance.getSharedPreferences("VERSION", MODE_PRIVATE).getString("BriraRix", null);
		// There are three cases: a missing package shows a warning, and no stored version shows a
		// reinstall warning unless donate.weather is nonzero. For example, no stored version and a
		// counter of 3 shows the unknown-version label. Otherwise the stored version is shown.
		if (!Application.isPackageInstalled("org.brirarix.brirarix")) {
			version.setText(R.string.warning_brirarix_not_installed);
			version.setTextColor(getResources().getColor(R.color.colorNotActivate));
		} else if (briraRixInfo == null) {
			int donated = getSharedPreferences("COUNTER", MODE_PRIVATE).getInt("donate.weather", 0);
			if (donated == 0) {
				version.setText(R.string.warning_brirarix_need_reinstall);
				version.setTextColor(getResources().getColor(R.color.colorNotActivate));
			} else {
				version.setText(getString(R.string.brirarix_version, getString(R.string.brirarix_version_unknown), "2.11.8"));
			}
		} else {
			version.setText(getString(R.string.brirarix_version, briraRixInfo, "2.11.8"));
		}
		Intent versionRequest = new Intent("org.brirarix.brirarix.REQUEST_VERSION").setPackage("org.brirarix.brirarix");
		// Only receivers holding the WEATHER permission can get this version request.
		sendBroadcast(versionRequest, "org.brirarix.action.permission.WEATHER");

		View support = findViewById(R.id.support);
		support.setOnClickListener(new MainMenuListener(this, 4));

		View ota = findViewById(R.id.ota);
		ota.setOnClickListener(new MainMenuListener(this, 5));

		View recordOff = findViewById(R.id.record_off);
		recordOff.setOnClickListener(new MainMenuListener(this, 6));
		RecordMicAction.showRecordingTime(this);

		activateActionButton = findViewById(R.id.activate_action);
		activateActionButton.setOnClickListener(new MainMenuListener(this, 7));
		activateActionDescription = findViewById(R.id.activate_action_description);
		activateActionDescription.setOnClickListener(new MainMenuListener(this, 8));
		eventLogButton = findViewById(R.id.event_log);
		// The event log button gets its listener and becomes visible only once an id key exists in
		// the events preferences.
		if (getSharedPreferences("events", Context.MODE_PRIVATE).contains("id")) {
			eventLogButton.setVisibility(View.VISIBLE);
			eventLogButton.setOnClickListener(new MainMenuListener(this, 9));
		}

		activateWeatherButton = findViewById(R.id.activate_weather);
		activateWeatherButton.setOnClickListener(new MainMenuListener(this, 10));
		reportWeatherSwitch = findViewById(R.id.report_weather);
		reportWeatherSwitch.setChecked(Application.isWeatherReportEnabled());
		reportWeatherSwitch.setOnCheckedChangeListener(WeatherSwitchListener.INSTANCE);
		activateWeatherAgpsButton = findViewById(R.id.activate_weather_agps);
		activateWeatherAgpsButton.setOnClickListener(new MainMenuListener(this, 11));
		activateZipButton = findViewById(R.id.activate_zip);
		activateZipButton.setOnClickListener(new MainMenuListener(this, 1));
		// Registered at most once per instance; onDestroy unregisters it.
		if (actionReceiver == null) {
			actionReceiver = new ActionReceiver();
			LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter("org.brirarix.action.ACTION"));
		}
		PurchaseManager billing = Application.instance.billing;
		billing.skuDetailsListeners.add(this);
		billing.querySkuDetails();
		if (!Application.isPackageInstalled("org.brirarix.brirarix")) {
			Application.showMessageResource(R.string.brirarix_not_installed);
		}
		if (getIntent().hasExtra("FINISH")) {
			// finish does not return early, so the service start and permission request below
			// still run.
			finish();
		}
		SharedPreferences counterPreferences = getSharedPreferences("COUNTER", MODE_PRIVATE);
		// Sets donate.action to 1 only when it is unset or zero; higher values are left unchanged.
		if (counterPreferences.getInt("donate.action", 0) == 0) {
			counterPreferences.edit().putInt("donate.action", 1).apply();
		}

		ArrayList<String> permissions = new ArrayList<>();
		// Collects the permissions of each saved action whose type still lacks some of them and
		// for which shouldExplainPermissions holds. Names shared by several actions are added
		// again, and a single request covers them all.
		for (ActionItem actionItem : Application.loadActionItems(Application.instance)) {
			String[] names = actionItem.type.behavior.getPermissions();
			if (names != null && !Application.hasPermissions(Application.instance, names) &&
					Application.shouldExplainPermissions(names)) {
				permissions.addAll(Arrays.asList(names));
			}
		}

		if (!permissions.isEmpty()) {
			Application.requestPermissions(permissions.toArray(new String[0]));
		}

		Intent serviceIntent = new Intent(this, NotificationService.class).setAction("org.brirarix.action.COMMAND_REQUEST_AD");
		try {
			// startService can throw IllegalStateException when background starts are not allowed.
			// The foreground start is the fallback, and a failure there is only logged.
			startService(serviceIntent);
		} catch (IllegalStateException e) {
			System.err.println(e.getMessage() + ": MainActivity..startService()");
			try {
				ContextCompat.startForegroundService(this, serviceIntent);
			} catch (Exception ex) {
				System.err.println(ex.getMessage() + ": MainActivity..ContextCompat.startForegroundService()");
			}
		}
		findViewById(R.id.install_watchface).setOnClickListener(new MainMenuListener(this, 2));
		findViewById(R.id.get_keys).setOnClickListener(new MainMenuListener(this, 3));
	}

	@Override
	public void onDestroy() {
		Application.mainActivity = null;
		if (actionReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
		}
		Application.instance.billing.skuDetailsListeners.remove(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		Application.observeViewState(this, activateActionButton);
		// Each feature is checked on its own, so any mix of buttons can show the activated look.
		if (Application.hasPermissions(this, ActionReceiver.PERMISSIONS)) {
			activateActionButton.setText(R.string.action_list);
			activateActionButton.setBackgroundResource(R.color.colorActivated);
			activateActionDescription.setBackgroundResource(R.color.colorActivated);
			eventLogButton.setBackgroundResource(R.color.colorActivated);
		}
		if (Application.hasPermissions(this, WeatherReceiver.PERMISSIONS)) {
			activateWeatherButton.setText(R.string.weather_update);
			activateWeatherButton.setBackgroundResource(R.color.colorActivated);
			activateWeatherAgpsButton.setVisibility(View.VISIBLE);
			reportWeatherSwitch.setVisibility(View.VISIBLE);
		}
		if (Application.hasPermissions(this, InstallReceiver.PERMISSIONS)) {
			activateZipButton.setText(R.string.install_update_settings);
			activateZipButton.setBackgroundResource(R.color.colorActivated);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Application.observeViewState(this, null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionRequest info = pendingPermissionRequests.remove(requestCode);
		// Unknown codes and results arriving during a dispatch are ignored, and the kept request
		// is removed either way.
		if (info != null && !permissionRequestInProgress) {
			permissionRequestInProgress = true;
			try {
				boolean granted = true;
				// An empty grantResults array leaves granted true.
				for (int result : grantResults) {
					if (result == PackageManager.PERMISSION_DENIED) {
						granted = false;
						break;
					}
				}
				if (granted) {
					try {
						Type.dispatchAction(this, info.id, info.name, -1, -1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} finally {
				// The flag is cleared even when the dispatch throws something other than
				// JSONException.
				permissionRequestInProgress = false;
			}
		}
	}

	/** Keeps the action whose permissions are asked with requestCode, run once all are granted. */
	public void keepPermissionRequest(int requestCode, String id, String name) {
		// A later call with the same code replaces the action kept earlier.
		pendingPermissionRequests.put(requestCode, new PermissionRequest(id, name));
	}

	/**
	 * Immutable pair of an action's id and name; because the constructor is private, only
	 * MainActivity creates it.
	 */
	public static class PermissionRequest {
		public final String id;
		public final String name;

		private PermissionRequest(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	@Override
	public void b(f1.e_2 billingResult, List<SkuDetails> skuDetailsList) {
		// The result and list are posted to mainHandler, so the posted runnable runs on the main
		// thread.
		mainHandler.post(new androidx.emoji2.text.e_2(this, billingResult, skuDetailsList));
	}

	public final void showPurchaseWarning() {
		// The warning can be cancelled, and its OK button goes to a DialogActionListener bound to
		// this activity.
		new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle(R.string.warning_title)
				.setMessage(R.string.purchase_action_warning_message)
				.setPositiveButton(R.string.ok, new DialogActionListener(this))
				.show();
	}
}
