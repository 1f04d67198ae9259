/*
 * Runs work against MetaService through its IMWService binder interface. Subclasses pass Runnables
 * to performMetaServiceRelatedTask, which queues each one. The queue is run at once when the
 * service is bound; otherwise the service is started and bound. onServiceConnected stores the
 * proxy, marks the binding, and drains the queue. After each drain the service is unbound, so the
 * next batch binds again. The queue and the bound flag are guarded by synchronized(this).
 */
package com.meta.mm.controller.impl;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.meta.mm.controller.BaseController;
import com.meta.mm.core.IMWService;
import com.meta.mm.core.MetaService;
import com.meta.mm.sync.util.SyncUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implements common controller behavior. Usually controller methods run against the
 * {@link MetaService} instance, therefore these controllers are extending this class.
 */
public abstract class BaseControllerImpl implements BaseController {

    protected final Context mContext;
    /**
     * Set in onServiceConnected and reset to null on disconnect; queued actions read it while they
     * run.
     */
    protected IMWService mMetaService;
    /**
     * Created on first use and emptied after every drain, so each action runs once.
     */
    private Collection<Runnable> mPendingActionsForMetaService;
    /**
     * Becomes true only in onServiceConnected. While a bind is pending it stays false, so each
     * further task asks to bind again.
     */
    private boolean mIsMetaServiceBound;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {

            BaseControllerImpl.this.mMetaService = IMWService.Stub.asInterface(service);
            BaseControllerImpl.this.mIsMetaServiceBound = true;
            // Draining here runs the actions that were queued while waiting for the connection.
            BaseControllerImpl.this.runPendingActionsForMetaService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {

            BaseControllerImpl.this.mMetaService = null;
            BaseControllerImpl.this.mIsMetaServiceBound = false;
        }
    };

    protected BaseControllerImpl(final Context context) {

        // An Activity or Service context is rejected; only an Application context is kept for
        // binding and registering.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Context must be instance of Application");
        }

        this.mContext = context;

        // Runs on every construction, before any service work is queued.
        SyncUtils.createSyncAccount(context);

    }

    protected void performMetaServiceRelatedTask(final Runnable action) {

        synchronized (this) {
            if (this.mPendingActionsForMetaService == null) {
                this.mPendingActionsForMetaService = new ArrayList<>();
            }

            // Queued before either branch, so the immediate run and the later connection callback
            // both see the action.
            this.mPendingActionsForMetaService.add(action);

            if (this.mIsMetaServiceBound) {
                this.runPendingActionsForMetaService();
            } else {
                this.bindMetaService();
            }
        }
    }

    private void runPendingActionsForMetaService() {
        synchronized (this) {
            if (this.mPendingActionsForMetaService != null) {
                // Actions run synchronously, in queue order, with the lock held. If one throws,
                // the queue is not cleared and the service stays bound.
                for (final Runnable action : this.mPendingActionsForMetaService) {
                    action.run();
                }

                this.mPendingActionsForMetaService.clear();

                // The binding is released right after the batch, so actions must finish their
                // mMetaService calls before returning.
                this.unbindMetaService();
            }
        }
    }

    private void bindMetaService() {

        final Intent metaServiceIntent = new Intent(this.mContext, MetaService.class);
        // Starting the service before binding keeps it running after unbindService; binding alone
        // would tie its life to the binding.
        this.mContext.startService(metaServiceIntent);
        this.mContext.bindService(metaServiceIntent, this.mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindMetaService() {
        // Skips unbindService when no connection was made or one was already released.
        if (this.mIsMetaServiceBound) {
            this.mContext.unbindService(this.mServiceConnection);

            this.mIsMetaServiceBound = false;
        }
    }
}
