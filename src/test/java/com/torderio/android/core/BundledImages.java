/*
 * Empties the database with clearAll and refills its image table from the SDK's bundled image
 * resource, then returns the same DaoManager.
 */
package com.torderio.android.core;

import android.content.Context;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Image;

/**
 * Empties the database, which outlives a test, and stores the bundled images the way
 * TordeRioSDK.initialize does before any screen shows.
 */
public final class BundledImages {

    public static DaoManager load(Context context) {
        DaoManager daoManager = DaoManager.getInstance(context);
        daoManager.clearAll();
        // Entries are split on "|||" and name and value on "|"; "a|x|||b|y" stores (a, x) and (b,
        // y). An entry without "|" throws ArrayIndexOutOfBoundsException.
        for (String entry : TordeRioSDK.getInstance().readImagesResource().split("\\|{3}")) {
            Image image = new Image();
            image.setName(entry.split("\\|")[0]);
            image.setValue(entry.split("\\|")[1]);
            daoManager.getImageDao().insertOrReplace(image);
        }
        return daoManager;
    }
}
