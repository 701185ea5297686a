package com.torderio.android.core.util;

/**
 * Values that depend on the host app, set once by init.
 */
public final class SdkConstants {

    /** The account data file under the name the SDK entry point uses. */
    public static final String FILE_USER = AppConstants.ACCOUNT_DATA_FILE;

    /**
     * The host app's package name. AppUtils.overwriteEncryptedFile keys the account data file
     * with it, so init must run before that file is written.
     */
    static String packageName;

    public static void init(String packageName) {
        SdkConstants.packageName = packageName;
    }

}
