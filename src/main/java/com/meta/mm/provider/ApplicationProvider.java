package com.meta.mm.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.support.annotation.Nullable;

import com.meta.mm.controller.ApplicationController;
import com.meta.mm.controller.impl.ApplicationControllerImpl;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.meta.mm.utils.LogUtils.LOGE;

public class ApplicationProvider {
    private static final String TAG = LogUtils.makeLogTag(ApplicationProvider.class);

    /**
     * Gets the components (represented by {@link ComponentName} objects) that extend
     * {@link android.content.BroadcastReceiver}. The component
     * must have an intent filter with the specified intent action:
     * <p/>
     * <pre>
     * {@code
     *  <receiver android:name=".receivers.SimpleReceiver">
     *    <intent-filter>
     *      <action android:name="com.example.system.SIMPLE_ACTION" />
     *    </intent-filter>
     * </receiver>
     * }
     * </pre>
     * The action in the example is taken only for descriptive purpose(you may take any action you want)
     *
     * @param intent given intent. The action will be used to check if the component suits the action
     * @return List of components comply with intent action.
     */
    public static List<ComponentName> getBroadcastReceiversComponentNamesMatchingIntentAction(Context context,
                                                                                              Intent intent) {
        List<ResolveInfo> availableBroadcastReceivers = null;
        List<ComponentName> availableBroadcastReceiversComponentNames = null;

        PackageManager packageManager = context.getPackageManager();
        // There is one entry per matching receiver, so a package with several matching receivers
        // appears several times. No match gives an empty list.
        availableBroadcastReceivers = packageManager.queryBroadcastReceivers(intent, 0);
        availableBroadcastReceiversComponentNames = new ArrayList<>();

        for (ResolveInfo broadcastReceiver : availableBroadcastReceivers) {
            availableBroadcastReceiversComponentNames.add(new ComponentName(
                    broadcastReceiver.activityInfo.packageName,
                    broadcastReceiver.activityInfo.name));
        }

        return availableBroadcastReceiversComponentNames;
    }

    /**
     * Gets applications installed on the device.
     *
     * @param context           current context
     * @param sortAlphabetically sort the applications alphabetically
     * @return list of installed applications
     */
    public static List<PackageInfo> getAllApplications(Context context, boolean sortAlphabetically) {
        // A null permission makes hasPermission accept every package, so no filtering applies.
        return getApplicationPackageInfoByPermissionName(context, null, sortAlphabetically);
    }

