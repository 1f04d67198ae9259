package com.meta.mm.constants;

/**
 * Marks the classes that build MetaCloud request parameters.
 */
public interface MetaCloudParameterConstants {
}
