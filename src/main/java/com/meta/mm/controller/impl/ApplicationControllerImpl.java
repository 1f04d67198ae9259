/*
 * Finds, remembers and describes the installed applications that serve a type string, "MUSIC" or
 * "EMAIL", using PackageManager and ApplicationProvider queries. A chosen default is stored per
 * type as a package name in an AndroidPersistentHashTable keyed by the type string.
 * getDefaultApplicationForType reads that name back and, when it resolves to nothing, falls back
 * to the first entry of getApplicationsFilteredByType. getDefaultComponentNameForType builds on
 * that default to pick its media-button receivers. Labels are cached in memory per package name
 * for as long as the single instance lives.
 */
package com.meta.mm.controller.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.meta.mm.controller.ApplicationController;
import com.meta.mm.provider.ApplicationProvider;
import com.meta.mm.utils.AndroidPersistentHashTable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.makeLogTag;
import static com.meta.mm.utils.TextUtils.isEmpty;

/**
 * This class provides methods that manage application related
 * aspects. Can only be used on Android platform.
 */
public class ApplicationControllerImpl implements ApplicationController {

    /**
     * TAG is also the second argument of every AndroidPersistentHashTable built in this class,
     * both where defaults are saved and where they are read.
     */
    private static final String TAG = makeLogTag(ApplicationControllerImpl.class);

    /**
     * Created on the first getInstance call; every later call returns it and ignores the context
     * it is given.
     */
    private static ApplicationController sInstance;

    private final PackageManager mPackageManager;
    private final Context mContext;
    /**
     * Package name to label, filled by getLabelForApplication and never cleared, so a label is
     * served as first seen while this instance lives.
     */
    private final Map<String, String> mApplicationLabelHash;

    /**
     * Static method to get a ApplicationController instance
     *
     * @param context Context required to access Android framework methods
     * @return A singleton instance to handle application operations
     */
    public static ApplicationController getInstance(Context context) {

        // The context from the first call is kept for the life of the singleton.
        if (sInstance == null) {
            sInstance = new ApplicationControllerImpl(context);
        }

        return sInstance;
    }

    private ApplicationControllerImpl(final Context context) {
        this.mContext = context;
        this.mPackageManager = this.mContext.getPackageManager();
        this.mApplicationLabelHash = new HashMap<>();
    }

    @Override
    @Nullable
    public PackageInfo getDefaultApplicationForType(final String applicationType) {
        PackageInfo applicationPackageInfo = null;
        // A new table object is made on each call; it reads the entry that
        // setApplicationAsDefaultForType wrote under the same type key.
        final AndroidPersistentHashTable persistentHashTable = new AndroidPersistentHashTable(
                this.mContext, TAG);

        // With no stored entry the lookup is made with an empty name; any null result, whatever
        // its cause, takes the branch below.
        applicationPackageInfo = ApplicationProvider.getApplicationByPackageName(
                this.mContext, persistentHashTable.get(applicationType, ""));

        // A stored default is returned even for a type that getApplicationsFilteredByType would
        // reject; only the branch below throws IllegalArgumentException for unknown types.
        if (applicationPackageInfo != null) {
            LOGD(TAG, "getDefaultApplicationForType: " + applicationPackageInfo.packageName);
        } else {
            // Fall back to the first application of the given type
            final List<PackageInfo> applicationsForGivenType = this
                    .getApplicationsFilteredByType(applicationType);
            if (!applicationsForGivenType.isEmpty()) {
                LOGD(TAG, "getDefaultApplicationForType: "
                        + applicationsForGivenType.get(0).packageName);
                // The chosen entry is not stored, so each call without a saved default repeats the
                // full query and takes element 0 in the order that method returns.
                applicationPackageInfo = applicationsForGivenType.get(0);
            } else {
                LOGD(TAG, "getDefaultApplicationForType NOTHING FOUND");
            }
        }

        // Null only when no saved default resolves and the type query finds nothing.
        return applicationPackageInfo;
    }

