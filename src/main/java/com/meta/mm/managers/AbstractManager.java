/*
 * Holds the descriptive state every Manager exposes (id, owner uid, names, description, support
 * flag, default update interval and default settings) and serves it through the Manager getters.
 * The state can be copied from another Manager, read from the column values of an Entity, or left
 * for a subclass to fill through the protected no-argument constructor. Default settings read from
 * an Entity stay as raw bytes until defaultSettings() is first called, which deserializes and
 * caches them. update() ignores its input here, and the data-available listener is only stored for
 * subclasses to call.
 */
package com.meta.mm.managers;

import android.content.ContentValues;
import android.content.Entity;

import com.meta.mm.utils.Serializer;

import java.io.Serializable;

public abstract class AbstractManager implements Manager {

    /* Id */
    protected Long mId;

    /* Owner UID */
    protected Integer mOwnerUid;

    protected String mName;

    /* Datasource name */
    protected String mDatasourceName;

    protected String mDescription;

    /**
     * Stored boxed, while isSupported() hands it out as a primitive boolean.
     */
    protected Boolean mIsSupported;

    /* Default update interval */
    protected Long mDefaultUpdateInterval;

    /* Default settings */
    protected Serializable mDefaultSettings;

    /* Binary data of default settings */
    protected byte[] mDefaultSettingsBytes;

    /**
     * OnDataAvailableForMetaServiceListener callback
     */
    protected OnDataAvailableForMetaServiceListener mOnDataAvailableForMetaServiceListener;


    /**
     * Constructor
     */
    protected AbstractManager() {
    }

    /**
     * Constructor
     *
     * @param manager A #Manager
     */
    public AbstractManager(Manager manager) {
        // Copies each value through the other Manager's getters, so reading its defaultSettings()
        // here may deserialize its bytes; mDefaultSettingsBytes stays null because the settings
        // object is already at hand.
        this.mId = manager.getId();
        this.mOwnerUid = manager.getOwnerUid();
        this.mName = manager.getName();
        this.mDatasourceName = manager.getDatasourceName();
        this.mDescription = manager.getDescription();

        this.mIsSupported = manager.isSupported();

        this.mDefaultUpdateInterval = manager.defaultUpdateInterval();
        this.mDefaultSettings = manager.defaultSettings();
    }

    /**
     * Constructor
     *
     * Creates an AbstractManager from an Entity.
     */
    public AbstractManager(Entity entity) {
        // The column keys must match the names used when the Entity was built; a missing key gives
        // null from the ContentValues getters and leaves the field null.
        ContentValues values = entity.getEntityValues();
        mId = values.getAsLong("manager_id");
        mOwnerUid = values.getAsInteger("owner_uid");
        mName = values.getAsString("name");
        mDatasourceName = values.getAsString("datasource_name");
        mDescription = values.getAsString("description");

        Integer isSupportedInt = values.getAsInteger("is_supported");
        // The column holds an integer: a missing value or 0 gives false, and any other value, such
        // as 1, gives true.
        mIsSupported = isSupportedInt != null && isSupportedInt != 0;

        mDefaultUpdateInterval = values.getAsLong("default_update_interval");

        // Binary data is kept and deserialized lazily in defaultSettings()
        mDefaultSettingsBytes = values.getAsByteArray("default_settings");
    }

    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public Integer getOwnerUid() {
        return mOwnerUid;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDatasourceName() {
        return mDatasourceName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public boolean isSupported() {
        return mIsSupported;
    }

    @Override
    public Long defaultUpdateInterval() {
        return mDefaultUpdateInterval;
    }

    /**
     * Deserialize from bytes to object
     */
    @Override
    public Serializable defaultSettings() {
        // Deserializes on demand; once this yields a non-null object, later calls return the
        // cached object without reading the bytes again. If both fields are null the result is
        // null.
        if (mDefaultSettings == null && mDefaultSettingsBytes != null) {
            mDefaultSettings = Serializer.deserialize(mDefaultSettingsBytes);
        }
        return mDefaultSettings;
    }

    @Override
    public void update(Object object, UpdateFlag flag) {
        // Do nothing
    }

    @Override
    public void setOnDataAvailableForMetaServiceCallBack(
            OnDataAvailableForMetaServiceListener callBack) {
        // Stores the listener that subclasses call to push data; passing null clears it, and
        // CalendarManager checks for null before sending.
        mOnDataAvailableForMetaServiceListener = callBack;
    }
}
