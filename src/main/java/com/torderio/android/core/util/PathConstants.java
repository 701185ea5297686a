package com.torderio.android.core.util;

/**
 * Paths of files the chat records.
 */
public final class PathConstants {

    /**
     * Directory of voice recordings, the app's private cache directory; the one %s is the app's
     * package name.
     */
    public static final String RECORDING_DIR_FORMAT = "/data/data/%s/cache";

}
