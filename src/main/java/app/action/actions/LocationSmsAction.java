/*
 * Configures and runs a saved action that texts a phone number, appending a location when one is
 * known. perform() registers one LocationSender with every enabled provider on the main looper. It
 * also schedules a ResultCallback one minute later, carrying the passive provider's last known
 * location. Whichever delivers first to the sender triggers the SMS, and the sender's flag makes
 * all later deliveries no-ops. On sending, the sender removes its own location registrations.
 */
package app.action.actions;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.InputType;
import android.widget.EditText;

import app.action.ui.ActionFieldBinder;
import app.action.ui.ResultCallback;

import org.brirarix.action.Application;
import org.brirarix.action.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the text and the phone's location by SMS: the first fix of any enabled provider, or after
 * a minute without one the last known location.
 */
public class LocationSmsAction extends ActionFieldBinder {
	public LocationSmsAction() {
		// The keys follow the order of views: phone at 0 and text at 1, the same order in which
		// saveViews passes their texts.
		super("LOCATION_SMS", new String[]{"phone", "text"});
	}

	@Override
	public String[] getPermissions() {
		return new String[]{Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
	}

	@Override
	public void createViews(Context context, JSONObject jsonObject) {
		EditText phone = new EditText(context);
		phone.setInputType(InputType.TYPE_CLASS_PHONE);
		phone.setHint(R.string.hint_phone);
		views[0] = phone;
		EditText text = new EditText(context);
		text.setHint(R.string.hint_sms_text);
		views[1] = text;
	}

	@Override
	public void perform(Context context, JSONObject jsonObject) throws JSONException {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		LocationSender sender = new LocationSender(manager, jsonObject.getString("phone"), jsonObject.getString("text"));
		// With no enabled provider this loop registers nothing, and only the delayed callback is
		// left to deliver.
		for (String provider : manager.getProviders(true)) {
			manager.requestLocationUpdates(provider, 0, 0, sender, Looper.getMainLooper());
		}
		// The location is read now, not when the minute ends, and it may be null; a null location
		// sends the text alone.
		Location last = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		// 60_000 milliseconds is the one-minute wait before the fallback.
		Application.postDelayedCallback(new ResultCallback(sender, last), null, 60_000);
	}

	@Override
	public boolean canRun(Context context) {
		return Application.hasPermissions(context, getPermissions());
	}

	@Override
	public boolean saveViews(Context context, CharSequence id, CharSequence name) {
		return saveValue(context, id, name, ((EditText) views[0]).getText(), ((EditText) views[1]).getText());
	}

	@Override
	public void reset(Context context) {
	}

	/**
	 * Sends one SMS, with the first location it is given (none when that is null).
	 */
	public static class LocationSender implements LocationListener {
		public final LocationManager manager;
		public final String phone;
		public final String text;
		public boolean sent;

		public LocationSender(LocationManager manager, String phone, String text) {
			this.manager = manager;
			this.phone = phone;
			this.text = text;
		}

		@Override
		public void onLocationChanged(Location location) {
			// The flag is set before sending, so a second provider or the delayed fallback calling
			// in afterwards returns at once.
			if (sent) return;
			sent = true;
			manager.removeUpdates(this);
			// Example: the text "Help" with a fix at 48.85, 2.35 gives "Help geo:48.85,2.35".
			String message = location == null ? text : text + " geo:" + location.getLatitude() + "," + location.getLongitude();
			SmsManager.getDefault().sendTextMessage(phone, null, message, null, null);
		}

		// Abstract before API 30.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
