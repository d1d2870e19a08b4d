/*
 * Turns one JSON text into a WeatherSpec, with the intent's boolean and language extras deciding
 * which optional parts are filled. Forecast entries after the first become daily forecasts. The
 * first entry gives today's range and moon, "fact" the current values, and "info" the timezone.
 * getConditionCode turns condition names into codes, and getSummary turns a code into a phrase for
 * the language or else the feed's own name.
 */
package app.weather;

import android.content.Intent;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brirarix.action.Application;
import org.brirarix.action.R;
import org.brirarix.brirarix.model.WeatherSpec;

/**
 * Reads the Yandex weather service's JSON ("fact", "forecasts" with their day parts, "info") and
 * gives the short condition phrases of strings_weather.xml.
 */
public class YandexWeatherParser {
    /** Condition codes in the order of the phrase arrays. */
    private static final int[] PHRASE_CODES = {211, 501, 601, 611, 741, 781, 800, 801, 802, 804, 905, 906};
    /**
     * Split on spaces into eight points, whose index times 45 gives the bearing: "sw" is index 5,
     * so 225.
     */
    private static final String WIND_DIRECTIONS = "n ne e se s sw w nw";

    public static WeatherSpec parseWeather(String jsonData, Intent intent) {
        try {
            WeatherSpec spec = new WeatherSpec();
            JSONObject root = new JSONObject(jsonData);
            JSONObject fact = root.getJSONObject("fact");
            JSONArray forecasts = root.getJSONArray("forecasts");
            boolean hasMoon = intent.getBooleanExtra("weather_has_moon", false);
            boolean hasPrecipProbability = intent.getBooleanExtra("weather_has_precip_probability", false);
            // Starts at 1 because entry 0 is today, which is read separately below.
            for (int n = 1; n < forecasts.length(); n++) {
                JSONObject forecast = forecasts.getJSONObject(n);
                JSONObject day = forecast.getJSONObject("parts").getJSONObject("day");
                int conditionCode = getConditionCode(day);
                // Temperatures are shifted by 273, so 20 becomes 293. An unrequested moon gives
                // char 0 and an unrequested precipitation probability -1.
                spec.forecasts.add(new WeatherSpec.Forecast(day.getInt("temp_min") + 273, day.getInt("temp_max") + 273, conditionCode, day.getInt("humidity"), hasMoon ? getMoonPhase(forecast) : (char) 0, hasPrecipProbability ? day.optInt("prec_prob") : -1, getSummary(day, conditionCode, intent)));
            }
            spec.timestamp = (int) (System.currentTimeMillis() / 1000);
            JSONObject today = forecasts.getJSONObject(0);
            JSONObject todayDay = today.getJSONObject("parts").getJSONObject("day");
            spec.todayMinTemp = todayDay.getInt("temp_min") + 273;
            spec.todayMaxTemp = todayDay.getInt("temp_max") + 273;
            spec.timezone = root.getJSONObject("info").getJSONObject("tzinfo").getString("name");
            spec.currentTemp = fact.getInt("temp") + 273;
            spec.windSpeed = (float) fact.getDouble("wind_speed");
            // "c" (calm) and unknown directions give 0
            spec.windBearing = Math.max(0, Arrays.asList(WIND_DIRECTIONS.split(" ")).indexOf(fact.optString("wind_dir")) * 45);
            spec.currentHumidity = fact.getInt("humidity");
            spec.pressure = fact.getInt("pressure_mm");
            spec.currentConditionCode = getConditionCode(fact);
            StringBuilder sb = new StringBuilder();
            if (hasMoon) {
                sb.append(getMoonPhase(today)).append(' ');
            }
            if (intent.getBooleanExtra("weather_has_feels_like", false)) {
                sb.append(fact.getInt("feels_like")).append("℃ ");
            }
            // 0 shows nothing, whether the value was not requested or the probability is zero.
            int precipProbability = hasPrecipProbability ? todayDay.optInt("prec_prob") : 0;
            if (precipProbability > 0) {
                sb.append("☔").append(precipProbability).append("% ");
            }
            sb.append(getSummary(fact, spec.currentConditionCode, intent));
            // Example: with feels-like and precipitation on and the moon off, -3 and 40 give "-3℃
            // ☔40% " followed by the summary.
            spec.currentCondition = sb.toString();
            return spec;
        } catch (JSONException e) {
            e.printStackTrace();
            // One missing required key discards the whole spec; values read with optString or
            // optInt fall back to defaults instead.
            return null;
        }
    }

    private static int getConditionCode(JSONObject part) {
        String condition = part.optString("condition");
        // Exact names are checked first, so "wet-snow" is 611 rather than the 601 of the snow test
        // below.
        switch (condition) {
            case "clear":
                return 800;
            case "partly-cloudy":
                return 801;
            case "cloudy":
                return 802;
            case "overcast":
                return 804;
            case "wet-snow":
                return 611;
            case "hail":
                return 906;
            default:
                // The prefix test runs before the snow and rain tests, so "thunderstorm-with-rain"
                // gives 211. Names matching no test give 3200.
                if (condition.startsWith("thunderstorm")) {
                    return 211;
                }
                if (condition.contains("snow")) {
                    return 601;
                }
                return condition.contains("rain") || condition.equals("drizzle") || condition.equals("showers") ? 501 : 3200;
        }
    }

    /** moon_code counts from the full moon (0) through the new moon (8), MOON_PHASES from the new moon. */
    private static char getMoonPhase(JSONObject forecast) throws JSONException {
        // Adding 8 moves moon_code's full-moon start onto the array's new-moon start, and the
        // modulo wraps codes past the end back to the front.
        return WeatherParser.MOON_PHASES[(forecast.getInt("moon_code") + 8) % WeatherParser.MOON_PHASES.length];
    }

    private static String getSummary(JSONObject part, int conditionCode, Intent intent) {
        if (!intent.getBooleanExtra("weather_phrases", true)) {
            return "";
        }
        String phrase = getPhrase(conditionCode, intent);
        // Without a phrase, hyphens become spaces: "partly-cloudy" becomes "partly cloudy".
        return phrase != null ? phrase : part.optString("condition").replace('-', ' ');
    }

    /** The phrase for the intent's language (ru, es or pl), or null. */
    public static String getPhrase(int conditionCode, Intent intent) {
        String language = intent.getStringExtra("weather_language");
        // Any other or missing language gives 0, and so no phrase.
        int phrases = "ru".equals(language) ? R.array.weather_phrases_ru : "es".equals(language) ? R.array.weather_phrases_es : "pl".equals(language) ? R.array.weather_phrases_pl : 0;
        // binarySearch needs PHRASE_CODES in ascending order, as it is, and the found index is the
        // phrase's position in each array: 801 is index 7. A code that is absent, such as 3200,
        // gives a negative index and so null.
        int index = Arrays.binarySearch(PHRASE_CODES, conditionCode);
        return phrases == 0 || index < 0 ? null : Application.instance.getResources().getStringArray(phrases)[index];
    }
}
