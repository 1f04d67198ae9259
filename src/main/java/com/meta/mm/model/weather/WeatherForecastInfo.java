/*
 * Read-only view of one forecast entry: code, temperature range, text.
 */
package com.meta.mm.model.weather;

public interface WeatherForecastInfo {

    Integer getCode();

    Integer getMaximumTemperature();

    Integer getMinimumTemperature();

    String getForecastExplanation();
}
