/*
 * Immutable snapshot of one weather reading with an optional forecast list. Values are fixed at
 * construction, and any of them may be null. Visibility and wind speed are kept as doubles and
 * turned into whole numbers, in the unit the caller asks for, only when they are read.
 */
package com.meta.mm.model.weather.impl;

import android.support.annotation.Nullable;

import com.meta.mm.model.weather.WeatherForecastInfo;
import com.meta.mm.model.weather.WeatherInfo;

import java.util.Date;
import java.util.List;

public class WeatherInfoImpl implements WeatherInfo {

    private final String mLocationName;
    private final Integer mTemperature;
    private final Integer mConditionCode;
    private final Double mVisibility;
    private final Integer mHumidity;
    private final Double mWindSpeed;
    private final String mWeatherExplanation;
    private final Integer mWindDirection;
    private final Integer mWindChill;
    private final List<WeatherForecastInfo> mForecast;
    /**
     * Set from the system clock in the constructor, so getUpdatedTimestamp reports when this
     * object was built, not a time carried by the source data.
     */
    private final Date mCreationDate;

    public WeatherInfoImpl(String locationName,
                           Integer temperature,
                           Integer conditionCode,
                           Double visibility,
                           Integer humidity,
                           Double windSpeed,
                           String weatherExplanation,
                           Integer windDirection,
                           Integer windChill,
                           List<WeatherForecastInfo> forecast) {
        mLocationName = locationName;
        mTemperature = temperature;
        mConditionCode = conditionCode;
        mVisibility = visibility;
        mHumidity = humidity;
        mWindSpeed = windSpeed;
        mWeatherExplanation = weatherExplanation;
        mWindDirection = windDirection;
        mWindChill = windChill;
        mForecast = forecast;

        mCreationDate = new Date(System.currentTimeMillis());
    }

    @Override
    @Nullable
    public String getLocationName() {
        return mLocationName;
    }

    @Override
    @Nullable
    public Integer getTemperature() {
        return mTemperature;
    }

    @Override
    public Date getUpdatedTimestamp() {
        return mCreationDate;
    }

    @Override
    @Nullable
    public Integer getConditionCode() { return mConditionCode; }

    @Override
    @Nullable
    public String getWeatherExplanation() {
        return mWeatherExplanation;
    }

    @Override
    @Nullable
    public Integer getVisibility(int visibilityResolution) {
        if (mVisibility != null) {
            switch (visibilityResolution) {
                case VisibilityResolution.METER_RESOLUTION:
                    return (int) Math.round(mVisibility * 1000);
                case VisibilityResolution.KILOMETER_RESOLUTION:
                    return (int) Math.round(mVisibility);
                default:
                    throw new IllegalArgumentException("Visibility resolution not found");
            }
        }
        return null;
    }

    @Override
    @Nullable
    public Integer getHumidity() {
        return mHumidity;
    }

    @Override
    @Nullable
    public Integer getWindSpeed(int windSpeedUnit, double multiplierFactor) {
        // A zero or negative factor means no scaling, so 0 and -2 both act as 1.
        if (multiplierFactor <= 0) {
            multiplierFactor = 1;
        }

        if (mWindSpeed != null) {
            // The stored speed is taken as km/h. With speed 18 and factor 1, km/h gives 18 and m/s
            // gives 18*1000/3600 = 5. With speed 10, m/s gives 10000/3600 = 2, because rounding
            // happens before the conversion and integer division drops the fraction. An unknown
            // unit throws only when a speed is stored.
            switch (windSpeedUnit) {
                case WindSpeedUnits.KILOMETERS_PER_HOUR:
                    return (int) Math.round(mWindSpeed * multiplierFactor);
                case WindSpeedUnits.METERS_PER_SECOND:
                    return ((int) Math.round(mWindSpeed * multiplierFactor) * 1000) / 3600;
                default:
                    throw new IllegalArgumentException("Visibility resolution not found");
            }
        }
        return null;
    }

    @Override
    @Nullable
    public Integer getWindDirection() { return mWindDirection; }

    @Override
    @Nullable
    public Integer getWindChill() { return mWindChill; }

    @Override
    @Nullable
    public List<WeatherForecastInfo> getForecast() {
        return mForecast;
    }
}
