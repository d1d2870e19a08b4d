/*
 * Finds the device location, sends it with request options from the intent to a weather server
 * over a raw socket, parses the reply and broadcasts the result. run gets a location from
 * getLocation, which either answers right away from a known fix or starts a request whose callback
 * calls updateWeather itself; the requested flag keeps run from calling it a second time.
 * updateWeather throttles sends, tries a primary and then a fallback host, and records the send
 * time on success. fetchWeather builds the binary request, splits the reply into weather text and
 * an optional A-GPS payload, and sets agpsUri, which updateWeather then offers through a SEND
 * chooser.
 */
package app.weather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.brirarix.action.Application;
import org.brirarix.action.R;
import org.brirarix.brirarix.model.WeatherSpec;

public class WeatherFetcher implements Runnable {

    @SuppressLint({"InlinedApi"})
    public static final String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Used by run in place of a real fix whenever pendingTag is set.
     */
    public static final Location PLACEHOLDER_LOCATION = new Location("");
    /**
     * getLocation tries these in array order and keeps the first non-null last known location.
     */
    public static final String[] PROVIDERS = {"passive", "network", "gps"};
    public static String pendingTag;
    public final Context context;
    /**
     * Set by fetchWeather when an A-GPS payload was saved; it is not cleared afterwards, so later
     * sends offer it again.
     */
    public Uri agpsUri;
    public final Intent intent;
    /** Set when getLocation asked for a fix that arrives later through updateWeather. */
    public boolean requested;

