/*
 * Pairs a woeid string with a location name to show for it.
 */
package com.meta.mm.model.weather;

public interface WoeidInfo {

    String getWoeid();

    String getLocationName();
}
