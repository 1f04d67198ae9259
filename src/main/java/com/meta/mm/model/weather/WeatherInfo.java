package com.meta.mm.model.weather;

import android.support.annotation.Nullable;

import java.util.Date;
import java.util.List;

public interface WeatherInfo {

    /**
     * Values accepted by getVisibility; any other value throws when visibility is known.
     */
    interface VisibilityResolution {
        int METER_RESOLUTION = 0;
        int KILOMETER_RESOLUTION = 1;
    }

    /**
     * Values accepted by getWindSpeed; any other value throws when a wind speed is known.
     */
    interface WindSpeedUnits {
        int KILOMETERS_PER_HOUR = 0;
        int METERS_PER_SECOND = 1;
    }

    @Nullable
    String getLocationName();

    @Nullable
    Integer getTemperature();

    /**
     * Not nullable: the implementation stamps the time it built the object.
     */
    Date getUpdatedTimestamp();

    @Nullable
    Integer getConditionCode();

    @Nullable
    String getWeatherExplanation();

    /**
     * Returns the visibility in meters or kilometers, depending on the resolution, or null if the data isn't available.
     */
    @Nullable
    Integer getVisibility(int visibilityResolution);

    /**
     * Returns the humidity or null if the data isn't available.
     */
    @Nullable
    Integer getHumidity();

    /**
     * @param multiplierFactor Multiply the wind speed with this factor.
     *                         Not multiplying the wind speed with any factor is also possible by passing multiplierFactor
     *                         less or equal than 0.
     */
    @Nullable
    Integer getWindSpeed(int windSpeedUnit, double multiplierFactor);

    @Nullable
    Integer getWindDirection();

    @Nullable
    Integer getWindChill();

    @Nullable
    List<WeatherForecastInfo> getForecast();
}
