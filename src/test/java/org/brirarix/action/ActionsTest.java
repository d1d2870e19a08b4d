package org.brirarix.action;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.action.actions.RecordMicAction;
import app.action.ui.ActionItem;
import app.action.ui.SortComparator;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import messages.MessageBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	static final String ID = "0123456789abcdef0123456789abcdef";
	Application app;

	@Before
	public void setUp() {
		app = (Application) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("org.brirarix.action.permission.ACTION", Manifest.permission.RECORD_AUDIO,
				Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_MEDIA_IMAGES);
		ShadowSettings.setCanDrawOverlays(true);
		Type.updateLabels(app);
	}

	/** The companion's broadcast. */
	void companion(String id, String name, int index) {
		app.sendBroadcast(new Intent("org.brirarix.action.ACTION").putExtra("ID", id).putExtra("NAME", name)
				.putExtra("ACTION_INDEX", index).putExtra("ACTION_IMAGE", 7));
		shadowOf(getMainLooper()).idle();
	}

	<T extends Activity> T started(Class<T> activity) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	String message() {
		shadowOf(getMainLooper()).idle();
		return MessageBus.liveData.getValue().text;
	}

	ActionListActivity list() {
		return Robolectric.buildActivity(ActionListActivity.class).setup().get();
	}

	@Test
	public void editorOpenedByUnknownNameSavesEachTypeAndListsIt() {
		Uri picture = Uri.parse("content://media/external/images/media/5");
		for (Type type : Type.ALL) {
			companion(ID, "  act " + type.ordinal() + " ", 10 - type.ordinal());
			EditorActivity editor = started(EditorActivity.class);
			assertEquals("act " + type.ordinal(), editor.nameView.getText().toString());
			((Spinner) editor.findViewById(R.id.editor_action_type)).setSelection(type.ordinal());
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(type, Type.ALL[editor.selectedType]);
			switch (type) {
				case WEB_HOOK:
					((EditText) editor.paramsLayout.getChildAt(0)).setText("http://localhost:1/hook");
					((EditText) editor.paramsLayout.getChildAt(1)).setText("a=1");
					break;
				case PICTURE_SHOW:
					editor.paramsLayout.getChildAt(0).performClick();
					ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
					assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
					shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
					break;
				case RECORD_MIC:
					((EditText) editor.paramsLayout.getChildAt(0)).setText("30");
					break;
				default:
					((EditText) editor.paramsLayout.getChildAt(0)).setText("0123456");
					((EditText) editor.paramsLayout.getChildAt(1)).setText("Here");
			}
			editor.findViewById(R.id.editor_action_save).performClick();
			assertTrue(editor.isFinishing());
		}
		ActionListActivity list = list();
		assertEquals(4, list.actionAdapter.getCount());
		for (int i = 0; i < 4; i++) {
			ActionItem item = list.actionAdapter.getItem(i);
			// ACTION_INDEX 7..10 puts the last saved first
			assertEquals(Type.ALL[3 - i], item.type);
			assertEquals("act " + (3 - i), item.name);
			assertEquals(7 + i, item.getActionIndex());
		}
		assertEquals(picture.toString(), list.actionAdapter.getItem(2).jsonObject.optString("uri"));
		assertEquals("0123456", list.actionAdapter.getItem(0).jsonObject.optString("phone"));
		SwitchCompat sound = list.findViewById(R.id.sound);
		assertTrue(sound.isChecked());
		sound.performClick();
		assertFalse(app.getSharedPreferences("ActionListActivity", 0).getBoolean("SOUND_ENABLED", true));
	}

	@Test
	public void longPressEditsRenamesAndDeletes() {
		String extras = Base64.encodeToString("x=1".getBytes(), Base64.NO_WRAP);
		Type.WEB_HOOK.behavior.saveValue(app, ID, "old", "http://localhost:1/a", extras);
		ActionListActivity list = list();
		list.actionAdapter.getView(0, null, list.listView).performLongClick();
		EditorActivity editor = started(EditorActivity.class);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		EditText url = (EditText) editor.paramsLayout.getChildAt(0);
		assertEquals("http://localhost:1/a", url.getText().toString());
		assertEquals("x=1", ((EditText) editor.paramsLayout.getChildAt(1)).getText().toString());
		url.setText("http://localhost:1/b");
		((EditText) editor.nameView).setText("new");
		editor.findViewById(R.id.editor_action_save).performClick();
		assertFalse(app.getSharedPreferences(ID, 0).contains("old"));

		list = list();
		assertEquals(1, list.actionAdapter.getCount());
		assertEquals("new", list.actionAdapter.getItem(0).name);
		assertEquals("http://localhost:1/b", list.actionAdapter.getItem(0).jsonObject.optString("url"));
		list.actionAdapter.getView(0, null, list.listView).performLongClick();
		editor = started(EditorActivity.class);
		editor.findViewById(R.id.editor_action_delete).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(0, list().actionAdapter.getCount());
	}

	@Test
	public void pickAfterTheEditorIsGoneGoesToANewEditor() {
		Robolectric.buildActivity(EditorActivity.class).setup().destroy();
		Type.PICTURE_SHOW.behavior.saveValue(app, ID, "pic", "content://media/external/images/media/5");
		ActionListActivity list = list();
		((ViewGroup) list.actionAdapter.getView(0, null, list.listView)).getChildAt(1).performClick();
		EditorActivity editor = started(EditorActivity.class);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Intent.ACTION_PICK, shadowOf(editor).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void emptyNameAndMissingTypeAreRefused() {
		companion(ID, "act", 1);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Created only: the spinner has not chosen a type yet.
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).create().get();
		editor.findViewById(R.id.editor_action_save).performClick();
		assertEquals(app.getString(R.string.error_type), message());
		((EditText) editor.nameView).setText("");
		editor.findViewById(R.id.editor_action_save).performClick();
		assertEquals(app.getString(R.string.error_name), message());
		editor.findViewById(R.id.editor_action_delete).performClick();
		assertEquals(app.getString(R.string.error_name), message());
		assertFalse(editor.isFinishing());
		assertTrue(app.getSharedPreferences(ID, 0).getAll().isEmpty());
	}

	@Test
	public void companionRunsSavedActionsForRealAndLogsThem() throws Exception {
		BlockingQueue<String> requests = new LinkedBlockingQueue<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hook", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		Type.WEB_HOOK.behavior.saveValue(app, ID, "hook", "http://localhost:" + server.getAddress().getPort() + "/hook?q=1",
				Base64.encodeToString("a=1&b=\"2\"".getBytes(), Base64.NO_WRAP));
		String uri = "android.resource://org.brirarix.action/" + R.drawable.abc_cab_background_internal_bg;
		Type.PICTURE_SHOW.behavior.saveValue(app, ID, "pic", uri);
		Type.RECORD_MIC.behavior.saveValue(app, ID, "rec", "");
		Type.LOCATION_SMS.behavior.saveValue(app, ID, "sms", "+15550100", "Here");
		try {
			companion(ID, "hook", 1);
			assertEquals("POST /hook?q=1 a=1&b=\"2\"", requests.poll(10, TimeUnit.SECONDS));

			companion(ID, "pic", 2);
			PictureShowActivity picture = started(PictureShowActivity.class);
			assertEquals(uri, picture.getIntent().getDataString());
			assertTrue(((ImageView) picture.findViewById(R.id.fullscreen_content)).getDrawable() != null);
			assertTrue(picture.getSupportActionBar().isShowing());
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			assertFalse(picture.getSupportActionBar().isShowing());

			companion(ID, "rec", 3);
			ShadowMediaRecorder recorder = shadowOf(RecordMicAction.recorder);
			assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
			assertEquals(android.media.MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
			// The main screen shows the running recording; its button stops it.
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			TextView recordOff = main.get().findViewById(R.id.record_off);
			assertEquals(View.VISIBLE, recordOff.getVisibility());
			recordOff.performClick();
			assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
			assertEquals(View.GONE, recordOff.getVisibility());
			main.destroy();

			companion(ID, "sms", 4);
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(1.5);
			location.setLongitude(-2.25);
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
			shadowOf(getMainLooper()).idle();
			ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
			assertEquals("+15550100", sms.getDestinationAddress());
			assertEquals("Here geo:1.5,-2.25", sms.getText());

			EventListActivity events = Robolectric.buildActivity(EventListActivity.class).setup().get();
			assertEquals(4, events.eventAdapter.getCount());
			JSONObject rec = new JSONObject(app.getSharedPreferences("events", 0).getString("3", null));
			assertEquals(recorder.getOutputPath(), rec.getString("file"));
			assertEquals(3, rec.getInt("ACTION_INDEX"));
			assertTrue(((TextView) events.eventAdapter.getView(0, null, events.listView)).getText().toString()
					.endsWith("sms (" + Type.LOCATION_SMS.label + ")"));
		} finally {
			RecordMicAction.stopRecording(null);
			server.stop(0);
		}
	}

	@Test
	public void unreachableWebHookShowsTheError() throws Exception {
		MessageBus.liveData.setValue(null);
		Type.WEB_HOOK.behavior.saveValue(app, ID, "down", "http://localhost:1/hook", "");
		companion(ID, "down", 1);
		for (int i = 0; i < 250 && MessageBus.liveData.getValue() == null; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(message(), message().startsWith("java.net.ConnectException"));
	}

	@Test
	public void actionHeldForPermissionsRunsOnceGrantedNotWhenDenied() {
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		Type.RECORD_MIC.behavior.saveValue(app, ID, "rec", "");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		try {
			for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
				companion(ID, "rec", 3);
				Intent asked = shadowOf(main.get()).getNextStartedActivityForResult().intent;
				String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
				assertEquals(Manifest.permission.RECORD_AUDIO, names[0]);
				assertFalse(app.getSharedPreferences("events", 0).contains("id"));
				if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(names);
				// the platform's answer, under the request code it was asked with
				shadowOf(main.get()).receiveResult(asked, Activity.RESULT_OK, new Intent()
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
			}
			assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(RecordMicAction.recorder).getState());
			assertEquals(1, app.getSharedPreferences("events", 0).getInt("id", 0));
		} finally {
			RecordMicAction.stopRecording(null);
			main.destroy();
		}
	}

	@Test
	public void shortIdOrEmptyNameIsIgnored() {
		companion(ID.substring(1), "act", 1);
		companion(ID, "   ", 1);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(app.getSharedPreferences("events", 0).contains("id"));
	}

	@Test
	public void buildJsonKeepsStringsThatAreNotPlainNumbers() throws Exception {
		JSONObject json = new JSONObject(Type.LOCATION_SMS.behavior.buildJson(42, "1.5"));
		assertEquals(42, json.get("phone"));
		assertEquals(1.5, json.get("text"));
		for (String value : new String[]{"0123", "+1", "1f", "NaN", "1.50", "1e5", "12345678901234567890", "say \"hi\"\\", ""}) {
			json = new JSONObject(Type.LOCATION_SMS.behavior.buildJson(value, "-7"));
			assertEquals(value, json.get("phone"));
			assertEquals(-7, json.get("text"));
			assertEquals("LOCATION_SMS", json.get("actionType"));
		}
	}

	@Test
	public void loadActionItemsDropsBadJsonAndSortsByActionIndex() {
		Type.RECORD_MIC.behavior.saveValue(app, ID, "none", "1");
		app.getSharedPreferences(ID, 0).edit().putString("bad", "{oops").putString("unknown", "{\"actionType\": \"NOPE\"}")
				.putString("two", "{\"actionType\": \"WEB_HOOK\", \"ACTION_INDEX\": \"2\"}")
				.putString("one", "{\"actionType\": \"WEB_HOOK\", \"ACTION_INDEX\": 1}").apply();
		ArrayList<ActionItem> items = Application.loadActionItems(app);
		items.sort(SortComparator.ACTION_INDEX);
		StringBuilder names = new StringBuilder();
		for (ActionItem item : items) names.append(item.name).append(' ');
		assertEquals("one two none ", names.toString());
	}
}
