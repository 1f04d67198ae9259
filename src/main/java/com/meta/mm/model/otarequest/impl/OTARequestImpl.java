/*
 * Holds the request parameters as a string-to-string map and returns the same map object passed to
 * the constructor, not a copy.
 */
package com.meta.mm.model.otarequest.impl;

import com.meta.mm.model.otarequest.OTARequest;

import java.util.Map;

public class OTARequestImpl implements OTARequest {

    private Map<String, String> mOTARequestParams;

    public OTARequestImpl(Map<String, String> OTAParamsRequest) {
        this.mOTARequestParams = OTAParamsRequest;
    }

    @Override
    public Map<String, String> getParams() {
        return mOTARequestParams;
    }
}
