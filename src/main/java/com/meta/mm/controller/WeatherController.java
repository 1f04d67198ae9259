/*
 * Location search delivers a SearchableCollection through OnSearchLoadedCallback. Saved locations
 * support single add and delete, a maximum count, and direct or Loader reads.
 */
package com.meta.mm.controller;

import android.content.Loader;

import com.meta.mm.model.location.Location;
import com.meta.mm.model.search.SearchableCollection;

import java.util.List;

/**
 * Search and saved list of the weather locations; the first saved row is the current location.
 */
public interface WeatherController extends BaseController {

    void loadLocationsForWeather(String queryString, OnSearchLoadedCallback<SearchableCollection> callback);

    void addNewWeatherLocation(Location locationToAdd);

    void deleteWeatherLocation(Location locationToDelete);

    int getMaxAmountOfSupportedWeatherLocations();

    /**
     * Takes the selected location separately from the new list. The currently selected location
     * has its own single-Location Loader.
     */
    void overrideWeatherLocations(Location selectedLocation, List<Location> newLocationList);

    Loader<SearchableCollection> getSavedWeatherLocationsLoader();

    Loader<Location> getCurrentlySelectedLocationLoader();

    List<Location> getSavedWeatherLocations();

    Location getDefaultWeatherLocation();
}
