/*
 * The user-info counterpart of the friend-list callback; parsing the JSON string is left to the
 * implementer.
 */
package com.torderio.android.core;

/**
 * Implemented by the host game and passed to TordeRioSDK.getUserInfo. Success gets the server's
 * whole reply as a JSON string; an error gets a message to show.
 */
public interface TordeRioUserInfoCallback {

    void onGetUserInfoSuccess(String json);

    void onGetUserInfoError(String message);
}
