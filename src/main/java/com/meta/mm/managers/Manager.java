package com.meta.mm.managers;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Common interface for all the supported managers to implement in order to
 * provide unified APIs for the entire project to use.
 *
 */
public interface Manager {
    public String getDatasourceName();

    public Long getId();

    public String getName();

    public String getDescription();

    public Long defaultUpdateInterval();

    public Serializable defaultSettings();

    public boolean isSupported();

    public boolean isStarted();

    public void start();

    public void stop();

    public void updateAll(UpdateFlag flag);

    public void update(Object item, UpdateFlag flag);

    public void setOnDataAvailableForMetaServiceCallBack(OnDataAvailableForMetaServiceListener listener);

    public Integer getOwnerUid();

    // Should the manager be updated to latest data or not
    public enum UpdateFlag {
        ALWAYS_UPDATE, // Always update to latest data
        UPDATE_ON_SUCCESS, // Update to latest data if you can get it
        UPDATE_NEVER // Update never
    }

    /**
     * LocationManager passes a map holding the data type, characteristic UUID, payload map and
     * update flag.
     */
    public interface OnDataAvailableForMetaServiceListener {
        public void sendDataToMetaService(HashMap<String, ?> data);
    }

}