    @Override
    public List<ComponentName> getDefaultComponentNameForType(final String applicationType) {
        // The default is resolved first. If it is null, an empty list comes back before the type
        // is checked.
        final PackageInfo defaultMusicApp = this.getDefaultApplicationForType(applicationType);
        final List<ComponentName> result = new ArrayList<>();

        // Only MUSIC is handled below. For EMAIL, the result is an empty list when no email
        // application is found, and IllegalArgumentException when one is.
        if (defaultMusicApp != null) {

            switch (applicationType) {
                case "MUSIC": {

                    final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    // Receivers of ACTION_MEDIA_BUTTON from all packages are fetched and kept only
                    // when their package matches the default, ignoring case. The result may hold
                    // several components from that one package, or none.
                    final List<ComponentName> matchingComponentNames
                            = ApplicationProvider
                            .getBroadcastReceiversComponentNamesMatchingIntentAction(this.mContext, mediaButtonIntent);
                    for (final ComponentName matchingComponentName : matchingComponentNames) {
                        if (matchingComponentName.getPackageName()
                                .equalsIgnoreCase(defaultMusicApp.packageName)) {
                            result.add(matchingComponentName);
                        }
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException("Application Type was not recognized");
            }
        }

        return result;
    }

    @Override
    public void setApplicationAsDefaultForType(final String applicationType,
                                               final PackageInfo applicationPackageInfo) {

        // applicationPackageInfo must not be null; it is dereferenced here, before anything is
        // stored.
        LOGD(TAG, "setApplicationAsDefaultForType: " + applicationPackageInfo.packageName);

        final AndroidPersistentHashTable persistentHashTable = new AndroidPersistentHashTable(
                this.mContext, TAG);

        // Only the package name is stored, under the type string as key, and it is resolved to a
        // PackageInfo again on every read by getDefaultApplicationForType.
        persistentHashTable.put(applicationType, applicationPackageInfo.packageName);

    }

    @Override
    public String getLabelForApplication(final PackageInfo applicationPackageInfo) {

        String applicationLabel = null;

        // The cache is keyed by package name, so different PackageInfo objects for one package
        // share a single cached label.
        if (this.mApplicationLabelHash.containsKey(applicationPackageInfo.packageName)) {
            applicationLabel = this.mApplicationLabelHash.get(applicationPackageInfo.packageName);
        } else {
            // An empty label is replaced by the package name, and that name is cached too. For
            // example, a package com.example.player with an empty label yields
            // "com.example.player" on every later call.
            if (isEmpty(this.mPackageManager.getApplicationLabel(applicationPackageInfo.applicationInfo))) {
                applicationLabel = applicationPackageInfo.packageName;
            } else {
                applicationLabel = this.mPackageManager.getApplicationLabel(applicationPackageInfo.applicationInfo)
                        .toString();
            }

            this.mApplicationLabelHash.put(applicationPackageInfo.packageName, applicationLabel);
        }

        return applicationLabel;
    }

    @Override
    public String getLabelForApplication(final String packageName) {
        // Starts as the package name, so an unknown package returns its own name after the error
        // is logged, and nothing is cached for it.
        String appLabel = packageName;
        try {
            // Flags 0 request no optional sections; the other overload reads only applicationInfo
            // and packageName.
            final PackageInfo packageInfo = this.mPackageManager.getPackageInfo(packageName, 0);
            appLabel = this.getLabelForApplication(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            LOGE(TAG, "getLabelForApplication exception", e);
        }

        return appLabel;
    }

    @Override
    public Drawable getApplicationIconDrawable(final PackageInfo applicationPackageInfo) {
        Drawable applicationDrawable = null;
        // A null PackageInfo yields a null drawable instead of an exception.
        if (applicationPackageInfo != null) {
            applicationDrawable = this.mPackageManager.getApplicationIcon(applicationPackageInfo.applicationInfo);
        }
        return applicationDrawable;
    }

    @Override
    public List<PackageInfo> getApplicationsFilteredByType(final String applicationType) {

        List<PackageInfo> result = null;

        // Switching on a String makes a null applicationType throw NullPointerException.
        switch (applicationType) {
            case "MUSIC": {

                // Candidates are the apps that handle the music-player intent, followed by those
                // in CATEGORY_APP_MUSIC. The two lists are appended to one another, so an app may
                // appear twice.
                final Intent musicPlayerIntent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                final List<PackageInfo> applicationListUsingApplicationType = ApplicationProvider
                        .getApplicationPackageInfoByIntentFilter(this.mContext, musicPlayerIntent, true);

                final Intent musicCategoryIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC);

                applicationListUsingApplicationType
                        .addAll(ApplicationProvider.getApplicationPackageInfoByIntentFilter(this.mContext, musicCategoryIntent, true));

                final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                // Apps whose receivers accept ACTION_MEDIA_BUTTON. Only these can be controlled
                // through media buttons.
                final List<PackageInfo> applicationListUsingIntentFilterType = ApplicationProvider
                        .getApplicationPackageInfoByActionIntentFilter(this.mContext, mediaButtonIntent, true);

                // The result list comes from createPackageInfoListForAlphabeticalSorting and is
                // filled with add, so how entries are ordered depends on that list.
                result = ApplicationProvider.createPackageInfoListForAlphabeticalSorting(this.mContext);

                // Keeps media-button apps whose package also appears among the music candidates,
                // ignoring case, and stores the media-button entry. An app found only by the
                // media-button query is left out. The contains check stops the same entry being
                // added twice when a package appears in both music lists.
                for (final PackageInfo applicationTypePackageInfo : applicationListUsingApplicationType) {
                    for (final PackageInfo applicationActionTypePackageInfo : applicationListUsingIntentFilterType) {
                        if (applicationActionTypePackageInfo.packageName.equalsIgnoreCase(
                                applicationTypePackageInfo.packageName)) {
                            if (!result.contains(applicationActionTypePackageInfo)) {
                                result.add(applicationActionTypePackageInfo);
                            }
                        }
                    }
                }
                break;
            }

            case "EMAIL": {
                // The mailto URI is used only to ask which applications accept ACTION_SENDTO with
                // that data; no intent is started here.
                String uriText
                        = "mailto:recipient@mail.example"
                        + "?subject=" + URLEncoder.encode("some subject text here")
                        + "&body=" + URLEncoder.encode("some text here");

                Uri uri = Uri.parse(uriText);

                final Intent sendToIntent = new Intent(Intent.ACTION_SENDTO);
                sendToIntent.setData(uri);

                result = ApplicationProvider.getApplicationPackageInfoByIntentFilter(this.mContext, sendToIntent, true);

                final Intent emailCategoryIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_EMAIL);
                // Results are concatenated in query order, SENDTO matches first, so element 0 is
                // the first SENDTO match when one exists.
                result.addAll(ApplicationProvider.getApplicationPackageInfoByIntentFilter(this.mContext, emailCategoryIntent, true));
                break;
            }

            default:
                // Any other type string throws, which also reaches getDefaultApplicationForType
                // when it has no stored default.
                throw new IllegalArgumentException("Application Type was not recognized");
        }

        return result;
    }
}
