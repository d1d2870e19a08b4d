/*
 * Receives the fix that LocationManager.getCurrentLocation delivers on the executor thread, casts
 * the raw object to Location and hands it to WeatherFetcher.updateWeather.
 */
package app.weather;

import android.location.Location;

import java.util.function.Consumer;

public final class LocationConsumer implements Consumer {

    public final WeatherFetcher fetcher;

    public LocationConsumer(WeatherFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        Location location = (Location) obj;
        fetcher.updateWeather(location);
        System.out.println("NEW LOCATION1: " + location);
    }
}
