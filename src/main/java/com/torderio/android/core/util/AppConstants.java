package com.torderio.android.core.util;

import android.os.Build;

/**
 * Values shared across the SDK.
 */
public final class AppConstants {

    /**
     * The platform version the SDK runs on, compared with Build.VERSION_CODES.
     */
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * The encrypted file that holds the "ralbetec" account block of a login reply. Every other
     * name for that file (FileUtils, SdkConstants.FILE_USER) points here.
     */
    public static final String ACCOUNT_DATA_FILE = "ralbetec.tordeRio";

    /**
     * The signature permission that the SDK's broadcasts require of their receivers and its
     * receivers require of their senders, so that only apps signed alike take part.
     */
    public static final String BROADCAST_PERMISSION = "com.torderio.android.permission.BROADCAST";

}
