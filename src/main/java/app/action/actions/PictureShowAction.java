/*
 * Lets the user pick a picture and later opens it full screen. The URI view's ClickHandler is
 * given this action. Acting as an ActionHost, the action receives results in onResult and writes
 * the returned URI into the view. saveViews stores that text under "uri", and perform() parses it
 * back and starts PictureShowActivity with read access to it.
 */
package app.action.actions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import app.action.ui.ActionFieldBinder;
import app.action.ui.ActionHost;
import app.action.ui.ClickHandler;

import org.brirarix.action.Application;
import org.brirarix.action.PictureShowActivity;
import org.brirarix.action.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a picked picture full screen. Its view shows the picture's URI; a click picks another.
 */
public class PictureShowAction extends ActionFieldBinder implements ActionHost {
	public PictureShowAction() {
		super("PICTURE_SHOW", new String[]{"uri"});
	}

	@Override
	public String[] getPermissions() {
		// Reading the picture later, and starting the screen from the background.
		return new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES :
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SYSTEM_ALERT_WINDOW};
	}

	@Override
	public void createViews(Context context, JSONObject jsonObject) {
		TextView uri = new TextView(context);
		uri.setHint(R.string.hint_pick_picture);
		uri.setOnClickListener(new ClickHandler(this));
		views[0] = uri;
	}

	@Override
	public void onResult(int resultCode, Intent data) {
		// A cancelled pick, or a result with no Intent or no URI, leaves the earlier text in
		// place.
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			((TextView) views[0]).setText(data.getData().toString());
		}
	}

	@Override
	public void perform(Context context, JSONObject jsonObject) throws JSONException {
		// FLAG_ACTIVITY_NEW_TASK is required because context may not be an Activity. The grant
		// flag passes the caller's read access on the URI to the started screen.
		context.startActivity(new Intent(context, PictureShowActivity.class)
				.setData(Uri.parse(jsonObject.getString("uri")))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
	}

	@Override
	public boolean canRun(Context context) {
		return Application.hasPermissions(context, getPermissions());
	}

	@Override
	public boolean saveViews(Context context, CharSequence id, CharSequence name) {
		return saveValue(context, id, name, ((TextView) views[0]).getText());
	}

	@Override
	public void reset(Context context) {
	}
}
