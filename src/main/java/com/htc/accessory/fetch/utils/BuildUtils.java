package com.htc.accessory.fetch.utils;

/**
 * Provide build related utilities
 */
public class BuildUtils {
    public static final String TAG = "BuildUtils";

    /**
     * @return true if is HTC workaround
     */
    public static boolean isHTCWorkaround() {
       // Always false, so any branch guarded by this stays off.
       return false;
    }
}
