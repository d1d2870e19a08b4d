/*
 * Starts a microphone recording to an M4A file and tracks it in static state shared by perform(),
 * the screen timer and the stop path. perform() configures a MediaRecorder and publishes it in
 * recorder, with startTime, only after prepare and start succeed. showRecordingTime then refreshes
 * the main screen's label every second until the recorder is gone or maxDuration has passed.
 * stopRecording stops, releases and clears the recorder and hides the label, and reset() ends any
 * running recording through it.
 */
package app.action.actions;

import android.Manifest;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ScreenUpdateRunnable;
import com.google.android.material.snackbar.Snackbar;

import app.action.ui.ActionFieldBinder;

import java.io.File;
import java.io.IOException;

import org.brirarix.action.Application;
import org.brirarix.action.MainActivity;
import org.brirarix.action.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records from the microphone into the app's music folder, for at most "duration" seconds (0: until
 * stopped on the main screen).
 */
public class RecordMicAction extends ActionFieldBinder {
	/**
	 * Non-null only between a successful start and stopRecording.
	 */
	public static MediaRecorder recorder;
	/**
	 * Taken from elapsedRealtime, so the shown time keeps counting while the device sleeps.
	 */
	public static long startTime;
	/**
	 * In milliseconds; 0 means no limit.
	 */
	public static long maxDuration;

	public RecordMicAction() {
		super("RECORD_MIC", new String[]{"duration"});
	}

	@Override
	public String[] getPermissions() {
		return new String[]{Manifest.permission.RECORD_AUDIO};
	}

	@Override
	public void createViews(Context context, JSONObject jsonObject) {
		EditText duration = new EditText(context);
		duration.setInputType(InputType.TYPE_CLASS_NUMBER);
		duration.setHint(R.string.hint_duration);
		views[0] = duration;
	}

	@Override
	public void perform(Context context, JSONObject jsonObject) throws JSONException {
		File folder = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		// When no external music folder is available, the file goes to internal storage instead.
		// The millisecond timestamp in the name keeps successive recordings apart.
		File file = new File(folder != null ? folder : context.getFilesDir(), "record-" + System.currentTimeMillis() + ".m4a");
		MediaRecorder mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setOutputFile(file.getPath());
		// optLong gives 0 for a missing or non-numeric value, so an empty field means unlimited;
		// 30 seconds becomes 30000 ms.
		maxDuration = jsonObject.optLong("duration") * 1000;
		if (maxDuration > 0) {
			mediaRecorder.setMaxDuration((int) maxDuration);
		}
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException | RuntimeException e) {
			// On a failed start, the new recorder is released and the static fields keep their
			// earlier values.
			mediaRecorder.release();
			Application.postMessage(e.getMessage(), Snackbar.LENGTH_LONG, e);
			return;
		}
		recorder = mediaRecorder;
		startTime = SystemClock.elapsedRealtime();
		jsonObject.put("file", file.getPath());
		// When no main screen is open, no timer starts here, and a limited recording ends only
		// through MediaRecorder's own maximum-duration stop.
		if (Application.mainActivity != null) {
			showRecordingTime(Application.mainActivity);
		}
	}

	/**
	 * Shows the running recording's time on record_off, once a second, until it ends.
	 */
	public static void showRecordingTime(MainActivity activity) {
		long elapsed = SystemClock.elapsedRealtime() - startTime;
		// A null recorder or a passed limit ends the loop. With a 30000 ms limit, the tick at 30 s
		// stops the recording and hides the label instead of reposting.
		if (recorder == null || (maxDuration > 0 && elapsed >= maxDuration)) {
			stopRecording(activity);
		} else if (!activity.isFinishing()) {
			TextView view = activity.findViewById(R.id.record_off);
			// Example: 75000 ms elapsed is 75 seconds, which formatElapsedTime shows as 01:15.
			view.setText(activity.getString(R.string.record_time, DateUtils.formatElapsedTime(elapsed / 1000)));
			view.setVisibility(View.VISIBLE);
			// One pending update for all callers.
			MainActivity.mainHandler.removeCallbacksAndMessages(RecordMicAction.class);
			MainActivity.mainHandler.postAtTime(new ScreenUpdateRunnable(activity), RecordMicAction.class, SystemClock.uptimeMillis() + 1000);
		}
	}

	public static void stopRecording(MainActivity activity) {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Already stopped at the longest duration, or nothing recorded.
				e.printStackTrace();
			}
			recorder.release();
			// Cleared so that the next timer tick sees no recording and stops.
			recorder = null;
		}
		// activity may be null because reset passes Application.mainActivity, which may be unset.
		if (activity != null) {
			activity.findViewById(R.id.record_off).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean canRun(Context context) {
		return Application.hasPermissions(context, getPermissions());
	}

	@Override
	public boolean saveViews(Context context, CharSequence id, CharSequence name) {
		return saveValue(context, id, name, ((EditText) views[0]).getText());
	}

	@Override
	public void reset(Context context) {
		stopRecording(Application.mainActivity);
	}
}
