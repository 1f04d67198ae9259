/*
 * Contract for the client id and device platform shared by the report types.
 */
package com.meta.mm.model.reporting;

public interface AbstractReport {

    String getClient_id();

    String getDevice_platform();
}
