/*
 * Holds the host package name that init sets, and the account data file under this class's
 * constant.
 */
package com.torderio.android.core.util;

/**
 * Values that depend on the host app, set once by init.
 */
public final class SdkConstants {

    /** The account data file under the name the SDK entry point uses. */
    public static final String FILE_USER = AppConstants.ACCOUNT_DATA_FILE;

    /** The host app's package name, as the SDK's start gives it. */
    static String packageName;

    public static void init(String packageName) {
        // Each call replaces the stored name; before the first call it is null.
        SdkConstants.packageName = packageName;
    }

}
