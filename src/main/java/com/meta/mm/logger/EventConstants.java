/*
 * Holds the event type names and parameter keys for internet-availability and locale events.
 */
package com.meta.mm.logger;

/**
 * Holder for Event Logging Constants
 */
public interface EventConstants {
    String INTERNET_EVENT_TYPE_NAME = "Internet";
    String INTERNET_EVENT_AVAILABLE_PARAMETER_NAME = "Available";
    String LOCALE_EVENT_TYPE_NAME = "Locale";
    String LOCALE_EVENT_CODE_PARAMETER_NAME = "Code";
}