    /**
     * Returns a location, or null when none is known, permission is missing, or a fresh fix was
     * requested and will reach updateWeather through a callback. With viewDetached set, only the
     * fix cached in global prefs is used and LocationManager is not touched.
     */
    @SuppressLint({"MissingPermission"})
    public final Location getLocation() {
        Location location = null;
        if (Application.viewDetached) {
            SharedPreferences prefs = Application.getGlobalPrefs(Application.instance);
            long lastTime = prefs.getLong("LOCATION_LAST_TIME", 0L);
            // A stored time of 0, the default, means no fix was ever saved, so null is returned;
            // coordinates come back from float prefs with reduced precision.
            if (lastTime > 0) {
                location = new Location("passive");
                location.setTime(lastTime);
                location.setLatitude(prefs.getFloat("LOCATION_LAST_LATITUDE", 0.0f));
                location.setLongitude(prefs.getFloat("LOCATION_LAST_LONGITUDE", 0.0f));
            }
            System.out.println("Get last location " + location);
            return location;
        }
        LocationManager locationManager = (LocationManager) this.context.getSystemService("location");
        System.out.println("Weather.getLocation(), locationManager " + locationManager);
        if (locationManager != null) {
            if (Application.hasPermissions(this.context, LOCATION_PERMISSIONS)) {
                System.out.println("Weather.getLocation()");
                for (String provider : PROVIDERS) {
                    try {
                        System.out.println("Weather.getLocation(), provider " + provider);
                        // Exceptions from an unusable or unknown provider are swallowed so the
                        // next provider is still tried.
                        location = locationManager.getLastKnownLocation(provider);
                        if (location != null) {
                            break;
                        }
                    } catch (Exception ignored) {
                        // provider not usable, try the next one
                    }
                }
                // A fresh fix is requested only when no last known fix exists and the network
                // provider is on; otherwise the last known value, possibly null, is returned.
                if (location == null && locationManager.isProviderEnabled("network")) {
                    requested = false;
                    // getCurrentLocation exists from API level R; its result goes to
                    // LocationConsumer on Application.executor, so this method returns null at
                    // once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            System.out.println("getCurrentLocation...");
                            locationManager.getCurrentLocation("network", null, Application.executor, new LocationConsumer(this));
                            requested = true;
                        } catch (NoSuchMethodError ignored) {
                            // fall back to a single update request below
                        }
                    }
                    // This path runs only on a thread without a Looper: it creates one, and
                    // Looper.loop blocks here until onLocationChanged quits it, so updateWeather
                    // has already run when getLocation returns. On a thread that already has a
                    // Looper nothing is requested and null is returned.
                    if (!requested && Looper.myLooper() == null) {
                        System.out.println("requestSingleUpdate...");
                        requested = true;
                        Looper.prepare();
                        locationManager.requestSingleUpdate("network", new LocationListener() {
                            @Override // android.location.LocationListener
                            public void onProviderDisabled(String provider) {
                            }

                            @Override // android.location.LocationListener
                            public void onProviderEnabled(String provider) {
                            }

                            @Override // android.location.LocationListener
                            public void onStatusChanged(String provider, int status, Bundle extras) {
                            }

                            @Override // android.location.LocationListener
                            public void onLocationChanged(Location newLocation) {
                                WeatherFetcher.this.updateWeather(newLocation);
                                System.out.println("NEW LOCATION2: " + newLocation);
                                // Quitting ends the Looper.loop call below and lets getLocation
                                // return.
                                Looper.myLooper().quit();
                            }
                        }, Looper.myLooper());
                        Looper.loop();
                    }
                } else if (location != null && Application.isWeatherReportEnabled()) {
                    Application.showMessageResource(R.string.location_got);
                }
                return location;
            }
            // Permission is requested and null returned, so run passes null to updateWeather,
            // which reports a missing location when an intent is set.
            Application.requestPermissions(LOCATION_PERMISSIONS);
        }
        return location;
    }

    /**
     * Synchronized, so calls from run's thread, from the executor through LocationConsumer and
     * from the Looper callback run one at a time over the shared prefs and agpsUri. The location
     * is saved first; with a null intent nothing else happens.
     */
    public final synchronized void updateWeather(Location location) {
        Application.saveLastLocation(location);
        if (intent != null) {
            if (location == null) {
                Application.showMessageResource(R.string.weather_no_location);
            } else {
                // A send within 10 s of the last successful one is skipped: last send at 100000 ms
                // and now 108000 ms gives 8000, not above 10000. WEATHER_SEND_TIME is written only
                // after a parsed result, so failed attempts never delay the next one.
                if (System.currentTimeMillis() - Application.getGlobalPrefs(Application.instance).getLong("WEATHER_SEND_TIME", 0L) > 10000) {
                    String weatherData = null;
                    boolean received = false;
                    // The manual close keeps the first error and attaches a close failure as
                    // suppressed. received turns true only after close succeeds, so a failed close
                    // also sends the request to the fallback host, whose reply replaces
                    // weatherData.
                    try {
                        Socket socket = new Socket("weather-server.example", 3234);
                        try {
                            weatherData = fetchWeather(socket, location);
                        } catch (Throwable error) {
                            try {
                                socket.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                            throw error;
                        }
                        socket.close();
                        received = true;
                    } catch (IOException ignored) {
                        // primary server failed, the fallback server is tried next
                    }
                    if (!received) {
                        try (Socket fallbackSocket = new Socket("203.0.113.10", 3234)) {
                            weatherData = fetchWeather(fallbackSocket, location);
                        } catch (IOException e) {
                            // After the fallback fails too, a WeatherRetryCallback is registered
                            // to act once the network is available again.
                            Application.registerNetworkAvailable(this.context, new WeatherRetryCallback(this, 0));
                            String message = e.getMessage();
                            // Unreachable-network errors and errors without a message stay silent;
                            // other failures show a message only when weather reports are enabled.
                            if (message != null && !message.contains("Network is unreachable") && !message.contains("ENETUNREACH") && Application.isWeatherReportEnabled()) {
                                Application.showMessageResource(R.string.weather_server_not_available);
                            }
                        }
                    }
                    // A null or empty reply ends here with no broadcast and no send time recorded.
                    if (weatherData != null && !weatherData.isEmpty()) {
                        // The parser is chosen by content: a reply containing "yandex." goes to
                        // YandexWeatherParser, any other to WeatherParser; a null result, such as
                        // from bad JSON in WeatherParser, sends nothing.
                        WeatherSpec spec = weatherData.contains("yandex.") ? YandexWeatherParser.parseWeather(weatherData, this.intent) : WeatherParser.parseWeather(weatherData, this.intent);
                        if (spec != null) {
                            Intent weatherIntent = new Intent("org.brirarix.brirarix.SET_WEATHER");
                            weatherIntent.setPackage("org.brirarix.brirarix");
                            weatherIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            weatherIntent.putExtra("weather", spec);
                            // Only receivers holding the named permission get this broadcast.
                            this.context.sendBroadcast(weatherIntent, "org.brirarix.action.permission.WEATHER");
                            if (this.agpsUri != null) {
                                // The SEND intent carries agpsUri as a stream with IMMEDIATELY
                                // set; FLAG_ACTIVITY_NEW_TASK lets startActivity work from a
                                // Context that is not an Activity.
                                this.context.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setPackage("org.brirarix.brirarix").putExtra("android.intent.extra.STREAM", this.agpsUri).setType("*/*.bin").putExtra("IMMEDIATELY", true), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                            long currentTimeMillis = System.currentTimeMillis();
                            SharedPreferences globalPrefs = Application.getGlobalPrefs(Application.instance);
                            globalPrefs.edit().putLong("WEATHER_SEND_TIME", currentTimeMillis).apply();
                            // Counts successful sends in the COUNTER prefs under donate.weather.
                            SharedPreferences sharedPreferences = this.context.getSharedPreferences("COUNTER", 0);
                            int count = sharedPreferences.getInt("donate.weather", 0) + 1;
                            sharedPreferences.edit().putInt("donate.weather", count).apply();
                        }
                    }
                }
            }
        }
    }

    public WeatherFetcher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Request layout: UID bytes, latitude and longitude as 8-byte big-endian doubles (ByteBuffer's
     * default order), language bytes, the city if given, then, when update_agps is set or no
     * payload hash is stored yet, a zero byte and the 4-byte stored hash. Everything must fit in
     * 256 bytes or put throws BufferOverflowException.
     */
    public final String fetchWeather(Socket socket, Location location) throws IOException {
        String city = this.intent.getStringExtra("weather_city");
        String language = this.intent.getStringExtra("weather_language");
        String uid = this.intent.getStringExtra("UID");
        boolean serverLanguage = this.intent.getBooleanExtra("weather_server", false);
        boolean updateAgps = this.intent.getBooleanExtra("update_agps", false);
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("AGPS", Context.MODE_PRIVATE);
        int agpsHash = sharedPreferences.getInt("A-GPS hash", 0);
        if (language == null) {
            language = "en";
        }
        // A null language becomes "en" first; with weather_server set it is sent upper-cased, so
        // "en" goes out as "EN".
        String requestLanguage = serverLanguage ? language.toUpperCase() : language;
        if (uid == null) {
            // Without a UID, a fixed run of spaces is sent in its place.
            uid = "                                ";
        }
        ByteBuffer request = ByteBuffer.allocate(256);
        request.put(uid.getBytes()).putDouble(location.getLatitude()).putDouble(location.getLongitude()).put(requestLanguage.getBytes());
        if (city != null) {
            request.put(city.getBytes());
        }
        if (updateAgps || agpsHash == 0) {
            request.put((byte) 0);
            request.putInt(agpsHash);
        }
        // Only the filled part, position() bytes, is written, not the whole 256-byte array.
        socket.getOutputStream().write(request.array(), 0, request.position());
        InputStream inputStream = socket.getInputStream();
        byte[] chunk = new byte[4096];
        byte[] response;
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384)) {
            // Reads until the server closes the stream and read returns -1; the whole reply is
            // held in memory.
            while (true) {
                int read = inputStream.read(chunk);
                if (read < 0) {
                    break;
                } else if (read > 0) {
                    byteArrayOutputStream.write(chunk, 0, read);
                }
            }
            response = byteArrayOutputStream.toByteArray();
        }
        System.out.println("Received Weather, length " + response.length);
        int length = response.length;
        // A zero byte followed by '*' separates the weather text from the A-GPS payload
        for (int i = 0; i < response.length - 1; i++) {
            if (response[i] == 0 && response[i + 1] == 42) {
                // The payload starts at the '*' itself and runs to the end, and only the first
                // separator counts: bytes a b c 0 * X Y give the text "abc" and the 3-byte payload
                // "*XY". Its hash is stored and sent with later requests.
                byte[] agpsData = Arrays.copyOfRange(response, i + 1, response.length);
                File file = new File(this.context.getCacheDir(), "A-GPS.bin");
                file.delete();
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(agpsData);
                    sharedPreferences.edit().putInt("A-GPS hash", Arrays.hashCode(agpsData)).apply();
                } catch (IOException e) {
                    e.printStackTrace();
                    // When writing fails the file is not shared, and agpsUri keeps whatever it
                    // held before.
                    file = null;
                }
                if (file != null) {
                    this.agpsUri = FileProvider.getUriForFile(this.context, "org.brirarix.action.cache_provider", file);
                }
                // The text ends just before the zero byte; with no separator the whole reply is
                // text.
                length = i;
                break;
            }
        }
        return new String(response, 0, length);
    }

    @Override // java.lang.Runnable
    public void run() {
        Location location;
        // With pendingTag set, the placeholder location is used and no lookup happens.
        if (pendingTag != null) {
            location = PLACEHOLDER_LOCATION;
        } else {
            location = getLocation();
        }
        // Skipped when getLocation started a request whose callback calls updateWeather itself.
        if (!requested) updateWeather(location);
    }
}
