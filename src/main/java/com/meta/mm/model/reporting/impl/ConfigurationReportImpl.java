/*
 * Configuration report whose entries gather in a HashMap that Jackson writes under the name conf.
 */
package com.meta.mm.model.reporting.impl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meta.mm.model.reporting.ConfigurationReport;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationReportImpl extends AbstractReportImpl implements ConfigurationReport {

    /**
     * Returned directly by getConfigurationMap, so later additions show up in it.
     */
    private Map<String, Object> mConfiguration = new HashMap<>();

    public ConfigurationReportImpl(String client_id, String device_platform) {
        super(client_id, device_platform);
    }

    @Override
    @JsonProperty("conf")
    public Map<String, ?> getConfigurationMap() {
        return mConfiguration;
    }

    @Override
    public void addKeyValueToReport(String key, Object value) {
        // A repeated key replaces its earlier value.
        mConfiguration.put(key, value);
    }
}
