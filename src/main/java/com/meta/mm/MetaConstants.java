package com.meta.mm;

import java.util.Collection;
import java.util.Collections;

/**
 * Application wide constants. unsupportedFeatures lists the {@link com.meta.mm.core.FeatureRegistry}
 * ids turned off in this build; it is empty, so every feature is on.
 */
public final class MetaConstants {

    public static final Collection<Integer> unsupportedFeatures = Collections.emptySet();

    private MetaConstants() {
    }
}
