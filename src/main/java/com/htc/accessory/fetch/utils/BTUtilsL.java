package com.htc.accessory.fetch.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Foreground checks for API 20 and up, where getRunningTasks no longer reports other apps.
 */
public class BTUtilsL {

    /**
     * True when a foreground process runs a package named packageName1 or packageName2.
     */
    public static boolean checkForegroundApp(Context context, String packageName1, String packageName2) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.pkgList != null) {
                    List<String> packages = Arrays.asList(process.pkgList);
                    if (packages.contains(packageName1) || packages.contains(packageName2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
