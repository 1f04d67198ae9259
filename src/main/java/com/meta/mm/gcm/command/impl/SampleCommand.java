package com.meta.mm.gcm.command.impl;

import android.content.Context;
import android.os.Bundle;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.makeLogTag;

/**
 * Class with implementation of single GCM action (ex. data cleaning).
 * You may implement your own and register it in
 * {@link com.meta.mm.gcm.GcmIntentService#MESSAGE_RECEIVERS} list.
 *
 */
public class SampleCommand extends AbstractGCMCommand {

    private static final String TAG = makeLogTag(SampleCommand.class);

    /**
     * Only logs the bundle. It is not registered in MESSAGE_RECEIVERS, so no "cmd" value reaches
     * it.
     */
    @Override
    public void execute(Context context, Bundle extraData) {
        LOGD(TAG, "Executing command with data " + extraData);
    }
}
