package com.meta.mm.sync.model.impl;

import com.meta.mm.sync.model.SyncOperation;

/**
 * Abstract synchronization operation without power nor refresh limitation
 * 
 * @see com.meta.mm.sync.model.SyncOperation
 */
public abstract class AbstractUnrestrictedSyncOperation implements SyncOperation {
	
	/**
	 * Runs on every sync, with no timestamp or power state checked.
	 */
	@Override
	public final boolean needsExecution() {
		return true;
	}
}
