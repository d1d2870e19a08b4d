/*
 * On GET_WEATHER, a background thread turns the weather_city extra into coordinates and then runs
 * a WeatherFetcher. Coordinates are written into the shared WeatherFetcher.PLACEHOLDER_LOCATION,
 * and WeatherFetcher.pendingTag records which tag they belong to. Lookups go in order: geocoder by
 * name, parsing the tag as a latitude and longitude pair, then the fetcher's own location. Each
 * step runs only while pendingTag still differs from the tag, so the first success stops the rest
 * and a repeated tag skips all of them.
 */
package org.brirarix.action.receivers;

import app.weather.WeatherFetcher;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class WeatherReceiver extends BroadcastReceiver {
    @SuppressLint("InlinedApi")
    public static final String[] PERMISSIONS = {
            "org.brirarix.action.permission.WEATHER",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if ("org.brirarix.action.GET_WEATHER".equals(action)) {
            // The geocoder and the location can wait on the network, so they are looked up on
            // the fetch's own thread.
            new Thread(() -> {
                // location name
                String tag = intent.getStringExtra("weather_city");
                // absent or empty extra invalidates current data
                if ((tag == null) || tag.isEmpty()) {
                    // Clearing pendingTag forces the next non-empty tag to be looked up again; the
                    // weather fetch below still runs.
                    WeatherFetcher.pendingTag = null;
                } else {
                    // if desired tag matches pending tag do not perform expensive searches
                    if (!tag.equals(WeatherFetcher.pendingTag)) {
                        // first try to get location by match
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                        try {
                            // At most one match is requested, and only the first is used.
                            List<Address> list = geocoder.getFromLocationName(tag, 1);
                            if ((list != null) && !list.isEmpty()) {
                                Address address = list.get(0);
                                System.out.println("SET LOCATION: " + address);
                                // The shared placeholder object is modified in place, so every
                                // holder of PLACEHOLDER_LOCATION sees the new coordinates.
                                Location location = WeatherFetcher.PLACEHOLDER_LOCATION;
                                location.setLatitude(address.getLatitude());
                                location.setLongitude(address.getLongitude());
                                WeatherFetcher.pendingTag = tag;
                            }
                        } catch (IOException e) {
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // then try to parse as a pair of coordinates
                        if (!tag.equals(WeatherFetcher.pendingTag))
                            try {
                                // "48,85, 2,35°" becomes "48,85 2,35°", then "48.85 2.35°", then
                                // "48.85 2.35 ", and splits into 48.85 and 2.35; a single number
                                // fails at list[1] and leaves pendingTag unchanged.
                                String[] list = tag
                                        .replace(", ", " ")
                                        .replace(',', '.')
                                        .replace('\u00B0', ' ')
                                        .split(" +");
                                Location location = WeatherFetcher.PLACEHOLDER_LOCATION;
                                location.setLatitude(Double.parseDouble(list[0]));
                                location.setLongitude(Double.parseDouble(list[1]));
                                WeatherFetcher.pendingTag = tag;
                            } catch (Exception e) {
                            }
                    }
                    // finally ask the fetcher for a location
                    boolean refreshLocation = !tag.equals(WeatherFetcher.pendingTag);
                    if (refreshLocation) {
                        // This instance only supplies a location; the fetch itself uses a second
                        // instance below.
                        WeatherFetcher fetcher = new WeatherFetcher(context, intent);
                        Location location = fetcher.getLocation();
                        // A null location leaves pendingTag unset, so the same tag is looked up
                        // again on the next broadcast.
                        if (location != null) {
                            Location target = WeatherFetcher.PLACEHOLDER_LOCATION;
                            target.setLatitude(location.getLatitude());
                            target.setLongitude(location.getLongitude());
                            WeatherFetcher.pendingTag = tag;
                        }
                    }
                }
                // The fetch runs in every case, including an empty tag or an unresolved location.
                WeatherFetcher weatherFetcher = new WeatherFetcher(context, intent);
                weatherFetcher.run();
            }).start();
        }
    }
}
