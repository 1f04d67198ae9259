/*
 * Report holding a configuration map that grows by one key-value pair per call.
 */
package com.meta.mm.model.reporting;

import java.util.Map;

public interface ConfigurationReport extends AbstractReport {

    Map<String, ?> getConfigurationMap();

    void addKeyValueToReport(String key, Object value);

}
