/*
 * Declares type-keyed application lookups: the default package for a type, its component names and
 * the installed packages of that type, plus label and icon for a package.
 * setApplicationAsDefaultForType records the chosen PackageInfo for a type string.
 */
package com.meta.mm.controller;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Manages installed applications by type ("MUSIC", "EMAIL") and the default one of each type.
 */
public interface ApplicationController {

    PackageInfo getDefaultApplicationForType(String applicationType);

    List<ComponentName> getDefaultComponentNameForType(String applicationType);

    void setApplicationAsDefaultForType(String applicationType, PackageInfo applicationPackageInfo);

    String getLabelForApplication(PackageInfo applicationPackageInfo);

    String getLabelForApplication(String packageName);

    Drawable getApplicationIconDrawable(PackageInfo applicationPackageInfo);

    List<PackageInfo> getApplicationsFilteredByType(String applicationType);
}
