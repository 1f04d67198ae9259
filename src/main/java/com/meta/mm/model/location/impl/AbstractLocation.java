/*
 * Shared base for location models, where subclasses fill the protected fields and supply getId().
 * Identity rests on the id alone, so equals, hashCode, getStringId and isCurrentLocation all
 * follow whatever getId returns.
 */
package com.meta.mm.model.location.impl;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;
import com.meta.mm.model.location.Location;
import com.meta.mm.utils.TextUtils;

public abstract class AbstractLocation implements Location {
    protected String mName;
    protected String mWoeid;
    /**
     * GoogleLocation sets this, while CursorLocation and YahooLocation leave it null.
     */
    protected LatLng mCoordinates;
    protected String mCountry;
    protected String mState;

    /**
     * Fixed at 0 and left out of JSON.
     */
    @JsonIgnore
    public int getPosition() {
        return 0;
    }

    @Override
    @JsonIgnore
    public String getStringId() {
        return String.valueOf(getId());
    }

    @Nullable
    @Override
    public final String getWoeid() {
        return mWoeid;
    }

    @Override
    public final LatLng getCoordinates() {
        return mCoordinates;
    }

    @Override
    public final String getName() {
        return mName;
    }

    @Override
    public final String getState() {
        return mState;
    }

    @Override
    public final String getCountry() {
        return mCountry;
    }

    @Override
    @JsonIgnore
    public boolean isCurrentLocation() {
        return getId() == CURRENT_LOCATION_ID;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    @JsonIgnore
    public final String getFormattedAddress() {
        // Joins the non-empty parts, adding a comma separator before state and before country; for
        // name "Paris", an empty state and country "France" the result is "Paris, France".
        StringBuilder result = new StringBuilder();
        if (!TextUtils.isEmpty(getName())) {
            result.append(getName());
        }

        if (!TextUtils.isEmpty(getState())) {
            result.append(", ");
            result.append(getState());
        }

        if (!TextUtils.isEmpty(getCountry())) {
            result.append(", ");
            result.append(getCountry());
        }

        return result.toString();
    }

    @Override
    public boolean equals(Object anotherLocationObject) {
        boolean isEquals = false;
        if (anotherLocationObject != null && anotherLocationObject instanceof Location) {
            // Any Location with the same id matches, even one of another subclass, so two
            // GoogleLocation instances are always equal.
            isEquals = this == anotherLocationObject || ((Location) anotherLocationObject).getId() == getId();
        }
        return isEquals;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the id the way Long.hashCode does, so equal ids give
        // equal hashes, as equals requires.
        return (int) (getId() ^ (getId() >>> 32));
    }

}
