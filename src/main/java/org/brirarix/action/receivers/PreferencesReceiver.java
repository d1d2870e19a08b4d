package org.brirarix.action.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps preferences files in step with the companion: sendBroadcast hands a file's entries over as
 * extras, named by "__PREF_NAME__"; the receiver writes the entries that the companion sends back.
 */
public class PreferencesReceiver extends BroadcastReceiver {
    public static final String PREF_NAME = "__PREF_NAME__";

    /**
     * Sends every entry of the file, or only the entry under key when key is not null.
     */
    public static void sendBroadcast(Context context, String action, String packageName, String preferencesName, String key) {
        Intent intent = new Intent(action).setPackage(packageName).putExtra(PREF_NAME, preferencesName);
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getAll().entrySet()) {
            if (key != null && !key.equals(entry.getKey())) continue;
            Object value = entry.getValue();
            if (value instanceof String) intent.putExtra(entry.getKey(), (String) value);
            else if (value instanceof Integer) intent.putExtra(entry.getKey(), (Integer) value);
            else if (value instanceof Long) intent.putExtra(entry.getKey(), (Long) value);
            else if (value instanceof Float) intent.putExtra(entry.getKey(), (Float) value);
            else if (value instanceof Boolean) intent.putExtra(entry.getKey(), (Boolean) value);
            else if (value instanceof Set) intent.putExtra(entry.getKey(), ((Set<?>) value).toArray(new String[0]));
        }
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String name = intent.getStringExtra(PREF_NAME);
        if (extras == null || name == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (key.equals(PREF_NAME)) continue;
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof Long) editor.putLong(key, (Long) value);
            else if (value instanceof Float) editor.putFloat(key, (Float) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof String[]) editor.putStringSet(key, new HashSet<>(Arrays.asList((String[]) value)));
        }
        editor.apply();
    }
}
