/*
 * Outgoing-call broadcasts save the dialled number. Phone state arrives from two sources that end
 * in Application.handlePhoneState: the system PHONE_STATE_CHANGED broadcast and a custom
 * PHONE_STATE broadcast. The first system broadcast carrying both the state and number extras
 * writes a flag to preferences, and after that the custom broadcast is dropped, so a state change
 * is not handled twice.
 */
package org.brirarix.action.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.brirarix.action.Application;

/**
 * Forwards outgoing call numbers and phone state changes to the application.
 */
public class PhoneCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            // Result data holds the number as left by earlier ordered receivers, which may have
            // rewritten it; if none set it, the original extra is used.
            String data = getResultData();
            if (data == null)
                data = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Application.saveOutgoingNumber(context, data);
        } else {
            if (
                    TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)
            ) {
                // System broadcasts lacking either extra are dropped before the flag is written.
                if (!intent.hasExtra(TelephonyManager.EXTRA_STATE)) return;
                if (!intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) return;
                // mark receiving as supported
                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                        TelephonyManager.ACTION_PHONE_STATE_CHANGED, Context.MODE_PRIVATE
                );
                // Nothing in this receiver removes the flag, so once set the custom broadcast
                // stays ignored.
                prefs.edit().putBoolean(
                        TelephonyManager.ACTION_PHONE_STATE_CHANGED, true
                ).apply();
            } else if ("org.brirarix.brirarix.PHONE_STATE".equals(action)) {
                // prevent duplications: supported, ignore
                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                        TelephonyManager.ACTION_PHONE_STATE_CHANGED, Context.MODE_PRIVATE
                );
                // Only the key's presence is checked, not its stored value.
                if (prefs.contains(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    return;
                }
                // The custom broadcast needs only the state; its number may be absent and then
                // reaches handlePhoneState as null.
                if (!intent.hasExtra(TelephonyManager.EXTRA_STATE)) return;
            } else {
                return;
            }
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            Application.handlePhoneState(context, state, number);
        }
    }
}
