package org.brirarix.action;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.action.actions.LocationSmsAction;
import app.action.actions.PictureShowAction;
import app.action.actions.RecordMicAction;
import app.action.actions.WebHookAction;
import app.action.ui.ActionFieldBinder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action types; the constant's name is the "actionType" stored in each action's JSON.
 */
public enum Type {
	WEB_HOOK(R.string.action_web_hook, new WebHookAction()),
	PICTURE_SHOW(R.string.action_picture_show, new PictureShowAction()),
	RECORD_MIC(R.string.action_record_mic, new RecordMicAction()),
	LOCATION_SMS(R.string.action_location_sms, new LocationSmsAction());

	public static final Type[] ALL = values();

	public final int labelId;
	public final ActionFieldBinder behavior;
	public String label;

	Type(int labelId, ActionFieldBinder behavior) {
		this.labelId = labelId;
		this.behavior = behavior;
	}

	public static void updateLabels(Context context) {
		for (Type type : ALL) {
			type.label = context.getString(type.labelId);
		}
	}

	/**
	 * New views of the binder, each filled from the JSON entry of its key when there is one.
	 */
	public View[] bindViews(Context context, JSONObject json) {
		try {
			behavior.createViews(context, json);
			for (int i = 0; i < behavior.keys.length; i++) {
				if (json != null && json.has(behavior.keys[i])) {
					behavior.bindViewValue(behavior.views[i], behavior.keys[i], json);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return behavior.views;
	}

	/**
	 * Runs the action saved under file id, entry name, and logs it in "events". Throws
	 * JSONException when no valid action is saved there, SecurityException when its permissions
	 * are missing (they are requested).
	 */
	public static void dispatchAction(Context context, String id, String name, int actionIndex, int actionImage)
			throws JSONException {
		String saved = context.getSharedPreferences(id, Context.MODE_PRIVATE).getString(name, null);
		if (saved == null) {
			throw new JSONException("No action " + name);
		}
		JSONObject event = new JSONObject(saved);
		Type type;
		try {
			type = valueOf(event.getString("actionType"));
		} catch (IllegalArgumentException e) {
			throw new JSONException(e.getMessage());
		}
		if (!type.behavior.canRun(context)) {
			if (Application.mainActivity != null) Application.mainActivity.keepPermissionRequest(0, id, name);
			Application.requestPermissions(type.behavior.getPermissions());
			throw new SecurityException("Missing permissions for " + name);
		}
		event.put("id", id).put("name", name).put("time", System.currentTimeMillis())
				.put("ACTION_INDEX", actionIndex).put("ACTION_IMAGE", actionImage);
		type.behavior.reset(context);
		type.behavior.perform(context, event);
		SharedPreferences events = context.getSharedPreferences("events", Context.MODE_PRIVATE);
		int eventId = events.getInt("id", 0) + 1;
		events.edit().putInt("id", eventId).putString(String.valueOf(eventId), event.toString()).apply();
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("org.brirarix.actionEVENT_LOG_CHANGED"));
	}
}
