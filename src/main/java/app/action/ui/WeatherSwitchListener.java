/*
 * Stores the weather switch state as the "report weather" boolean in the global preferences each
 * time it changes. The listener keeps no state of its own, so the single INSTANCE can be shared.
 */
package app.action.ui;

import android.widget.CompoundButton;

import org.brirarix.action.Application;

/**
 * слушатель переключателя о погоде
 */

public final class WeatherSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public static final WeatherSwitchListener INSTANCE = new WeatherSwitchListener();

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean on) {
        Application.getGlobalPrefs(Application.instance).edit().putBoolean("report weather", on).apply();
    }
}
