package com.meta.mm.notification;

/**
 * Abstract notification implementation class for reuse.
 */
public abstract class AbstractNotification implements Notification {

    /** mId to describe notification id. */
    protected Long mId;
    /** mName to describle notification's name. */
    protected String mName;
    /** mDescription to describe notification's description. */
    protected String mDescription;
    /** to judge if supported. */
    protected Boolean mIsSupported;

    /** category id of notification. */
    protected Integer mCategoryId;
    /** event flag is a bitmask. */
    protected Integer mEventFlag;

    /** the id of the event(construction., removal). */
    protected Integer mEventId;
    /** notification owner's uid. */
    protected Integer mOwnerUid;

    /**
     * default protected constructor.
     */
    protected AbstractNotification() {
    }

    /**
     * Constructor specifying notification instance.
     *
     * @param notification the notification which will be constructed
     */
    public AbstractNotification(final Notification notification) {
        // Copies the shared fields of another notification. Event id and owner uid are not copied,
        // so they stay null until a subclass sets them.
        mId = notification.getId();
        mName = notification.getName();
        mDescription = notification.getDescription();
        mIsSupported = notification.isSupported();

        mCategoryId = notification.getCategoryId();
        mEventFlag = notification.getEventFlag();
    }

    /**
     * Getters return the stored wrappers directly, so any field a subclass never sets comes back
     * as null rather than a default.
     */
    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public Boolean isSupported() {
        return mIsSupported;
    }

    @Override
    public Integer getCategoryId() {
        return mCategoryId;
    }

    @Override
    public Integer getEventFlag() {
        return mEventFlag;
    }

}
