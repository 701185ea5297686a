/*
 * A pair of result callbacks. The success JSON arrives unparsed, so the implementer reads whatever
 * fields the reply has.
 */
package com.torderio.android.core;

/**
 * Implemented by the host game and passed to TordeRioSDK.getFriendList. Success gets the server's
 * whole reply as a JSON string; an error gets a message to show.
 */
public interface TordeRioFriendListCallback {

    void onGetFriendListSuccess(String json);

    void onGetFriendListError(String message);
}
