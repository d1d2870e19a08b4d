/*
 * Retries after connectivity returns: onNetworkAvailable schedules a fresh callback five seconds
 * later, and that callback's accept runs an ImageDownloader built from the same fetcher through
 * Application.executeCallable.
 */
package app.weather;

import java.util.Objects;

import org.brirarix.action.Application;

import app.action.ui.NetworkCallbackListener;

import app.firmware.ImageDownloader;

public final class WeatherRetryCallback implements NetworkCallbackListener, Application.Callback {

    public final WeatherFetcher fetcher;

    /**
     * The int argument is not stored, so both instances behave the same.
     */
    public WeatherRetryCallback(WeatherFetcher fetcher, int i) {
        this.fetcher = fetcher;
    }

    @Override // app.action.ui.NetworkCallbackListener
    public final void onNetworkAvailable() {
        Objects.requireNonNull(fetcher);
        Application.postDelayedCallback(new WeatherRetryCallback(fetcher, 1), null, 5000L);
    }

    @Override // org.brirarix.action.Application.Callback
    public final void accept(Object obj) {
        Objects.requireNonNull(fetcher);
        Application.executeCallable(new ImageDownloader(fetcher), null);
    }
}
