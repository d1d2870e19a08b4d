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
        WeatherFetcher weatherFetcher = this.fetcher;
        Location location = (Location) obj;
        weatherFetcher.updateWeather(location);
        System.out.println("NEW LOCATION1: " + location);
    }
}
