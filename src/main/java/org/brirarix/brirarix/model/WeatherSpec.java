package org.brirarix.brirarix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Weather sent to the companion in the SET_WEATHER broadcast. Temperatures are in Kelvin.
 */
public class WeatherSpec implements Parcelable {
    public static final Creator<WeatherSpec> CREATOR = new Creator<WeatherSpec>() {
        @Override
        public WeatherSpec createFromParcel(Parcel in) {
            return new WeatherSpec(in);
        }

        @Override
        public WeatherSpec[] newArray(int size) {
            return new WeatherSpec[size];
        }
    };

    /** time in seconds */
    public int timestamp;
    /** time zone */
    public String timezone;
    /** current temperature */
    public int currentTemp;
    /** condition code */
    public int currentConditionCode;
    /** condition text */
    public String currentCondition;
    /** humidity, percent */
    public int currentHumidity;
    /** today's highest temperature */
    public int todayMaxTemp;
    /** today's lowest temperature */
    public int todayMinTemp;
    /** wind speed */
    public float windSpeed;
    /** wind bearing, degrees */
    public int windBearing;
    /** pressure, mm of mercury */
    public int pressure;
    /** the next days */
    public ArrayList<Forecast> forecasts = new ArrayList<>();

    public WeatherSpec() {
    }

    protected WeatherSpec(Parcel in) {
        timestamp = in.readInt();
        timezone = in.readString();
        currentTemp = in.readInt();
        currentConditionCode = in.readInt();
        currentCondition = in.readString();
        currentHumidity = in.readInt();
        todayMaxTemp = in.readInt();
        todayMinTemp = in.readInt();
        windSpeed = in.readFloat();
        windBearing = in.readInt();
        pressure = in.readInt();
        in.readTypedList(forecasts, Forecast.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(timestamp);
        out.writeString(timezone);
        out.writeInt(currentTemp);
        out.writeInt(currentConditionCode);
        out.writeString(currentCondition);
        out.writeInt(currentHumidity);
        out.writeInt(todayMaxTemp);
        out.writeInt(todayMinTemp);
        out.writeFloat(windSpeed);
        out.writeInt(windBearing);
        out.writeInt(pressure);
        out.writeTypedList(forecasts);
    }

    /**
     * One day of the forecast. Temperatures are in Kelvin, a moon phase of 0 and a precipitation
     * probability of -1 mean not given.
     */
    public static class Forecast implements Parcelable {
        public static final Creator<Forecast> CREATOR = new Creator<Forecast>() {
            @Override
            public Forecast createFromParcel(Parcel in) {
                return new Forecast(in.readInt(), in.readInt(), in.readInt(), in.readInt(), (char) in.readInt(), in.readInt(), in.readString());
            }

            @Override
            public Forecast[] newArray(int size) {
                return new Forecast[size];
            }
        };

        public int minTemp;
        public int maxTemp;
        public int conditionCode;
        public int humidity;
        public char moonPhase;
        public int precipProbability;
        public String summary;

        public Forecast(int minTemp, int maxTemp, int conditionCode, int humidity, char moonPhase, int precipProbability, String summary) {
            this.minTemp = minTemp;
            this.maxTemp = maxTemp;
            this.conditionCode = conditionCode;
            this.humidity = humidity;
            this.moonPhase = moonPhase;
            this.precipProbability = precipProbability;
            this.summary = summary;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(minTemp);
            out.writeInt(maxTemp);
            out.writeInt(conditionCode);
            out.writeInt(humidity);
            out.writeInt(moonPhase);
            out.writeInt(precipProbability);
            out.writeString(summary);
        }
    }
}
