/*
 * Contract for an over-the-air update request, exposed as a parameter map.
 */
package com.meta.mm.model.otarequest;

import java.util.Map;

public interface OTARequest {
    Map<String, ?> getParams();
}
