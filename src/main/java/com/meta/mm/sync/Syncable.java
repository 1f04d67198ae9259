package com.meta.mm.sync;

import com.meta.mm.sync.model.SyncOperation;

import java.util.List;

/**
 * Interface objects that must implement to be able to synchronize
 */
public interface Syncable {

    /**
     * Method that returns the synchronization operations to perform
     * 
     * @return the synchronization operations to perform
     */
    public List<SyncOperation> getSyncOperations();
}
