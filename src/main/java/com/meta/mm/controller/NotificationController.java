/*
 * Reads and writes a boolean Meta filter per application. Each operation comes in two overloads,
 * one taking a PackageInfo and one taking a string application id. The applications with the
 * feature enabled are delivered as a List of PackageInfo through a Loader.
 */
package com.meta.mm.controller;

import android.content.Loader;
import android.content.pm.PackageInfo;

import java.util.List;

/**
 * Per application "Meta filter" of forwarded notifications.
 */
public interface NotificationController extends BaseController {

    boolean getMetaFilterStatusForApplication(PackageInfo applicationPackageInfo);

    boolean getMetaFilterStatusForApplication(String applicationId);

    Loader<List<PackageInfo>> getNotificationEnabledFeatureApplicationsLoader();

    boolean isNotificationAccessEnabled();

    void setMetaFilterStatusForApplication(PackageInfo applicationPackageInfo, boolean status);

    void setMetaFilterStatusForApplication(String applicationId, boolean status);

    void setApplicationAsNotificationEnabled(String applicationId);

    void setApplicationAsNotificationEnabled(PackageInfo applicationPackageInfo);
}
