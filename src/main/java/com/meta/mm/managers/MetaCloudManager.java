/*
 * Registers the supported datasources with a remote service through ServiceRegisterRestApi and
 * hands each result to the matching datasource, which reports it to the meta service listener.
 * updateAll and update each start a new thread that builds a DatasourceRegisterRequest, for all
 * supported datasources or for one id, and sends it. Response callbacks route each result by its
 * sid through DatasourcesRegistry. If no network is available when a request is sent, a
 * connectivity receiver is registered; once a connection appears and the manager is started, it
 * unregisters itself and reruns updateAll. onStop also unregisters that receiver.
 */
package com.meta.mm.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.VolleyError;
import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.datasources.AbstractDatasource;
import com.meta.mm.datasources.Datasource;
import com.meta.mm.datasources.DatasourcesRegistry;
import com.meta.mm.model.metaclouddatasource.DatasourceRegisterRequest;
import com.meta.mm.model.metaclouddatasource.DatasourceRegisterResponse;
import com.meta.mm.network.rest.ServiceRegisterRestApi;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.utils.ClientIDGenerator;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.LOGI;
import static com.meta.mm.utils.LogUtils.LOGV;
import static com.meta.mm.utils.LogUtils.LOGW;

/**
 * The registration manager; it also passes the meta service listener on to every datasource in the
 * registry.
 */
