package com.meta.mm.gcm.command;

import android.content.Context;
import android.os.Bundle;

/**
 * Interface to describe GCM actions. You should implement this interface and
 * set action handler in {@link com.meta.mm.gcm.GcmIntentService#MESSAGE_RECEIVERS} array.
 *
 */
public interface GCMCommand {

    /**
     * extraData is the whole GCM extras bundle, including the "cmd" key.
     */
    void execute(Context context, Bundle extraData);
}
