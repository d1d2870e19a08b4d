/*
 * Turns a JSON forecast with "currently" and "daily.data" sections into a WeatherSpec. Day 0 of
 * daily supplies today's minimum and maximum, and every later day becomes a Forecast. Intent
 * extras decide whether moon phase, precipitation probability, feels-like temperature and phrases
 * are included. Condition codes come from the icon or precipType text, and for some languages
 * summaries are replaced by YandexWeatherParser phrases. Any JSONException makes the result null.
 */
package app.weather;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brirarix.brirarix.model.WeatherSpec;

public class WeatherParser {
    /**
     * Sixteen entries; getMoonPhase scales the moonPhase value onto an index into this array.
     */
    public static final char[] MOON_PHASES = {9679, 9680, 9680, 9680, 9680, 9790, 9790, 9790, 9675, 9789, 9789, 9789, 9681, 9681, 9681, 9681};

    public static WeatherSpec parseWeather(String jsonData, Intent intent) {
        try {
            WeatherSpec spec = new WeatherSpec();
            JSONObject root = new JSONObject(jsonData);
            JSONObject current = root.getJSONObject("currently");
            JSONArray daily = root.getJSONObject("daily").getJSONArray("data");
            boolean hasMoon = intent.getBooleanExtra("weather_has_moon", false);
            boolean hasFeelsLike = intent.getBooleanExtra("weather_has_feels_like", false);
            boolean hasPrecipProbability = intent.getBooleanExtra("weather_has_precip_probability", false);
            for (int i = 1; i < daily.length(); i++) {
                JSONObject day = daily.getJSONObject(i);
                // Temperatures are offset by 273.5 and truncated, so 20.0 gives 293 and -0.4 gives
                // 273.
                int tempMin = (int) (day.getDouble("temperatureMin") + 273.5d);
                int tempMax = (int) (day.getDouble("temperatureMax") + 273.5d);
                // Adding 0.5 before the cast rounds to whole percent, so 0.678 gives 68.
                int humidity = (int) ((day.getDouble("humidity") * 100.0d) + 0.5d);
                int conditionCode = getConditionCode(day);
                // When not requested, the precipitation probability is -1 and the moon symbol is
                // char 0.
                spec.forecasts.add(new WeatherSpec.Forecast(tempMin, tempMax, conditionCode, humidity, hasMoon ? getMoonPhase(day) : (char) 0, hasPrecipProbability ? (int) ((day.getDouble("precipProbability") * 100.0d) + 0.5d) : -1, getSummary(day, conditionCode, intent)));
            }
            spec.timestamp = (int) (System.currentTimeMillis() / 1000);
            // A daily array with no element 0 throws JSONException here, so the whole parse
            // returns null even though forecasts were already built.
            JSONObject today = daily.getJSONObject(0);
            spec.todayMinTemp = (int) (today.getDouble("temperatureMin") + 273.5d);
            spec.todayMaxTemp = (int) (today.getDouble("temperatureMax") + 273.5d);
            spec.timezone = root.getString("timezone");
            spec.currentTemp = (int) (current.getDouble("temperature") + 273.5d);
            spec.windSpeed = (float) current.getDouble("windSpeed");
            // optInt gives 0 when windBearing is missing, while the other fields throw and end the
            // parse.
            spec.windBearing = current.optInt("windBearing");
            spec.currentHumidity = (int) ((current.getDouble("humidity") * 100.0d) + 0.5d);
            // Pressure is divided by 1.333223684 and rounded, so 1013 gives 760.
            spec.pressure = (int) ((current.getDouble("pressure") / 1.333223684d) + 0.5d);
            spec.currentConditionCode = getConditionCode(current);
            StringBuilder sb = new StringBuilder();
            if (hasMoon) {
                sb.append(getMoonPhase(today));
                sb.append(' ');
            }
            if (hasFeelsLike) {
                sb.append(Math.round(current.getDouble("apparentTemperature")));
                sb.append("℃ ");
            }
            // A zero probability adds nothing to the text, so "☔0%" never appears.
            int precipProbability = hasPrecipProbability ? (int) ((current.getDouble("precipProbability") * 100.0d) + 0.5d) : 0;
            if (precipProbability > 0) {
                sb.append("☔");
                sb.append(precipProbability);
                sb.append("% ");
            }
            sb.append(getSummary(current, spec.currentConditionCode, intent));
            spec.currentCondition = sb.toString();
            return spec;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses icon when present, otherwise precipType; a missing or unmatched value gives 3200. Day
     * and night variants of clear and partly cloudy map to the same codes.
     */
    public static int getConditionCode(JSONObject object) throws JSONException {
        String icon;
        if (object.has("icon")) {
            icon = object.getString("icon");
        } else {
            icon = object.has("precipType") ? object.getString("precipType") : null;
        }
        if (icon != null) {
            switch (icon) {
                case "partly-cloudy-night":
                case "partly-cloudy-day":
                    return 801;
                case "thunderstorm":
                    return 211;
                case "cloudy":
                    return 802;
                case "clear-day":
                    return 800;
                case "tornado":
                    return 781;
                case "fog":
                    return 741;
                case "hail":
                    return 906;
                case "rain":
                    return 501;
                case "snow":
                    return 601;
                case "wind":
                    return 905;
                case "sleet":
                    return 611;
                case "overcast":
                    return 804;
                case "clear-night":
                    return 800;
                default:
                    return 3200;
            }
        }
        return 3200;
    }

    public static String getSummary(JSONObject object, int conditionCode, Intent intent) throws JSONException {
        // With weather_phrases false the summary is empty; the extra defaults to true.
        if (!intent.getBooleanExtra("weather_phrases", true)) {
            return "";
        }
        String language = intent.getStringExtra("weather_language");
        // For ru, es and pl, a phrase from YandexWeatherParser replaces the server's summary
        // unless it is null or empty.
        String phrase = ("ru".equals(language) || "es".equals(language) || "pl".equals(language)) ? YandexWeatherParser.getPhrase(conditionCode, intent) : null;
        return (phrase == null || phrase.isEmpty()) ? object.getString("summary") : phrase;
    }

    public static char getMoonPhase(JSONObject object) throws JSONException {
        // moonPhase is multiplied by 16 and truncated, so 0.5 gives index 8, and the modulo maps
        // 1.0 back to index 0.
        return MOON_PHASES[((int) (object.getDouble("moonPhase") * MOON_PHASES.length)) % MOON_PHASES.length];
    }
}