    /**
     * Gets installed application package info that satisfy input permission.
     *
     * @param context            current context
     * @param permission         application permission to check
     * @param sortAlphabetically sort the applications alphabetically
     * @return list of user-applications with permission
     */
    public static List<PackageInfo> getApplicationPackageInfoByPermissionName(Context context,
            String permission,
            boolean sortAlphabetically) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> applications;
        List<PackageInfo> requestedApplications = new ArrayList<>();
        // ApplicationInfo carries no permissions, so each package is fetched again with
        // GET_PERMISSIONS. Packages gone by then return null and are skipped.
        applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : applications) {
            PackageInfo info = getApplicationByPackageName(context, appInfo.packageName);
            if (info != null && hasPermission(info, permission)) {
                requestedApplications.add(info);
            }
        }

        List<PackageInfo> result = null;
        if (sortAlphabetically) {
            // The sorting list re-sorts on addAll, so the result is ordered by lower-cased label.
            result = createPackageInfoListForAlphabeticalSorting(context);
            result.addAll(requestedApplications);
        } else {
            result = requestedApplications;
        }
        return result;
    }

    /**
     * Query installed application package info by specified intent filter.
     *
     * @param context            current context
     * @param intent             intent to check applications which has activities matching with this
     *                           intent
     * @param sortAlphabetically sort the applications alphabetically
     * @return list of applications with satisfying intent filter
     */
    public static List<PackageInfo> getApplicationPackageInfoByIntentFilter(Context context,
            Intent intent,
            boolean sortAlphabetically) {
        List<ResolveInfo> filteredApplications = null;
        List<PackageInfo> requestedApplications = new ArrayList<>();

        filteredApplications = context.getPackageManager().queryIntentActivities(intent, 0);
        // There is one entry per matching activity, so a package with several such activities is
        // seen several times, but it is added only once.
        for (ResolveInfo appInfo : filteredApplications) {
            PackageInfo info = getApplicationByPackageName(context, appInfo.activityInfo.packageName);
            if (info != null && !containsPackage(requestedApplications, info.packageName)) {
                requestedApplications.add(info);
            }
        }

        List<PackageInfo> result = null;
        if (sortAlphabetically) {
            result = createPackageInfoListForAlphabeticalSorting(context);
            result.addAll(requestedApplications);
        } else {
            result = requestedApplications;
        }
        return result;
    }

    /**
     * This method calls method
     * {@link ApplicationProvider #getBroadcastReceiversComponentNamesMatchingIntentAction(Context, Intent)} to get
     * list of components(represented by {@link ComponentName} object) that extends
     * {@link android.content.BroadcastReceiver} and comply with specified intent filter, then it converts the
     * list of components to instances of {@link PackageInfo} object.
     *
     * @param intent             intent to check apps which have broadcast receivers matching with this intent
     * @param sortAlphabetically sort the applications alphabetically
     * @return requested application info
     * @see "getBroadcastReceiversComponentNamesMatchingIntentAction(Context, Intent)"
     */
    public static List<PackageInfo> getApplicationPackageInfoByActionIntentFilter(Context context,
            Intent intent,
            boolean sortAlphabetically) {
        List<PackageInfo> requestedApplicationsInfo = new ArrayList<>();

        List<ComponentName> broadcastReceiversList = getBroadcastReceiversComponentNamesMatchingIntentAction(context,
                intent);

        for (ComponentName item : broadcastReceiversList) {
            // A package with several matching receivers appears here more than once.
            PackageInfo info = getApplicationByPackageName(context, item.getPackageName());
            if (info != null && !containsPackage(requestedApplicationsInfo, info.packageName)) {
                requestedApplicationsInfo.add(info);
            }
        }

        List<PackageInfo> result = null;
        if (sortAlphabetically) {
            result = createPackageInfoListForAlphabeticalSorting(context);
            result.addAll(requestedApplicationsInfo);
        } else {
            result = requestedApplicationsInfo;
        }

        return result;
    }

    /**
     * Check if the application package info contains specified permission.
     *
     * @param appInfo    application info to check
     * @param permission permission to check
     */
    public static boolean hasPermission(PackageInfo appInfo, String permission) {
        // No permission given means every package matches.
        boolean hasPermission = true;
        if (!TextUtils.isEmpty(permission)) {
            hasPermission = false;
            // PackageInfo.permissions lists the permissions the package declares, not those it
            // requests. A null array counts as no match.
            if (appInfo.permissions != null) {
                for (PermissionInfo permInfo : appInfo.permissions) {
                    // This is a substring match: "CAMERA" matches "android.permission.CAMERA" and
                    // any other name containing it.
                    if (!TextUtils.isEmpty(permInfo.name) && permInfo.name.contains(permission)) {
                        hasPermission = true;
                        break;
                    }
                }
            }
        }
        return hasPermission;
    }

    /**
     * Prepares {@link java.util.List of List} instances for sorting by package label
     */
    public static List<PackageInfo> createPackageInfoListForAlphabeticalSorting(final Context context) {
        final ApplicationController applicationController = ApplicationControllerImpl.getInstance(context);
        // This ArrayList stays sorted by lower-cased application label after every add or addAll,
        // and tests membership by package name ignoring case.
        List<PackageInfo> applicationList = new ArrayList<PackageInfo>() {
            private Comparator<PackageInfo> mComparator = new Comparator<PackageInfo>() {

                @Override
                public int compare(PackageInfo leftApplication, PackageInfo rightApplication) {
                    // Labels are compared lower-cased, so "alpha" sorts before "Beta".
                    String label1 = applicationController.getLabelForApplication(leftApplication).toLowerCase();
                    String label2 = applicationController.getLabelForApplication(rightApplication).toLowerCase();
                    return label1.compareTo(label2);
                }
            };

            @Override
            public boolean add(PackageInfo application) {
                super.add(application);
                // Re-sorting on each add keeps the order but costs a full sort per element. add
                // always returns true.
                Collections.sort(this, mComparator);
                return true;
            }

            @Override
            public boolean addAll(Collection<? extends PackageInfo> applications) {
                // ArrayList.addAll does not go through add, so a bulk insert sorts only once.
                boolean result = super.addAll(applications);
                Collections.sort(this, mComparator);
                return result;
            }

            @Override
            public boolean contains(Object object) {
                // Any argument that is not a PackageInfo fails with ClassCastException. Matching
                // uses the package name only, ignoring case.
                PackageInfo application = (PackageInfo) object;
                boolean result = false;
                for (PackageInfo item : this) {
                    if (application.packageName.equalsIgnoreCase(item.packageName)) {
                        result = true;
                        break;
                    }
                }
                return result;
            }
        };

        return applicationList;
    }

    /**
     * Gets package info by specified package name.
     */
    @Nullable
    public static PackageInfo getApplicationByPackageName(Context context, String packageName) {
        PackageInfo appInfo = null;
        // A null or empty name returns null without querying PackageManager.
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            try {
                // GET_PERMISSIONS fills PackageInfo.permissions, which hasPermission reads.
                appInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is logged and yields null, which every caller here skips.
                LOGE(TAG, "getApplicationByPackageName Exception", e);
            }
        }
        return appInfo;
    }

    private static boolean containsPackage(List<PackageInfo> applications, String packageName) {
        for (PackageInfo item : applications) {
            if (item.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
