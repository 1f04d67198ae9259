/*
 * Gives access to a list of weather readings from one source.
 */
package com.meta.mm.model.weather;

import java.util.List;

public interface WeatherInfoCollection {

    List<? extends WeatherInfo> getWeatherInfoDataCollection();
}
