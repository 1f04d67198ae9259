/*
 * Adds an application Context and a started flag to AbstractManager, and turns start() and stop()
 * into guarded calls of the subclass hooks onStart() and onStop(). start() runs onStart() only
 * when the manager is supported and not yet started, and stop() runs onStop() only when it is
 * started, so a repeated start or stop just logs a warning.
 */
package com.meta.mm.managers;

import android.content.Context;
import android.content.Entity;

import com.meta.mm.utils.LogUtils;

/**
 * Base class for all #Manager implementation.
 */
public abstract class BaseManager extends AbstractManager {

    private static final String TAG = LogUtils.makeLogTag(BaseManager.class);

    protected Context mContext;

    protected boolean mIsStarted = false;

    /**
     * Constructor
     *
     * @param context Application's context
     */
    protected BaseManager(Context context) {
        this.mContext = context;
        // The owner is the uid of the running process.
        mOwnerUid = android.os.Process.myUid();
        mIsSupported = true;
    }

    /**
     * Constructor
     */
    public BaseManager(Entity entity) {
        super(entity);
        // Replaces the is_supported value read from the Entity, so a manager built this way
        // reports supported unless a subclass overrides isSupported().
        mIsSupported = true;
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }

    @Override
    public void start() {
        if (!isSupported()) {
            LogUtils.LOGW(TAG, "Can't start " + mName + ": not supported");
            return;
        }

        if (mIsStarted) {
            LogUtils.LOGW(TAG, mName + " is already started");
            return;
        }

        LogUtils.LOGI(TAG, "Starting " + mName + "...");
        onStart();

        // Set only after onStart() returns, so if onStart() throws the manager stays not started
        // and start() can be tried again.
        mIsStarted = true;
    }

    @Override
    public void stop() {
        if (!mIsStarted) {
            LogUtils.LOGW(TAG, mName + " is not started");
            return;
        }

        LogUtils.LOGI(TAG, "Stop " + mName);
        onStop();

        // Cleared after onStop() returns; a throwing onStop() leaves the manager marked started.
        mIsStarted = false;
    }

    /**
     * Perform on-start logics
     */
    protected abstract void onStart();

    /**
     * Perform on-stop logics
     */
    protected abstract void onStop();

}
