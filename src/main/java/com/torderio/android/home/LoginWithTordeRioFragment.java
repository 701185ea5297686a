/*
 * Adds only a factory method. All behaviour comes from LoginOptionsFragment, and newInstance
 * passes no arguments.
 */
package com.torderio.android.home;

/**
 * The "LOGIN_WITH_TORDERIO" screen is the login-options dialog under the name its callers use.
 */
public class LoginWithTordeRioFragment extends LoginOptionsFragment {

    public static LoginWithTordeRioFragment newInstance() {
        return new LoginWithTordeRioFragment();
    }
}
