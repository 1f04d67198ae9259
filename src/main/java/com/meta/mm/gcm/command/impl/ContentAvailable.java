/*
 * Handles the content-available push command. When the shared MetaCloudManager reports it has
 * started, this command asks it to update everything with the UPDATE_ON_SUCCESS flag. Otherwise it
 * only logs the push data.
 */
package com.meta.mm.gcm.command.impl;

import android.content.Context;
import android.os.Bundle;

import com.meta.mm.managers.Manager;
import com.meta.mm.managers.MetaCloudManager;
import com.meta.mm.utils.LogUtils;

import static com.meta.mm.utils.LogUtils.LOGD;

public class ContentAvailable extends AbstractGCMCommand {
    private static final String TAG = LogUtils.makeLogTag(ContentAvailable.class);

    @Override
    public void execute(Context context, Bundle extraData) {
        // A push that arrives before the manager has started triggers no update, and this command
        // does not retry it.
        if (MetaCloudManager.getInstance(context).isStarted()) {
            MetaCloudManager.getInstance(context).updateAll(Manager.UpdateFlag.UPDATE_ON_SUCCESS);
            LOGD(TAG, "Executing command with data " + extraData);
        } else {
            LOGD(TAG, "MetaCloudManger is not started and push notification data is:" + extraData);
        }
    }
}
