/*
 * Turns sports results from the cloud service into per-team data slots and hands them to a
 * listener, one map per slot. sendResultToMetaService runs on a new thread. For each saved team it
 * looks for a matching result in the response, falls back to the cached result in mResult, or
 * sends an all-null entry, then pads up to the maximum team count. buildSportInfoArray lays each
 * result out under the field names of the descriptor for that slot's characteristic UUID, and
 * convertSportStatus turns the status letter into a number. Registration and refresh requests go
 * to MetaCloudManager, and the saved teams come from SportController.
 */
package com.meta.mm.datasources;

import android.content.Context;

import com.meta.mm.MetaConstants;
import com.meta.mm.controller.SportController;
import com.meta.mm.controller.impl.SportControllerImpl;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.managers.Manager;
import com.meta.mm.managers.MetaCloudManager;
import com.meta.mm.model.metaclouddatasource.DatasourceRegisterRequest;
import com.meta.mm.model.metaclouddatasource.DatasourceRegisterResponse;
import com.meta.mm.model.sport.SportTeam;
import com.meta.mm.protocol.ServiceDescriptor;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SportsDatasource extends AbstractDatasource implements ServiceDescriptor.CharacteristicsAttrKeys,
        ServiceDescriptor.ServiceUUIDList {

    private static final String TAG = LogUtils.makeLogTag(SportsDatasource.class);

    private static SportsDatasource sInstance;

    private SportController mSportController;

    /**
     * Slot i of the sent data uses the UUID at index i, so the order of this array fixes which
     * characteristic each team's data goes to.
     */
    private static final String[] sportCharacteristicUUIDArray = {
            "536369C1-050F-4555-B894-44107C1E0892",
            "6B90F6CB-6A9E-4A01-94DB-B50D770A9731",
            "45631B97-8B68-4968-9EFF-D0C5E51AB913",
            "0E14EC14-ECAD-4847-93E8-94D446A6BFDE"
    };

    /**
     * Returned by convertSportStatus for an unknown letter; buildSportInfoArray stores null
     * instead of this value.
     */
    private static final int INVALID_GAME_STATUS = -1;

    // Cache saving the result from metaCloud server.
    private Map<String, DatasourceRegisterResponse.Results.ServiceResponseData> mResult = Collections.synchronizedMap(new HashMap<String, DatasourceRegisterResponse.Results.ServiceResponseData>());

    /**
     * The id is fixed to ID_SPORTS and the preference limit comes from the controller's maximum
     * number of supported teams.
     */
    protected SportsDatasource(Context context) {
        super(context);
        mId = DatasourcesRegistry.ID_SPORTS;
        mSportController = SportControllerImpl.getInstance(mContext.getApplicationContext());
        mMaxPrefNum = mSportController.getMaxAmountOfSupportedSportTeams();
    }

    /**
     * Created once; the registry calls this, and the context from the first call is the one kept.
     */
    public static SportsDatasource getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SportsDatasource(context);
        }
        return sInstance;
    }

    @Override
    public boolean isSupported() {
        // The feature is off when MetaConstants lists SPORT among unsupported features;
        // sendResultToMetaService then only logs a warning.
        if (MetaConstants.unsupportedFeatures.contains(FeatureRegistry.SPORT)) {
            return false;
        }
        return true;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public int getMaximumPreferenceNum() {
        return mMaxPrefNum;
    }

    /**
     * Collects just the ids of the saved teams, in the controller's order, for the registration
     * request.
     */
    private List<String> getSavedTeamIds() {
        List<String> teamList = new ArrayList<String>();
        List<SportTeam> configTeams = mSportController.getSavedSportTeams();
        for (SportTeam team : configTeams) {
            teamList.add(team.getTeamId());
        }
        return teamList;
    }

    @Override
    public void update(Manager.UpdateFlag flag, List<String> teamIdList) {
        // The team list is ignored; MetaCloudManager refreshes by this datasource's id and the
        // flag.
        MetaCloudManager.getInstance(mContext).update(getId(), flag);
    }

    @Override
    public void updateAll(Manager.UpdateFlag flag) {
        MetaCloudManager.getInstance(mContext).updateAll(flag);
    }

    @Override
    public void sendResultToMetaService(final DatasourceRegisterResponse.Results responseData,
            final Manager.UpdateFlag flag) {
        if (isSupported()) {
            // Each call starts a fresh thread, so the listener is invoked off the caller's thread
            // and overlapping calls share mResult.
            new Thread(new Runnable() {
                public void run() {
                    // With UPDATE_NEVER nothing is sent, not even padding slots.
                    if (flag == Manager.UpdateFlag.UPDATE_NEVER) {
                        LogUtils.LOGW(TAG, "Update never flag is set.");
                    } else {
                        List<SportTeam> configTeams = mSportController.getSavedSportTeams();
                        List<Map<String, Object>> sendDataList = new ArrayList<Map<String, Object>>();
                        // count is the team's slot index, used to pick the UUID and descriptor
                        // format in buildSportInfoArray.
                        int count = 0;
                        for (SportTeam team : configTeams) {
                            Map<String, Object> sportsInfoDataArray = new HashMap<String, Object>();
                            // The first result whose id matches the team id ignoring case and
                            // whose status is non-null is used and cached under its id; results
                            // without a status are skipped.
                            if (responseData != null && responseData.data.size() > 0) {
                                for (DatasourceRegisterResponse.Results.ServiceResponseData responseBean : responseData.data) {
                                    if (responseBean.id.equalsIgnoreCase(team.getTeamId()) &&
                                            responseBean.st != null) {
                                        sportsInfoDataArray
                                                .putAll(buildSportInfoArray(responseBean, count));
                                        mResult.put(responseBean.id, responseBean);
                                        LogUtils.LOGV(TAG, "Team #" + count + " results: "
                                                + responseBean.id);
                                        break;
                                    }
                                }
                            }
                            // When no fresh result filled the map, the cached result for this team
                            // is used if present; otherwise the slot gets every field null.
                            if (sportsInfoDataArray.size() <= 0) {
                                if (mResult != null && mResult.size() > 0
                                        && mResult.containsKey(team.getTeamId())) {
                                    sportsInfoDataArray.putAll(buildSportInfoArray(
                                            mResult.get(team.getTeamId()), count));
                                    LogUtils.LOGV(TAG, "Team #" + count
                                            + " results from local data: "
                                            + mResult.get(team.getTeamId()).ha);
                                } else {
                                    sportsInfoDataArray.putAll(buildSportInfoArray(null, count));
                                    LogUtils.LOGV(TAG, "No available data for Team #" + count + ".");
                                }
                            }
                            sendDataList.add(sportsInfoDataArray);
                            count++;
                        }
                        // Fill the remaining slots up to the maximum number of teams.
                        int configuredCount = sendDataList.size();
                        // For example, with a limit of 4 and 2 saved teams, configuredCount is 2
                        // and slots 2 and 3 get all-null maps; the log names them as teams 3 then
                        // 2.
                        for (int j = 0; j < getMaximumPreferenceNum() - configuredCount; j++) {
                            sendDataList.add(buildSportInfoArray(null, configuredCount + j));
                            LogUtils.LOGV(TAG, "Team #"
                                    + (getMaximumPreferenceNum() - j - 1)
                                    + " is not configured or no available data.");
                        }
                        // Each slot is sent as its own message holding a type marker, the slot's
                        // UUID, the field map and the update flag.
                        for (int i = 0; i < sendDataList.size(); i++) {
                            HashMap<String, Object> sendingData = new HashMap<String, Object>();
                            sendingData.put("metaservice_charact_data_type_key",
                                    "metaservice_charact_data_type_charact_data");
                            sendingData.put("metaservice_charact_data_uuid_key",
                                    sportCharacteristicUUIDArray[i]);
                            sendingData.put("metaservice_charact_data_key",
                                    sendDataList.get(i));
                            // Only ALWAYS_UPDATE yields true; every other flag that reaches here
                            // sends false.
                            sendingData.put("metaservice_charact_data_update_flag_key",
                                    flag == Manager.UpdateFlag.ALWAYS_UPDATE ? true : false);
                            // Without a listener, each slot is dropped with an error log rather
                            // than queued.
                            if (mOnDataAvailableForMetaServiceListener != null) {
                                mOnDataAvailableForMetaServiceListener
                                        .sendDataToMetaService(sendingData);
                            } else {
                                LogUtils.LOGE(TAG,
                                        "OnDataAvailableForMetaServiceListener is not initialized!");
                            }
                        }
                    }
                }
            }).start();
        } else {
            LogUtils.LOGW(TAG, "Can't send results. Feature is not supported.");
        }
    }

    /**
     * Every field is null when responseBean is null, and each field on its own is null when the
     * bean's value is null, so the map gets an entry under each of the first twelve format names.
     */
    public Map<String, Object> buildSportInfoArray(DatasourceRegisterResponse.Results.ServiceResponseData responseBean, int num) {
        String uuid = sportCharacteristicUUIDArray[num];
        // The field names come from the descriptor registered for this slot's UUID, in order, so
        // format must hold at least twelve names.
        String[] format = ServiceDescriptor.ServiceDescriptorDictionary.get(uuid).mFormat;
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(format[0], responseBean != null && responseBean.type != null ? responseBean.type
                : null);
        map.put(format[1], responseBean != null && responseBean.league != null ? responseBean.league
                : null);
        // The status letter is converted twice; an unknown letter gives -1, which is stored as
        // null.
        map.put(format[2],
                responseBean != null && responseBean.st != null ? convertSportStatus(responseBean.st) == INVALID_GAME_STATUS ? null
                        : convertSportStatus(responseBean.st) : null);
        map.put(format[3],
                responseBean != null && responseBean.qt != null ? responseBean.qt : null);
        // tm is taken as seconds and multiplied by 1000L into milliseconds as a long before
        // formatting; for example, 60 becomes 60000.
        map.put(format[4], responseBean != null && responseBean.tm != null ? Utils
                .datetime(new Date(responseBean.tm * 1000L)) : null);
        map.put(format[5], responseBean != null && responseBean.ha != null ? responseBean.ha : null);
        map.put(format[6], responseBean != null && responseBean.aa != null ? responseBean.aa : null);
        map.put(format[7], responseBean != null && responseBean.hs != null ? responseBean.hs : null);
        map.put(format[8], responseBean != null && responseBean.as != null ? responseBean.as : null);
        map.put(format[9], responseBean != null && responseBean.co != null ? responseBean.co : null);
        map.put(format[10], responseBean != null && responseBean.ou != null ? responseBean.ou : null);
        map.put(format[11], responseBean != null && responseBean.tx != null ? responseBean.tx : null);
        return map;
    }

    public int convertSportStatus(String status) {
        // Maps the status letters to 0 through 8, with s as 0; switching on a null status would
        // throw, which callers avoid by checking st first.
        switch (status) {
            case "i":
                return 1;
            case "h":
                return 2;
            case "o":
                return 3;
            case "f":
                return 4;
            case "p":
                return 5;
            case "c":
                return 6;
            case "n":
                return 7;
            case "t":
                return 8;
            case "s":
                return 0;
            default:
                LogUtils.LOGE(TAG, "Invalid game Status!");
                return INVALID_GAME_STATUS;
        }
    }

    @Override
    public DatasourceRegisterRequest.ServiceRegisterData getDatasourcePreference() {
        // Registration data pairs the sports id with the ids of the currently saved teams.
        DatasourceRegisterRequest.ServiceRegisterData mServiceRegisterRequest = new DatasourceRegisterRequest.ServiceRegisterData(
                getId(),
                getSavedTeamIds());
        return mServiceRegisterRequest;
    }

}
