package com.meta.mm.sync.model;

/**
 * Interface of a generic synchronization operation (Internal for synchronization)
 * 
 * @see com.meta.mm.sync.Syncable
 */
public interface SyncOperation {

    /**
     * Method executed by client to see if the operation needs execution
     * 
     * @return if the operation must execute
     */
    public boolean needsExecution();

    /**
     * Method executed by client to perform the operation
     */
    public void execute();
}
