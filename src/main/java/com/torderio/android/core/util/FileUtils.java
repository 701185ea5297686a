/*
 * Names the account data file under the constants that several screens use, all equal to
 * AppConstants.ACCOUNT_DATA_FILE. It also gives the photo directory pattern, the cache lookup and
 * a stream copy. PHOTO_DIR_FORMAT is built once, from external storage, when the class loads.
 * cacheDir is shared static state that findCachedFile sets.
 */
package com.torderio.android.core.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File names, directories and stream helpers for the SDK's stored files.
 */
public final class FileUtils {

    /** The account data file under the name the login screens use. */
    public static final String RALBETEC_FILE_NAME = AppConstants.ACCOUNT_DATA_FILE;

    /** The account data file under the name the register screen uses. */
    public static final String RALBETEC_FILE = AppConstants.ACCOUNT_DATA_FILE;

    /** The account data file under the name the update-info dialog uses. */
    public static final String RALBETEC_DATA = AppConstants.ACCOUNT_DATA_FILE;

    /** The account data file under the name the login options screen uses. */
    public static final String TEMP_SESSION_FILE = AppConstants.ACCOUNT_DATA_FILE;

    /**
     * Directory of the saved photos; the one %s is the app's package name, and the trailing
     * separator lets callers append a file name.
     */
    public static final String PHOTO_DIR_FORMAT = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Android/data/%s/files/photos/";

    /**
     * Directory of the downloaded image cache. It is set by findCachedFile, so it is read only
     * after that call.
     */
    public static File cacheDir;

    /**
     * Returns the cached file of that name, or null when it is not cached yet.
     */
    public static File findCachedFile(Context context, String name) {
        // Reset on every call from the given context, so it holds the cache of the latest caller.
        cacheDir = context.getCacheDir();
        File file = new File(cacheDir, name);
        // Existence is checked only at the moment of the call.
        return file.exists() ? file : null;
    }

    /**
     * Copies the whole input to the output. Neither stream is closed.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 only at the end of the input. Each pass writes only count bytes, so a
        // short last chunk is not padded. Both streams stay open, with the input at its end.
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }

}
