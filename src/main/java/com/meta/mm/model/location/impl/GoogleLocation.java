/*
 * Builds a location from one result object of the JSON, with Jackson calling the constructor with
 * the geometry object and the address component list, each mapped through the nested wrapper
 * classes. Coordinates come from geometry.location, and name, state and country are picked out of
 * the components by their first listed type. The woeid is always null.
 */
package com.meta.mm.model.location.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GoogleLocation extends AbstractLocation {

    public GoogleLocation(
            @JsonProperty("geometry") GeometryWrapper geometry,
            @JsonProperty("address_components") List<AddressComponentsWrapper> addressComponents) {
        mWoeid = null;
        // geometry and its location must both be present; a null at either level throws
        // NullPointerException.
        mCoordinates = geometry.location.coordinates;

        // Each component is classified by its first type only, so types [locality, political] sets
        // the name. Unmatched types are ignored, a later component of the same type overwrites an
        // earlier one, and a field with no matching component stays null.
        for (AddressComponentsWrapper addressComponentsWrapper : addressComponents) {
            switch (addressComponentsWrapper.type) {
                case "locality":
                    mName = addressComponentsWrapper.name;
                    break;
                case "country":
                    mCountry = addressComponentsWrapper.name;
                    break;
                case "administrative_area_level_1":
                    mState = addressComponentsWrapper.name;
                    break;
            }

        }
    }


    /**
     * Every instance reports id CURRENT_LOCATION_ID, so isCurrentLocation() is true, and equals() matches any other
     * location with id CURRENT_LOCATION_ID.
     */
    @Override
    public long getId() {
        return CURRENT_LOCATION_ID;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    static class GeometryWrapper {
        public CoordinatesWrapper location;

        public GeometryWrapper(@JsonProperty("location") CoordinatesWrapper location) {
            this.location = location;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    static class CoordinatesWrapper {
        public LatLng coordinates;

        public CoordinatesWrapper(
                @JsonProperty("lat") double latitude,
                @JsonProperty("lng") double longitude) {
            // The lat and lng doubles are turned into a LatLng at once, so only the combined value
            // is kept.
            coordinates = new LatLng(latitude, longitude);
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    static class AddressComponentsWrapper {
        public String name;
        public String type;

        public AddressComponentsWrapper(
                @JsonProperty("long_name") String name,
                @JsonProperty("types") List<String> types) {
            this.name = name;
            // Keeps only the first entry; an empty types list throws IndexOutOfBoundsException and
            // a null list throws NullPointerException.
            this.type = types.get(0);
        }
    }
}
