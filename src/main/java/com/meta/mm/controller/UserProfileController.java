/*
 * Holds cloud registration ids and the user's e-mail, plus a set of UI flags. Most flags are
 * queried by a boolean getter and set by a method that takes no value. EULA acceptance is the
 * exception and is set with an explicit boolean. Help layouts are tracked per string key.
 * Unregistering reports success or failure through a callback.
 */
package com.meta.mm.controller;

/**
 * User profile: cloud registration, e-mail, EULA, tutorial and help flags.
 */
public interface UserProfileController extends BaseController {

    String getClientId();

    String getDevicePlatformId();

    String getRegistrationId();

    String getUserEmail();

    boolean hasUserViewedEmailForm();

    boolean hasUserSeenTutorial();

    boolean hasWhatIsNewPopUpBeenShown();

    boolean isEULAAccepted();

    boolean isHelpLayoutRead(String helpLayoutKey);

    boolean isRegisteredToNewsletter();

    boolean isUserProfileRegistered();

    void saveUserEmail(String email);

    void setEULAAcceptance(boolean acceptanceStatus);

    void setEmailFormAsSeen();

    void setHelpLayoutAsRead(String helpLayoutKey);

    void setTutorialAsSeen();

    void setWhatIsNewPopUpAsShown();

    void unregisterUserProfile(OnUserProfileUnregisteredCallback callback);

    interface OnUserProfileUnregisteredCallback {
        void onUserProfileUnregisteredCallback(boolean succeeded);
    }
}
