package com.meta.mm.sync.model.impl;

import android.content.Context;

import com.meta.mm.sync.model.SyncOperation;
import com.meta.mm.utils.AndroidPersistentHashTable;
import com.meta.mm.utils.PhoneUtils;

/**
 * Abstract synchronization operation with time and power restrictions
 * 
 * @see com.meta.mm.sync.model.SyncOperation
 */
public abstract class AbstractRestrictedSyncOperation implements SyncOperation {

    /**
     * The persistent hash table used to register persistent values
     */
    private AndroidPersistentHashTable mPersistentHashTable;

    /**
     * The property key used to store the last time this operation was executed
     */
    private static final String LAST_TIME_EXECUTED_PROPERTY_KEY = "last_time_executed";

    /**
     * Application context
     */
    private Context mContext;

    /**
     * Creates an instance of {@link AbstractRestrictedSyncOperation}
     * 
     * @param context
     *            the application context
     * @param uniqueSyncOperationIdentifier
     *            the unique synchronization operation identifier
     */
    public AbstractRestrictedSyncOperation(final Context context,
            final String uniqueSyncOperationIdentifier) {

        // The last execution time is kept under a fixed key in the table opened with this
        // identifier. The identifier must stay the same across runs for the timestamp to carry
        // over.
        mPersistentHashTable = new AndroidPersistentHashTable(context, uniqueSyncOperationIdentifier);
        mContext = context;
    }

    /**
     * Method that sets the current time as the time this operation was executed
     */
    private void setCurrentTimeAsLastTimeExecuted() {
        mPersistentHashTable.put(LAST_TIME_EXECUTED_PROPERTY_KEY, System.currentTimeMillis());
    }

    /**
     * The power restriction type
     */
    public interface PowerRestrictionType {
        public static final int BATTERY = 0;
        public static final int POWER = 1;
    }

    /**
     * The battery restriction for this execution
     */
    private Integer mPowerRestriction;

    /**
     * The execution frequency for this operation
     */
    private long mExecutionFrequency;

    /**
     * Method that sets the execution frequency of this operation
     * 
     * @param executionFrequencyInSeconds
     *            the execution frequency for this operation, in seconds
     */
    public void setExecutionFrequency(final long executionFrequencyInSeconds) {
        // Stored in milliseconds to compare with System.currentTimeMillis(); 3600 seconds becomes
        // 3,600,000. Left unset it stays 0, so only the power restriction limits execution.
        mExecutionFrequency = 1000 * executionFrequencyInSeconds;
    }

    /**
     * Sets under which power state will attempt to execute this operation
     * 
     * @param runOnlyUnder
     *            the battery state to run under, either PowerRestrictionType.BATTERY or
     *            PowerRestrictionType.POWER
     */
    public void setPowerRestriction(final int runOnlyUnder) {

        // Only the two PowerRestrictionType values are accepted. Anything else throws and keeps
        // the previous restriction.
        switch (runOnlyUnder) {

        case PowerRestrictionType.BATTERY:
        case PowerRestrictionType.POWER:
            mPowerRestriction = runOnlyUnder;
            break;

        default:
            throw new IllegalArgumentException("Battery restriction type is invalid");
        }
    }

    /**
     * To be implemented by clients, if determined that the execution of this operation is valid, this method will be
     * invoked
     */
    protected abstract void performExecution();

    /**
     * Performs the execution of the operation, and sets the current execution timestamp that is to be used to evaluate
     * the execution frequency timeout
     */
    public final void execute() {
        // The timestamp is written only after performExecution returns. If it throws, no time is
        // recorded and the operation is due again on the next sync.
        this.performExecution();
        setCurrentTimeAsLastTimeExecuted();
    }

    /**
     * Checks if this operation meets the requirements for execution (If it can be executed in the current execution
     * frequency, and if should be executed under current charge conditions)
     * 
     * @return if this operation meets the requirements for execution
     */
    public final boolean needsExecution() {

        // the execution frequency has elapsed since the last run
        boolean frequencyElapsed = System.currentTimeMillis()
                >= mPersistentHashTable.get(LAST_TIME_EXECUTED_PROPERTY_KEY, 0L) + mExecutionFrequency;

        // check power availability
        boolean sufficientPower = true;

        // if there is a power requirement
        if (mPowerRestriction != null) {

            // A null restriction, the default, allows execution in any charging state. BATTERY
            // runs only when not charging, POWER only when charging.
            switch (mPowerRestriction) {

            case PowerRestrictionType.BATTERY:
                sufficientPower = !PhoneUtils.isChargingBattery(mContext);
                break;

            case PowerRestrictionType.POWER:
                sufficientPower = PhoneUtils.isChargingBattery(mContext);
                break;
            }
        }

        // Both conditions must hold. With no stored time the default of 0 makes the frequency
        // check pass, so a new operation runs on its first eligible sync.
        return frequencyElapsed && sufficientPower;
    }
}
