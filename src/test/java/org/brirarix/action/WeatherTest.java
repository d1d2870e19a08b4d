/*
 * Checks how the app answers the companion's GET_WEATHER broadcast: it is expected to send
 * SET_WEATHER carrying a parcelled WeatherSpec, offer an A-GPS file through the cache FileProvider
 * and count the request in COUNTER preferences. The city extra may be a name resolved by the
 * KnownCity geocoder shadow, a coordinate pair, or absent, when a saved or freshly reported
 * location is used. Failures surface as text on MessageBus, and a failed server call is retried
 * once a network callback fires. The last tests cover the main screen's weather buttons and switch
 * and the rules of the two JSON weather parsers.
 */
package org.brirarix.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.widget.CompoundButton;


import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.weather.WeatherParser;
import app.weather.YandexWeatherParser;
import messages.MessageBus;
import org.brirarix.brirarix.model.WeatherSpec;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Installs KnownCity in place of Geocoder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherTest.KnownCity.class)
public class WeatherTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    /** A geocoder that knows Madrid and answers at once. */
    @Implements(Geocoder.class)
    public static class KnownCity {
        /**
         * Written by each lookup so a test can check which thread ran it; being static it keeps
         * the last test's value until the next lookup.
         */
        static Thread lookupThread;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            lookupThread = Thread.currentThread();
            Address madrid = new Address(Locale.ROOT);
            madrid.setLatitude(40.42);
            madrid.setLongitude(-3.7);
            return "Madrid".equals(name) ? List.of(madrid) : List.of();
        }
    }

    @Before
    public void setUp() throws Exception {
        stubs.SocksProxy.start();
        stubs.InfoServer.start();
        // Both permissions are granted before each test, so every test runs with them held.
        shadowOf(app).grantPermissions("org.brirarix.action.permission.WEATHER", "android.permission.ACCESS_COARSE_LOCATION");
        TestSupport.forgetCacheRoots();
    }

    /**
     * Up to 500 rounds of a 20 ms real sleep followed by running whatever is already due on the
     * main looper, about ten seconds; idle() does not move the clock, so delayed tasks need
     * idleFor, as in the network test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Intent request(String city) {
        return new Intent("org.brirarix.action.GET_WEATHER").putExtra("weather_city", city);
    }

    private List<Intent> sent(String action) {
        // Keeps the application's sent broadcasts with this action in send order, so get(0) is the
        // first.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).toList();
    }

    private String message() {
        return MessageBus.liveData.getValue() == null ? null : MessageBus.liveData.getValue().text;
    }

    /** The weather the companion gets, read from the parcelled broadcast as it reads it. */
    private WeatherSpec weatherSent() throws InterruptedException {
        // Writing the intent to a Parcel and reading it back runs WeatherSpec's own Parcelable
        // code, as delivery to another app would; the extras class loader must be set before the
        // typed getParcelableExtra can rebuild the spec.
        waitFor(() -> !sent("org.brirarix.brirarix.SET_WEATHER").isEmpty());
        Parcel parcel = Parcel.obtain();
        sent("org.brirarix.brirarix.SET_WEATHER").get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        received.setExtrasClassLoader(WeatherSpec.class.getClassLoader());
        return received.getParcelableExtra("weather", WeatherSpec.class);
    }

    /** Asks as the companion does; checks the A-GPS file offered and the counter; gives the time zone got. */
    private String getWeather(Intent request) throws Exception {
        // Sent to this app's own package, so it reaches the app's receiver as an explicit
        // broadcast.
        app.sendBroadcast(request.setPackage(app.getPackageName()));
        WeatherSpec spec = weatherSent();
        // Preferences start empty in each Robolectric test, so one answered request moves
        // "donate.weather" from 0 to exactly 1.
        waitFor(() -> app.getSharedPreferences("COUNTER", 0).getInt("donate.weather", 0) == 1);
        // The started activity wraps the share intent, so EXTRA_INTENT is unwrapped first.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://org.brirarix.action.cache_provider/cache/A-GPS.bin", uri.toString());
        byte[] agps = Files.readAllBytes(app.getCacheDir().toPath().resolve("A-GPS.bin"));
        // The offered file is one '*' byte followed by the downloaded agps.bin unchanged, hence
        // the comparison from index 1.
        assertEquals('*', agps[0]);
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/info/agps.bin")), Arrays.copyOfRange(agps, 1, agps.length));
        return spec.timezone;
    }

    @Test
    public void cityKnownToTheGeocoder() throws Exception {
        assertEquals("Europe/Madrid", getWeather(request("Madrid")));
        // the lookup does not hold up the main thread
        assertNotEquals(Looper.getMainLooper().getThread(), KnownCity.lookupThread);
    }

    @Test
    public void coordinates() throws Exception {
        // A "lat°, lon°" string is taken as coordinates; 52.1, 20.9 must land in the Warsaw zone.
        assertEquals("Europe/Warsaw", getWeather(request("52.1\u00B0, 20.9\u00B0")));
    }

    @Test
    public void noCityTakesTheLastSavedLocation() throws Exception {
        Location reykjavik = new Location("passive");
        reykjavik.setLatitude(64.1);
        reykjavik.setLongitude(-21.9);
        // Saved first so the request without a city has a location to fall back on.
        Application.saveLastLocation(reykjavik);
        Application.viewDetached = true; // no screen shown: the saved location is used
        assertEquals("Atlantic/Reykjavik", getWeather(request(null)));
    }

    @Test
    public void noSavedLocationWaitsForTheCurrentOne() throws Exception {
        Application.viewDetached = false; // a screen is shown: the location is asked for
        List<String> shown = new ArrayList<>();
        MessageBus.liveData.observeForever(m -> shown.add(m.text));
        shown.clear(); // the last message of an earlier test
        LocationManager manager = app.getSystemService(LocationManager.class);
        // With the network provider off, the request posts weather_no_location as its only
        // message.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        app.sendBroadcast(request(null).setPackage(app.getPackageName()));
        waitFor(() -> !shown.isEmpty());
        assertEquals(List.of(app.getString(R.string.weather_no_location)), shown);

        shown.clear();
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.sendBroadcast(request(null).setPackage(app.getPackageName()));
        // A second of real time plus idling must pass with no message: with the provider on, the
        // request waits for a fix instead of failing.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), shown);
        Location warsaw = new Location(LocationManager.NETWORK_PROVIDER);
        warsaw.setLatitude(52.2);
        warsaw.setLongitude(21.0);
        // The simulated fix completes the waiting request; weatherSent then waits for its
        // broadcast.
        shadowOf(manager).simulateLocation(warsaw);
        assertEquals("Europe/Warsaw", weatherSent().timezone);
    }

    @Test
    public void unreachableServerWaitsForANetwork() throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Kept so finally can restore it and later tests reach the servers again.
        String proxyPort = System.getProperty("socksProxyPort");
        System.setProperty("socksProxyPort", "1"); // nothing listens there: neither address answers
        try {
            app.sendBroadcast(request("52.2, 21.0").setPackage(app.getPackageName()));
            // While the port is wrong the request ends with weather_server_not_available on
            // MessageBus.
            waitFor(() -> app.getString(R.string.weather_server_not_available).equals(message()));
        } finally {
            System.setProperty("socksProxyPort", proxyPort);
        }
        // Nothing is sent to the companion after the failure.
        assertTrue(sent("org.brirarix.brirarix.SET_WEATHER").isEmpty());
        // Firing the first registered network callback as if a network came up triggers the retry;
        // idleFor lets it run anything it schedules within five seconds of looper time.
        shadowOf(manager).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Europe/Warsaw", weatherSent().timezone);
    }

    @Test
    public void mainScreenButtonsAndSwitch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A nonzero saved hash, so the test can see the A-GPS button reset it to 0.
        app.getSharedPreferences("AGPS", 0).edit().putInt("A-GPS hash", 7).commit();
        activity.findViewById(R.id.activate_weather).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.weather_updating), message());
        activity.findViewById(R.id.activate_weather_agps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.weather_wait), message());
        // lastWeatherRequest holds the time of the last accepted request; a click soon after it
        // only shows weather_wait, and zeroing it lets the next click through.
        activity.lastWeatherRequest = 0;
        activity.findViewById(R.id.activate_weather_agps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.weather_agps_updating), message());
        assertEquals(0, app.getSharedPreferences("AGPS", 0).getInt("A-GPS hash", -1));
        // Only the two accepted clicks broadcast REQUEST_WEATHER; the refused one sends nothing.
        assertEquals(2, sent("org.brirarix.brirarix.REQUEST_WEATHER").size());
        ((CompoundButton) activity.findViewById(R.id.report_weather)).setChecked(false);
        // Unticking the switch turns weather reports off for the whole app.
        assertFalse(Application.isWeatherReportEnabled());
    }

    /**
     * Fields shared by the current block and each daily entry, left open so each use appends its
     * own closing fields; the parsers are expected to accept the single quotes.
     */
    private static final String DAY = "{'summary':'Snow later.','icon':'snow','temperatureMin':-3.6,'temperatureMax':21.5,"
            + "'humidity':0.846,'moonPhase':0.52,'precipProbability':0.29,";
    /**
     * Two daily entries: the first like the current block, the second with the snow icon swapped
     * for precipType rain.
     */
    private static final String ANSWER = "{'timezone':'Europe/Moscow','currently':" + DAY + "'temperature':-0.4,"
            + "'apparentTemperature':-8.2,'windSpeed':4.5,'windBearing':250,'pressure':1012.4},'daily':{'data':[" + DAY
            + "'x':0}," + DAY.replace("'icon':'snow'", "'precipType':'rain'") + "'x':0}]}}";

    private static WeatherSpec parse(String json, String language, boolean options) {
        // One flag sets all three optional parts: moon, feels-like and precipitation chance.
        return WeatherParser.parseWeather(json, new Intent().putExtra("weather_language", language).putExtra("weather_has_moon", options)
                .putExtra("weather_has_feels_like", options).putExtra("weather_has_precip_probability", options));
    }

    @Test
    public void parserRules() throws Exception {
        WeatherSpec spec = parse(ANSWER, "en", true);
        // Celsius to Kelvin rounded to whole degrees; humidity and pressure (hPa to mmHg) rounded
        assertEquals(List.of(273, 269, 295, 85, 759), List.of(spec.currentTemp, spec.todayMinTemp, spec.todayMaxTemp, spec.currentHumidity, spec.pressure));
        // moon phase 0.52 is the full moon; feels-like rounded; precipitation chance; the summary
        assertEquals("○ -8℃ ☔29% Snow later.", spec.currentCondition);
        WeatherSpec.Forecast day = spec.forecasts.get(0);
        // The forecast list starts with the second daily entry, the one with rain and no icon, as
        // its Polish summary below also shows.
        assertEquals(List.of(269, 295, 501, 29), List.of(day.minTemp, day.maxTemp, day.conditionCode, day.precipProbability));
        assertEquals(601, spec.currentConditionCode);
        assertEquals(3200, parse(ANSWER.replace("'snow'", "'meteor'"), "en", false).currentConditionCode);
        assertEquals(800, parse(ANSWER.replace("'snow'", "'clear-night'"), "en", false).currentConditionCode);
        // ru, es and pl take the app's phrase, other languages and unknown codes the answer's summary
        assertEquals("Śnieg", parse(ANSWER, "pl", false).currentCondition);
        assertEquals("Deszcz", parse(ANSWER, "pl", false).forecasts.get(0).summary);
        assertEquals("Snow later.", parse(ANSWER.replace("'snow'", "'meteor'"), "ru", false).currentCondition);
        // With weather_phrases false the condition is empty rather than the summary.
        assertEquals("", WeatherParser.parseWeather(ANSWER, new Intent().putExtra("weather_phrases", false)).currentCondition);
        // An answer without the expected fields gives null instead of a partial spec.
        assertEquals(null, WeatherParser.parseWeather("{}", new Intent()));
        // calm wind comes without a bearing
        assertEquals(0, parse(ANSWER.replace("'windBearing':250,", ""), "en", false).windBearing);
    }

    @Test
    public void yandexAnswer() {
        // Both forecast days reuse part, so they differ only in moon_code.
        String part = "'temp_min':-4,'temp_max':2,'humidity':80,'prec_prob':40,'condition':'light-snow'";
        String json = "{'info':{'url':'https://yandex.ru/pogoda/','tzinfo':{'name':'Europe/Moscow'}},'fact':{'temp':-1,"
                + "'feels_like':-6,'condition':'overcast','wind_speed':3.5,'wind_dir':'sw','pressure_mm':745,'humidity':87},"
                + "'forecasts':[{'moon_code':0,'parts':{'day':{" + part + "}}},{'moon_code':8,'parts':{'day':{" + part + "}}}]}";
        WeatherSpec spec = YandexWeatherParser.parseWeather(json, new Intent().putExtra("weather_language", "es")
                .putExtra("weather_has_moon", true).putExtra("weather_has_feels_like", true));
        // Temperatures are Celsius plus 273 (-1 gives 272, -4 gives 269, 2 gives 275); wind_dir
        // "sw" becomes the compass bearing 225; pressure_mm and humidity pass through unchanged.
        assertEquals(List.of(272, 269, 275, 804, 225, 745, 87), List.of(spec.currentTemp, spec.todayMinTemp, spec.todayMaxTemp, spec.currentConditionCode, spec.windBearing, spec.pressure, spec.currentHumidity));
        // Spanish was asked for, so "overcast" becomes the app's phrase, after the moon symbol and
        // feels_like -6.
        assertEquals("○ -6℃ Cubierto", spec.currentCondition);
        assertEquals("● Nieve", spec.forecasts.get(0).moonPhase + " " + spec.forecasts.get(0).summary);
    }
}
