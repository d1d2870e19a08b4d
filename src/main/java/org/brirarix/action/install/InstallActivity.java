/*
 * Lists items loaded from a stream passed in the starting intent and installs them one at a time
 * by handing each item's data to an external installer app. onCreate starts the loader, builds the
 * list with a touch helper and registers a receiver for install-state broadcasts, and addItem
 * appends items to the adapter. installIndex marks the item being installed (-1 for none) and is
 * shared by installNext, installItem, onClick, finishCurrent and scheduleNext; scheduleNext reacts
 * to a result by playing a sound, posting a delayed callback or ending the sequence. Saved state
 * keeps the index, both flags and each item's state by file name, and addItem reapplies the item
 * states to items added after a restore.
 */
package org.brirarix.action.install;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.SettingsScreen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import androidx.core.content.FileProvider;
import com.google.android.material.snackbar.Snackbar;

import org.brirarix.action.Application;
import org.brirarix.action.R;
import org.brirarix.action.receivers.InstallReceiver;

import status.ActionStatus;

import app.action.ui.DialogActionListener;
import app.action.ui.DismissListener;

import app.firmware.ElevationTouchCallback;
import app.firmware.FileListAdapter;
import app.firmware.FirmwareItem;
import firmware.FirmwareScreen;
import app.firmware.InstallClickListener;
import firmware.ResultCallback;

