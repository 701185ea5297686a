/*
 * Each event is a static nested class, so each is its own event type on EventBus, which dispatches
 * by class. Most events carry no data; only Welcome holds values, set once in its constructor.
 */
package com.torderio.android.core;

/**
 * Events of the SDK's screens, posted on the default EventBus. Subscribers take them in
 * onEventMainThread methods (TordeRioSDK, TordeRioActivity).
 */
public class TordeRioEvent {

    /** Asks the open TordeRioActivity to finish. */
    public static class FinishTordeRioActivity {
    }

    /** Asks TordeRioSDK to hide the floating button. */
    public static class HideSDKButton {
    }

    /** Asks TordeRioSDK to show the floating button again. */
    public static class ShowSDKButton {
    }

    /** Posted after a login or sign-up; TordeRioSDK shows a WelcomePopup with the two values. */
    public static class Welcome {
        /**
         * Both values are final and unchecked; a null passed in is stored as it is.
         */
        private final String name;
        private final String avatar;

        public Welcome(String name, String avatar) {
            this.name = name;
            this.avatar = avatar;
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    /** Posted when the login screen closes. */
    public static class DismissLogin {
    }

    /** Posted when the user asks to create a new clan. */
    public static class CreateNewClan {
    }

    /** Posted when the user invites friends to play the game. */
    public static class InviteUserPlayGame {
    }
}
