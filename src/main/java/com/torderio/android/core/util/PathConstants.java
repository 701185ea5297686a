package com.torderio.android.core.util;

/**
 * Paths of files the chat records.
 */
public final class PathConstants {

    /**
     * Directory of voice recordings, the app's private cache directory; the one %s is the app's
     * data directory (ApplicationInfo.dataDir, /data/data/<package> on a device).
     */
    public static final String RECORDING_DIR_FORMAT = "%s/cache";

}