public class InstallActivity extends SettingsScreen
		implements FirmwareScreen, View.OnClickListener, View.OnLongClickListener {

	public static final FirmwareItem[] EMPTY_ITEMS = new FirmwareItem[0];

	public FileListAdapter adapter;
	public ItemTouchHelper itemTouchHelper;
	/**
	 * Bundle from the last restore, kept so addItem can look up each newly added item's saved
	 * state; it is null on a fresh start.
	 */
	public Bundle savedState;

	public InstallReceiver installReceiver;

	public ArrayList<FirmwareItem> items;
	public Button nextButton;
	public Button installAllButton;

	public boolean hasBeenNext;
	public boolean installAllEnabled;

	/**
	 * Adapter position of the item being installed, or -1 when no sequence is running.
	 */
	public int installIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_list);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent intent = getIntent();
		if (intent != null) {
			Uri stream = intent.getData();
			// Falls back to EXTRA_STREAM, so both intents carrying a data URI and share intents
			// are accepted.
			if (stream == null) {
				stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}
			if (stream != null) {
				try {
					InputStream inputStream = getContentResolver().openInputStream(stream);
					String accountToken = intent.getStringExtra("TOKEN");
					String currentVersions = intent.getStringExtra("&time=");
					// The same ResultCallback instance, id 0, is passed both to the loader and to
					// executeCallable.
					ResultCallback loadCallback = new ResultCallback(this, 0);
					Application.executeCallable(new ActionZipLoader(accountToken, currentVersions, inputStream,
							loadCallback, new ResultCallback(this, 1)), loadCallback);
				} catch (FileNotFoundException e) {
					// An unopenable URI is only reported in a long snackbar and no loader is
					// started; the rest of onCreate still runs.
					Application.postMessage(e.getMessage(), Snackbar.LENGTH_LONG, e);
				}
			}
		}

		nextButton = findViewById(R.id.next);
		nextButton.setOnClickListener(new InstallClickListener(this, 0));
		installAllButton = findViewById(R.id.installAll);
		installAllButton.setOnClickListener(new InstallClickListener(this, 1));

		RecyclerView list = findViewById(R.id.list_info);
		list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

		adapter = new FileListAdapter(this);
		list.setAdapter(adapter);

		ElevationTouchCallback callback = new ElevationTouchCallback(adapter);
		itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(list);

		// Only broadcasts from senders holding the install permission are delivered; the receiver
		// is unregistered in onDestroy.
		registerReceiver(installReceiver = new InstallReceiver(this),
				new IntentFilter("org.brirarix.action.INSTALL_STATE_UPDATED"),
				"org.brirarix.action.permission.INSTALL", null);

		SharedPreferences sharedPreferences = getSharedPreferences("COUNTER", 0);
		int counter = sharedPreferences.getInt("zip.install.counter", 0);
		// The counter rises on every showing, so the help dialog appears on the first 100
		// creations; for example, at 99 it shows once more and stores 100.
		if (counter < 100) {

			AlertDialog.Builder builder = new AlertDialog.Builder(InstallActivity.this);
			builder.setTitle(R.string.install_help_title);
			builder.setMessage(R.string.install_help);
			builder.setNegativeButton(R.string.do_not_show, new DialogActionListener(sharedPreferences));
			builder.setPositiveButton(R.string.ok, DismissListener.DISMISS_INSTALL);
			builder.show();

			SharedPreferences.Editor ed = sharedPreferences.edit();
			ed.putInt("zip.install.counter", counter + 1).apply();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Application.observeViewState(this, nextButton);
	}

	@Override
	public void onPause() {
		super.onPause();
		Application.observeViewState(this, null);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedViewState) {
		savedState = savedViewState;
		super.onRestoreInstanceState(savedViewState);
		hasBeenNext = savedViewState.getBoolean("HAS_BEEN_NEXT");
		installAllEnabled = savedViewState.getBoolean("INSTALL_ALL_ENABLED");
		installIndex = savedViewState.getInt("INSTALL_INDEX");
		// Only an index that already exists in the adapter gets its listener reattached; items
		// added later rely on addItem's busy check.
		if (installIndex >= 0 && installIndex < adapter.getItemCount()) {
			FirmwareItem item = adapter.getItem(installIndex);
			if (item != null) {
				item.listener = this;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("HAS_BEEN_NEXT", hasBeenNext);
		outState.putBoolean("INSTALL_ALL_ENABLED", installAllEnabled);
		outState.putInt("INSTALL_INDEX", installIndex);
		// Each item's state is stored as a one-element string array under its file name, the form
		// addItem accepts.
		if (items != null) {
			for (FirmwareItem item : items) {
				outState.putStringArray(item.fileName,
						new String[]{ActionStatus.toName(item.state)});
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(installReceiver);
		super.onDestroy();
	}

	public final void addItem(FirmwareItem item) {
		if (savedState != null) {
			String[] states = savedState.getStringArray(item.fileName);
			// Any other array length, or no entry, leaves the item's state unchanged.
			if (states != null && states.length == 1) {
				item.applyStatus(states[0]);
			}
			// the item that was being installed goes on reporting to this screen
			if (item.isBusy()) item.listener = this;
		}
		adapter.items.add(item);
		// The new item is always last, so exactly one row is announced as inserted there.
		int position = adapter.items.size() - 1;
		adapter.notifyItemRangeInserted(position, 1);
	}

	/**
	 * Starts installing the next item that is not installed yet, unless another item is busy.
	 */
	public final void installNext() {
		int itemCount = adapter.getItemCount();

		// The pre-increment moves to the next position; from -1 the sequence starts at 0.
		if (++installIndex < itemCount) {
			boolean canInstall = true;
			// A single busy item blocks the whole sequence.
			for (int i = 0; i < itemCount; i++) {
				FirmwareItem item = adapter.getItem(i);
				if (item != null) {
					if (item.isBusy()) {
						canInstall = false;
						break;
					}
				}
			}
			if (!canInstall) {
				// the busy item's result goes on from the same place
				installIndex--;
				return;
			}
			// Skips installed (state 3) and null entries; for example, with states [3, 0, 0] and
			// installIndex at -1, index 0 is skipped, item 1 is installed and installIndex stays
			// 1.
			while (installIndex < itemCount) {
				FirmwareItem item = adapter.getItem(installIndex);
				if (item != null) {
					boolean isInstalled = item.state == 3;

					if (!isInstalled) {
						installItem(item);
						break;
					}
				}
				installIndex++;
			}

			// Returns once an item was started; running past the end falls through to
			// finishCurrent, which resets the index to -1.
			if (installIndex < itemCount) {
				return;
			}
		}

		finishCurrent();
	}

	public void finishCurrent() {
		if (installIndex >= 0 && installIndex < adapter.getItemCount()) {
			FirmwareItem item = adapter.getItem(installIndex);
			if (item != null) {
				// An item at a valid index is returned to state 1; an index past the end, as after
				// installNext runs off the list, touches no item.
				item.setState(1);
			}
		}

		installIndex = -1;
		installAllEnabled = false;
	}

	@Override
	public void onClick(View v) {
		FirmwareItem tag = (FirmwareItem) v.getTag();
		if (tag != null && !tag.isBusy()) {
			// The scan runs down to 0 without breaking, so a tag present twice resolves to its
			// lowest index; a tag not found leaves installIndex unchanged.
			for (int index = adapter.getItemCount() - 1; index >= 0; --index) {
				if (adapter.getItem(index) == tag) {
					installIndex = index;
				}
			}
			installItem(tag);
		} else {
			// Reached for a view without a tag or for a busy item.
			Application.showMessageResource(R.string.install_long_click_hint);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		finishCurrent();
		// Returning true consumes the long click, so no ordinary click follows it.
		return true;
	}

	public void updateButton(Button installButton, FirmwareItem item) {
		int state = item.state;
		if (state == 2) {
			// The state 2 text is a format string filled with the item's percent.
			installButton.setText(getString(ActionStatus.textRes(state), item.percent));
		} else {
			installButton.setText(ActionStatus.textRes(state));
		}
		// getColor(int) on a Context needs API 23, so older versions keep the default text color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			installButton.setTextColor(getColor(ActionStatus.colorRes(state)));
		}
	}

	/**
	 * Sends the item to the installer app when no other item is busy.
	 */
	public final void installItem(FirmwareItem item) {
		boolean isInstalled = item.state == 3;
		if (isInstalled) {
			return;
		}

		int category = ActionStatus.category(item.state);
		// items in these categories are only reset, not installed
		boolean isDealt = category == 1
				|| category == 3
				|| category == 4
				|| category == 5;
		if (isDealt) {
			item.setState(1);
		}

		// When another item is busy, this returns with no change and no message.
		if (!isDealt) {
			boolean canInstall = true;
			for (int i = 0; i < adapter.getItemCount(); i++) {
				FirmwareItem check = adapter.getItem(i);
				if (check != null) {
					if (check.isBusy()) {
						canInstall = false;
						break;
					}
				}
			}
			if (canInstall) {
				// One cache file is reused for every item and is deleted before each write.
				File file = new File(getCacheDir(), "install.tmp");
				file.delete();
				try (FileOutputStream stream = new FileOutputStream(file)) {
					stream.write(item.data);
					Uri contentUri = FileProvider.getUriForFile(this, "org.brirarix.action.cache_provider", file);

					// Sent as ACTION_SEND through a chooser to one fixed package, with the file's
					// content URI as EXTRA_STREAM and the IMMEDIATELY extra set to true.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setPackage("org.brirarix.brirarix");
					intent.putExtra(Intent.EXTRA_STREAM, contentUri);
					intent.putExtra("IMMEDIATELY", true);
					intent.setType("*/*");
					startActivity(Intent.createChooser(intent, null));

					// An IOException skips this: the error is shown and the sequence ends.
					item.listener = this;
					item.setState(2);

					SharedPreferences sp = getSharedPreferences("COUNTER", MODE_PRIVATE);
					int counter = sp.getInt("donate.zip", 0);
					counter++;
					// Counts hand-offs to the installer in the same COUNTER preferences file as
					// the help dialog counter, since MODE_PRIVATE is 0.
					sp.edit().putInt("donate.zip", counter).apply();
				} catch (IOException e) {
					Application.postMessage(e.toString(), Snackbar.LENGTH_LONG, e);
					finishCurrent();
				}
			}
		}
	}

	/**
	 * Reacts to a state change of an item.
	 *
	 * @param item FirmwareItem instance
	 * @param next 3: play a sound and, when installing all, continue after a delay;
	 *             6: repeat the same item; 4: play a sound and stop the sequence.
	 */
	public void scheduleNext(FirmwareItem item, int next) {
		if (next == 3) {
			try {
				// Sound failures are swallowed so the sequence logic below still runs.
				RingtoneManager.getRingtone(InstallActivity.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
			} catch (Exception ignored) {
			}
			if (installAllEnabled) {
				// The delay before callback id 2 depends on the payload: 40000 ms for
				// ActionType.FIRMWARE and 5000 ms for anything else. Nothing is scheduled unless
				// install-all is on.
				Application.postDelayedCallback(new ResultCallback(this, 2), null, item.payload == ActionType.FIRMWARE ? 40000 : 5000);
			}
		} else if (next == 6) {
			installIndex--; // go back and repeat the same item
			// Unlike after state 3, the repeat is scheduled after 1000 ms whether or not
			// install-all is on.
			Application.postDelayedCallback(new ResultCallback(this, 2), null, 1000);
		} else if (next == 4) {
			try {
				RingtoneManager.getRingtone(InstallActivity.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
			} catch (Exception ignored) {
			}
			// Ends the sequence: the item at installIndex goes back to state 1 and install-all is
			// switched off.
			finishCurrent();
		}
	}
}
