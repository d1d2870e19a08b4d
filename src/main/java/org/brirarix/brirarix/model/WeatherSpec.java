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
    public int b;
    /** time zone */
    public String c;
    /** current temperature */
    public int d;
    /** condition code */
    public int e;
    /** condition text */
    public String f;
    /** humidity, percent */
    public int g;
    /** today's highest temperature */
    public int h;
    /** today's lowest temperature */
    public int i;
    /** wind speed */
    public float j;
    /** wind bearing, degrees */
    public int k;
    /** pressure, mm of mercury */
    public int l;
    /** the next days */
    public ArrayList<Forecast> m = new ArrayList<>();

    public WeatherSpec() {
    }

    protected WeatherSpec(Parcel in) {
        b = in.readInt();
        c = in.readString();
        d = in.readInt();
        e = in.readInt();
        f = in.readString();
        g = in.readInt();
        h = in.readInt();
        i = in.readInt();
        j = in.readFloat();
        k = in.readInt();
        l = in.readInt();
        in.readTypedList(m, Forecast.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(b);
        out.writeString(c);
        out.writeInt(d);
        out.writeInt(e);
        out.writeString(f);
        out.writeInt(g);
        out.writeInt(h);
        out.writeInt(i);
        out.writeFloat(j);
        out.writeInt(k);
        out.writeInt(l);
        out.writeTypedList(m);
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
