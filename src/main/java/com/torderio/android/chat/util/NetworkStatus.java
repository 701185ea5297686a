/*
 * Classifies the active network as Wi-Fi, mobile or none, and describeNetwork turns the code from
 * getNetworkType into a short status sentence.
 */
package com.torderio.android.chat.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network utils.
 */
public final class NetworkStatus {


    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NONE = 0;

    /**
     * No active network, and any active type other than Wi-Fi or mobile, both give TYPE_NONE.
     */
    private static int getNetworkType(Context context) {

        // The Context is needed only to reach the connectivity system service.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null) {
            if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                return TYPE_MOBILE;
            }
        } else {

            return TYPE_NONE;
        }

        return TYPE_NONE;
    }

    /**
     * Returns one of three fixed English strings for the code from getNetworkType, or null when
     * the code matches none of the TYPE_ fields.
     */
    private static String describeNetwork (Context context) {
        String status = null;
        int conn = NetworkStatus.getNetworkType(context);
        if (conn == NetworkStatus.TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (conn == NetworkStatus.TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (conn == NetworkStatus.TYPE_NONE) {
            status = "Not connected to Internet";
        }

        return status;
    }
}
