/*
 * Immutable holder for one forecast entry. Each value is set once in the constructor and returned
 * unchanged by its getter.
 */
package com.meta.mm.model.weather.impl;

import com.meta.mm.model.weather.WeatherForecastInfo;

public class WeatherForecastInfoImpl implements WeatherForecastInfo {

    private final Integer mCode;
    private final Integer mMaxTemperature;
    private final Integer mMinTemperature;
    private final String mForecastExplanation;

    /**
     * Any argument may be null. WeatherInfoCollectionImpl passes null for a number when its source
     * text is not numeric, so callers must check a getter's result before unboxing it.
     */
    public WeatherForecastInfoImpl(Integer code,
                                   Integer maxTemperature,
                                   Integer minTemperature,
                                   String forecastExplanation) {
        mCode = code;
        mMaxTemperature = maxTemperature;
        mMinTemperature = minTemperature;
        mForecastExplanation = forecastExplanation;
    }

    @Override
    public Integer getCode() {
        return mCode;
    }

    @Override
    public Integer getMaximumTemperature() {
        return mMaxTemperature;
    }

    @Override
    public Integer getMinimumTemperature() {
        return mMinTemperature;
    }

    @Override
    public String getForecastExplanation() {
        return mForecastExplanation;
    }
}
