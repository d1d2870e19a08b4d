/*
 * Receives action broadcasts and runs the named action if the app holds the permission in
 * PERMISSIONS and the ID and NAME extras pass validation. It plays the default notification sound
 * unless the "SOUND_ENABLED" preference is false, then hands the action to Type.dispatchAction. If
 * dispatch throws JSONException, it opens EditorActivity with the same id and name, so the action
 * can be edited instead of run.
 */
package org.brirarix.action.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.brirarix.action.Application;
import org.brirarix.action.EditorActivity;
import org.brirarix.action.Type;

public class ActionReceiver extends BroadcastReceiver {
    public static final String[] PERMISSIONS = {
            "org.brirarix.action.permission.ACTION"
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because this is started from a receiver's context rather
     * than an activity; data arrives as the PARAMS string.
     */
    public static void startEditorActivity(Context context, String uid, String name, String data) {
        Intent intent = new Intent(context, EditorActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ID", uid);
        intent.putExtra("NAME", name);
        intent.putExtra("PARAMS", data);
        context.startActivity(intent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!Application.hasPermissions(context, PERMISSIONS)) return;

        String uid = intent.getStringExtra("ID");
        String name = intent.getStringExtra("NAME");
        // -1 marks a missing extra and is passed on unchanged to dispatch or the editor.
        int actionIndex = intent.getIntExtra("ACTION_INDEX", -1);
        int actionImage = intent.getIntExtra("ACTION_IMAGE", -1);

        // The id must be exactly 32 characters, the length of the MD5 hex uid that InstallReceiver
        // stores.
        if ((uid == null) || (uid.length() != 32)) return;
        if ((name == null) || name.isEmpty()) return;
        // Trimming after the first check means a whitespace-only name such as "  " is caught only
        // by the second check.
        name = name.trim();
        if (name.isEmpty()) return;

        // sound is enabled by default
        boolean play = context.getSharedPreferences("ActionListActivity", Context.MODE_PRIVATE)
                .getBoolean("SOUND_ENABLED", true);
        if (play) {
            // Any failure to play the sound is swallowed so the action still runs.
            try {
                RingtoneManager.getRingtone(context, RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
            } catch (Exception ignored) {
            }
        }

        try {
            Type.dispatchAction(context, uid, name, actionIndex, actionImage);
        } catch (JSONException ex) {
            // On dispatch failure the index and image are packed as JSON, e.g.
            // {"ACTION_INDEX":2,"ACTION_IMAGE":-1}, and passed as PARAMS.
            JSONObject data = new JSONObject();
            try {
                data.put("ACTION_INDEX", actionIndex);
                data.put("ACTION_IMAGE", actionImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startEditorActivity(context, uid, name, data.toString());
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }
}
