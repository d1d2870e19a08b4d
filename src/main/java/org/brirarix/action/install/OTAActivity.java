/*
 * Hosts a web page with a script bridge, a token field and a selection dialog shown after
 * creation. The token is read from this activity's own preferences on resume and written back on
 * pause. Page scripts pass tokens in through JavascriptBridge.setToken. startDownload runs a
 * DownloadTask with a callback built around the dialog's download button, then rebinds that
 * button's click handler.
 */
package org.brirarix.action.install;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import base.SettingsScreen;

import org.brirarix.action.Application;
import org.brirarix.action.R;

import app.action.ui.ClickHandler;
import app.action.ui.DialogShowListener;
import app.action.ui.ResultCallback;
import app.action.ui.UiUpdateCallback;

import app.firmware.DownloadTask;
import app.firmware.OtaClickListener;

/**
 * Activity with the OTA web page, the token input and the firmware selection dialog.
 */
public class OTAActivity extends SettingsScreen {
	public static final int DEFAULT_MODE = 0;

	public EditText tokenInput;
	public ProgressBar progressBar;
	public Button firmwareButton;
	public Button resourcesButton;
	public Button fontButton;
	public DownloadTask downloadTask;

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ota);

		// Unbind the process from any specific network.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ConnectivityManager conm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			if (conm != null) {
				conm.bindProcessToNetwork(null);
			}
		}

		WebView webView = findViewById(R.id.ota_web);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps link navigation inside this view instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("https://ota.example/constr/?&app_version=org.brirarix.action_2.11.8");
		// Page scripts reach the bridge under the name "brirarix".
		webView.addJavascriptInterface(new JavascriptBridge(), "brirarix");

		tokenInput = findViewById(R.id.ota_token);

		Button startButton = findViewById(R.id.ota_start);
		startButton.setOnClickListener(new ClickHandler(this));
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		AlertDialog dialog = new AlertDialog.Builder(this).setView(R.layout.dialog_select_firmware).create();
		// The dialog is built and shown on every creation, including recreation after a
		// configuration change.
		dialog.setOnShowListener(new DialogShowListener(this, dialog));
		dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// getPreferences is private to this activity, so the token isn't shared with other
		// screens; a missing key yields null, which setText shows as empty.
		tokenInput.setText(getPreferences(MODE_PRIVATE).getString("TOKEN", null));
		Application.observeViewState(this, tokenInput);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferences(MODE_PRIVATE).edit()
				.putString("TOKEN", tokenInput.getText().toString())
				.apply();
		Application.observeViewState(this, null);
	}

	public final void startDownload(AlertDialog dialog, String url, Button downloadButton) {
		UiUpdateCallback updateCallback = new UiUpdateCallback(downloadButton);
		// The task is kept in downloadTask, and the same UiUpdateCallback goes both to the task
		// and to executeCallable.
		downloadTask = new DownloadTask(url, true, updateCallback, null);
		Application.executeCallable(downloadTask, updateCallback);

		// Once the download has started, later clicks on the button go to OtaClickListener instead
		// of the previous handler.
		downloadButton.setOnClickListener(new OtaClickListener(this, downloadButton, url, dialog));
	}

	public class JavascriptBridge {
		/**
		 * Public reference to the enclosing activity for code that holds only the bridge.
		 */
		public final OTAActivity outer = OTAActivity.this;

		@JavascriptInterface
		public void setToken(final String token) {
			// Bridge methods run on a WebView thread, not the main thread; the token is passed on
			// through Application.postCallback inside a ResultCallback.
			Application.postCallback(new ResultCallback(this, token));
		}
	}
}
