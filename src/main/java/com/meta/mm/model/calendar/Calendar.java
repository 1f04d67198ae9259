/*
 * Describes a calendar with a name, an id and an enabled flag that can be switched.
 */
package com.meta.mm.model.calendar;

public interface Calendar {

    public String getName();

    public String getId();

    public boolean isEnabled();
    
    public void setStatus(boolean enabled);

}
