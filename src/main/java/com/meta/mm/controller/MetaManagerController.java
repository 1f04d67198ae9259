/*
 * Exposes the app's build number and version name. The update check has no return value; its
 * answer arrives through OnMetamanagerUpdateRequiredCallback, which has a separate method for a
 * failed check.
 */
package com.meta.mm.controller;

/**
 * Information about this application (Meta Manager) and its updates.
 */
public interface MetaManagerController extends BaseController {

    int getMetaManagerBuildNumber();

    String getMetaManagerVersionName();

    void getIsMetaManagerUpdateRequired(OnMetamanagerUpdateRequiredCallback callback);

    boolean isNewMetaManager();

    interface OnMetamanagerUpdateRequiredCallback {
        void isUpdateRequired(boolean isRequired);

        void onUpdateRequiredCheckFailed();
    }
}