public class MetaCloudManager extends BaseManager
        implements Datasource.DatasourceAttrKey {

    private static final String TAG = LogUtils.makeLogTag(MetaCloudManager.class);

    /**
     * The instance that getInstance returns; the constructor is public, so other instances can
     * also be created.
     */
    private static MetaCloudManager sInstance;

    /**
     * Built on the application context, so it is not tied to the context passed in.
     */
    private ServiceRegisterRestApi mServiceRegisterRestApi;


    public MetaCloudManager(Context context) {
        super(context);
        mId = Long.valueOf(ManagersRegistry.ID_META_CLOUD);
        mDatasourceName = mContext.getString(R.string.metacloud_manager_datasource);
        mName = mContext.getString(R.string.metacloud_manager_name);
        mDescription = mContext.getString(R.string.metacloud_manager_desc);
        // The manager is reported unsupported when METACLOUD appears in
        // MetaConstants.unsupportedFeatures.
        mIsSupported = !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.METACLOUD);
        mServiceRegisterRestApi = new ServiceRegisterRestApi(mContext.getApplicationContext());
    }

    public static MetaCloudManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MetaCloudManager(context);
        }
        return sInstance;
    }

    @Override
    protected void onStart() {
        LOGI(TAG, "Start MetacloudManager...");
        // Registration runs on a background thread, so onStart returns before any network work.
        updateAll(UpdateFlag.ALWAYS_UPDATE);
    }

    @Override
    protected void onStop() {
        LOGI(TAG, "Stop MetacloudManager...");
        // Android throws IllegalArgumentException for a receiver that is not registered, for
        // example when a connection was already available or the receiver had already unregistered
        // itself.
        try {
            mContext.unregisterReceiver(mNetworkConnectivityListener);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered.
        }
    }

    /**
     * Each request carries the device client id and the API version string from resources;
     * unsupported datasources are left out.
     */
    public DatasourceRegisterRequest buildAllDatasourcesRegisterQuery() {
        List<DatasourceRegisterRequest.ServiceRegisterData> list = new ArrayList<>();
        String clientId = ClientIDGenerator.getDeviceId(mContext);
        String apiVersion = mContext.getString(R.string.metacloud_service_register_api_version);

        for (AbstractDatasource datasource : DatasourcesRegistry.getInstance(mContext).getDatasources()) {
            if (datasource.isSupported()) {
                list.add(datasource.getDatasourcePreference());
            }
        }
        // Callers treat null as "nothing to register" and send no request.
        if (list.isEmpty()) {
            LOGW(TAG, "There is no supported datasource yet!");
            return null;
        }
        return new DatasourceRegisterRequest(clientId, apiVersion, list);
    }

    /**
     * Returns null when the datasource reports itself unsupported; otherwise the request holds
     * only that datasource's preference.
     */
    public DatasourceRegisterRequest buildDatasourceRegisterQuery(long datasourceId) {

        if (!DatasourcesRegistry.getInstance(mContext).getDatasourceById(datasourceId).isSupported()) {
            LOGW(TAG, "This is datasource is not supported!");
            return null;
        }

        List<DatasourceRegisterRequest.ServiceRegisterData> list = new ArrayList<>();
        String clientId = ClientIDGenerator.getDeviceId(mContext);
        String apiVersion = mContext.getString(R.string.metacloud_service_register_api_version);

        list.add(DatasourcesRegistry.getInstance(mContext).getDatasourceById(datasourceId)
                .getDatasourcePreference());

        return new DatasourceRegisterRequest(clientId, apiVersion, list);
    }

    @Override
    public void updateAll(UpdateFlag flag) {
        // Each call starts its own thread, so repeated calls send independent requests.
        new Thread(new UpdateAllDatasourcesRegisterTask(flag)).start();
    }

    @Override
    public void update(Object item, UpdateFlag flag) {
        // item must be an Integer datasource id; the cast fails for any other type.
        new Thread(new UpdateDatasourceRegisterTask((Integer) item, flag)).start();
    }

    @Override
    public void setOnDataAvailableForMetaServiceCallBack(OnDataAvailableForMetaServiceListener callBack) {
        // Stored here as well as on each datasource, since result delivery goes through the
        // datasources.
        mOnDataAvailableForMetaServiceListener = callBack;
        // Set onDataAvailable Callback for all datasources
        for (Datasource datasource : DatasourcesRegistry.getInstance(mContext).getDatasources()) {
            datasource.setOnDataAvailableForMetaServiceCallBack(mOnDataAvailableForMetaServiceListener);
            LOGD(TAG, "set data available callback for datasources...");
        }
    }

    public class UpdateDatasourceRegisterTask implements Runnable {

        private DatasourceRegisterRequest mDatasourceRegisterRequest;
        private Integer mDatasourceId;
        private UpdateFlag mFlag;

        UpdateDatasourceRegisterTask(Integer datasourceId, UpdateFlag flag) {
            mDatasourceId = datasourceId;
            mFlag = flag;
        }

        @Override
        public void run() {

            // UPDATE_NEVER skips both the request and the network check below.
            if (mFlag == UpdateFlag.UPDATE_NEVER) {
                LOGW(TAG, "Update never flag is set.");
                return;
            }

            mDatasourceRegisterRequest = buildDatasourceRegisterQuery(mDatasourceId);

            if (mDatasourceRegisterRequest != null) {
                mServiceRegisterRestApi.registerServicesToMetacloud(mDatasourceRegisterRequest,
                        new MetaCloudManagerJsonClass(mFlag, mDatasourceId) {
                            @Override
                            public void onResponse(DatasourceRegisterResponse mResponse) {
                                // A null response, a non-success code or missing results all lead
                                // to one null result for the requested datasource, which lets it
                                // report the failure with the original flag.
                                if (mResponse == null || mResponse.code != Datasource.SUCCESS_CODE || mResponse.results == null) {
                                    LOGD(TAG, "mResponse is null...");
                                    DatasourcesRegistry.getInstance(mContext)
                                            .getDatasourceById(getDatasourceId())
                                            .sendResultToMetaService(null, getUpdateFlag());
                                    return;
                                }
                                LOGD(TAG, "size: " + mResponse.results.size());
                                // Each result is routed by its own sid, which need not match the
                                // requested id; a sid unknown to the registry is only logged.
                                for (DatasourceRegisterResponse.Results result : mResponse.results) {
                                    if (DatasourcesRegistry.getInstance(mContext)
                                            .getDatasourceById(result.sid) != null) {
                                        DatasourcesRegistry.getInstance(mContext)
                                                .getDatasourceById(result.sid)
                                                .sendResultToMetaService(result, getUpdateFlag());
                                    } else if (DatasourcesRegistry.getInstance(mContext)
                                            .getDatasourceById(result.sid) == null) {
                                        LOGE(TAG, "Invalid service id...");
                                    } else {
                                        // Data is not received for this datasource.
                                        DatasourcesRegistry.getInstance(mContext)
                                                .getDatasourceById(getDatasourceId())
                                                .sendResultToMetaService(null, getUpdateFlag());
                                    }
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LOGE(TAG, "registerService for sports failed..." + error.toString());
                                DatasourcesRegistry.getInstance(mContext)
                                        .getDatasourceById(getDatasourceId())
                                        .sendResultToMetaService(null, getUpdateFlag());
                            }
                        });

                // Without a connection, listen for network changes to resend the request.
                if (!Utils.isNetworkConnectionAvailable(mContext)) {
                    // Registered after the request has been queued; on reconnect the receiver
                    // reruns updateAll for all datasources, not this one id.
                    mContext.registerReceiver(mNetworkConnectivityListener,
                            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
        }
    }

    /**
     * The flag is not checked here; it is only passed through the callback to each datasource.
     */
    public class UpdateAllDatasourcesRegisterTask implements Runnable {
        private UpdateFlag mFlag;
        private DatasourceRegisterRequest mDatasourceRegisterRequests;

        public UpdateAllDatasourcesRegisterTask(UpdateFlag flag) {
            mFlag = flag;
        }

        @Override
        public void run() {

            // Null means no datasource is supported, so nothing is sent and no receiver is
            // registered.
            mDatasourceRegisterRequests = buildAllDatasourcesRegisterQuery();

            if (mDatasourceRegisterRequests == null) {
                LOGW(TAG, "There is no supported datasource yet!");
            } else {
                mServiceRegisterRestApi.registerServicesToMetacloud(mDatasourceRegisterRequests,
                        new MetaCloudManagerJsonClass(mFlag) {
                            @Override
                            public void onResponse(DatasourceRegisterResponse mResponse) {
                                // Results are dispatched only when code is SUCCESS_CODE and at least one
                                // result is present. Otherwise nothing reaches the datasources and
                                // only the log line is written.
                                if (mResponse != null && mResponse.code == Datasource.SUCCESS_CODE && mResponse.results != null &&
                                        mResponse.results.size() != 0) {
                                    // Delivery order follows the response's results list.
                                    for (DatasourceRegisterResponse.Results result : mResponse.results) {
                                        if (DatasourcesRegistry.getInstance(mContext)
                                                .getDatasourceById(result.sid) != null &&
                                                mResponse.code == Datasource.SUCCESS_CODE) {
                                            DatasourcesRegistry.getInstance(mContext)
                                                    .getDatasourceById(result.sid)
                                                    .sendResultToMetaService(result, getUpdateFlag());
                                        } else if (DatasourcesRegistry.getInstance(mContext)
                                                .getDatasourceById(result.sid) == null) {
                                            LOGE(TAG, "Invalid service id.");
                                        } else {
                                            // Data is not received for this datasource.
                                            DatasourcesRegistry.getInstance(mContext)
                                                    .getDatasourceById(result.sid)
                                                    .sendResultToMetaService(null, getUpdateFlag());
                                        }
                                    }

                                } else {
                                    // This covers a null response, a failure code and an empty or
                                    // missing results list, and no datasource is notified.
                                    LOGD(TAG, "mResponse is null...");
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError mError) {
                                LOGE(TAG, "registerService for sports failed..." + mError.toString());

                                // Every datasource in the registry gets a null result, including
                                // unsupported ones that were not part of the request.
                                for (AbstractDatasource datasource : DatasourcesRegistry
                                        .getInstance(mContext).getDatasources()) {
                                    datasource.sendResultToMetaService(null, getUpdateFlag());
                                }
                            }
                        }
                );
                // Without a connection, listen for network changes to resend the request.
                if (!Utils.isNetworkConnectionAvailable(mContext)) {
                    // If the network is still down when the receiver's rerun fires, this registers
                    // the receiver again.
                    mContext.registerReceiver(mNetworkConnectivityListener,
                            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
        }
    }

    private BroadcastReceiver mNetworkConnectivityListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Connectivity broadcasts without a connected active network are ignored, and the
            // receiver stays registered.
            NetworkInfo net = cm.getActiveNetworkInfo();
            if ((net != null && net.isConnected())) {
                LOGV(TAG, "Network changed");
                // Unregisters before updating so that later connectivity events do not start
                // duplicate runs.
                mContext.unregisterReceiver(this);
                if (isStarted()) {
                    // UPDATE_ON_SUCCESS reaches the datasources through getUpdateFlag; nothing
                    // reruns if the manager has been stopped.
                    updateAll(UpdateFlag.UPDATE_ON_SUCCESS);
                }
            }
        }
    };

    // Http request call back
    private abstract class MetaCloudManagerJsonClass
            implements JsonRequest.RequestResponseListener<DatasourceRegisterResponse> {

        private UpdateFlag mFlag;
        /**
         * Stays 0 when the one-argument constructor is used.
         */
        private int mDatasourceId;

        MetaCloudManagerJsonClass(UpdateFlag flag) {
            mFlag = flag;
        }

        MetaCloudManagerJsonClass(UpdateFlag flag, int id) {
            mFlag = flag;
            mDatasourceId = id;
        }

        public UpdateFlag getUpdateFlag() {
            return mFlag;
        }

        public int getDatasourceId() {
            return mDatasourceId;
        }

    }
}
