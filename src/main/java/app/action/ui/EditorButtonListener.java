/*
 * Handles the action editor's buttons, chosen by the action code: 0 saves, 1 closes, and any other
 * value deletes. Saving checks the name and the selected type and lets the type's behaviour save
 * the views. It then removes the entry under the old name, copies the index and image over, and
 * increments a save counter before finishing the activity. A failed check falls through to a
 * single message call at the end of onClick.
 */
package app.action.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONException;
import org.json.JSONObject;
import org.brirarix.action.Application;
import org.brirarix.action.EditorActivity;
import org.brirarix.action.R;
import org.brirarix.action.Type;

/**
 * кнопки в экране редактора действий
 */

public final class EditorButtonListener implements View.OnClickListener {


    public final int action;
    public final EditorActivity activity;

    public EditorButtonListener(EditorActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {

        int message;
        switch (action) {
            case 0:


            CharSequence name = activity.nameView.getText();
            // An empty name sets the error message; the break after this chain then reaches the
            // shared message call.
            if (name == null || name.length() == 0) {
                message = R.string.error_name;

            } else if (activity.selectedType == AdapterView.INVALID_POSITION) {
                message = R.string.error_type;

            } else {
                CharSequence id = activity.idView.getText();
                Type type = Type.ALL[activity.selectedType];
                // Permissions for the chosen type are requested before saving, whether or not the
                // save then succeeds.
                Application.requestPermissions(type.behavior.getPermissions());

                // When saveViews returns false, the method returns without finishing the activity
                // or showing a message.
                if (type.behavior.saveViews(activity, id, name)) {

                    // After a rename, the entry under the old name is removed under the same id,
                    // so the action is not stored twice.
                    if (!name.toString().equals(activity.actionName)) {
                        ActionFieldBinder.removeValue(activity, id, activity.actionName);
                    }

                    // The original index and image are copied to the saved entry only when both
                    // keys are present.
                    if (activity.paramsJson != null && activity.paramsJson.has("ACTION_INDEX") && activity.paramsJson.has("ACTION_IMAGE")) {
                        try {
                            String idString = id.toString();
                            String nameString = name.toString();
                            SharedPreferences preferences = activity.getSharedPreferences(idString, Context.MODE_PRIVATE);
                            // Reads back the JSON just stored under the name in the preferences
                            // file named by the id; any JSONException leaves the entry as
                            // saveViews wrote it.
                            JSONObject json = new JSONObject(preferences.getString(nameString, ""));
                            json.put("ACTION_INDEX", activity.paramsJson.getString("ACTION_INDEX"));
                            json.put("ACTION_IMAGE", activity.paramsJson.getString("ACTION_IMAGE"));
                            preferences.edit().putString(nameString, json.toString()).apply();
                        } catch (JSONException ignored) {
                        }
                    }

                    // Счетчик сохраненных действий
                    SharedPreferences counter = activity.getSharedPreferences("COUNTER", Context.MODE_PRIVATE);
                    // Counts successful saves. For example, a stored 4 becomes 5, and a missing
                    // key starts from 0, so the first save stores 1.
                    int count = counter.getInt("donate.action", 0) + 1;
                    counter.edit().putInt("donate.action", count).apply();

                    activity.finish();
                }
                return;
            }
            break;



            case 1:
            activity.finish();
            return;



            // Delete needs a non-empty name and removes the entry for the name now in the field,
            // not the name the editor was opened with.
            default: // удалить действие
            CharSequence actionName = activity.nameView.getText();
            if (actionName == null || actionName.length() == 0) {
                message = R.string.error_name;
            } else {
                ActionFieldBinder.removeValue(activity, activity.idView.getText(), actionName);
                activity.finish();
                return;
            }
            break;
        }

        // Reached only through a break, so message is always set by one of the error branches
        // above.
        Application.showMessageResource(message);

    }
}
