package com.meta.mm.report;

import android.util.Pair;

import java.util.List;

/**
 * Interface used for objects that can report
 * 
 * @see com.meta.mm.report.ReportableRegistry
 */
public interface Reportable {

    /**
     * Method to get the list of key-value objects that need to be reported
     * 
     * @return the list of key-value objects to report
     */
    public List<Pair<String, ?>> getKeyValueForReporting();
}
