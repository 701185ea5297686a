/*
 * Reads and writes the SDK's settings in one private SharedPreferences file through a process-wide
 * singleton. init, or any of its aliases, must run first: it keeps the application context and
 * opens the file that every accessor reads. Getters return a fixed default when a key is absent,
 * mostly "". Each setter applies its value on its own editor. Alias accessors route to one body,
 * so all the names of a setting share one key.
 */
package com.torderio.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings and session, kept in one SharedPreferences file. Every setter writes through
 * at once; save() waits until the values set so far are on disk. Where callers use several names
 * for one setting, one method holds the body and the other names call it.
 */
public final class AppSettings {

    /**
     * Renaming the file starts from empty settings; values stay in the file under the old name.
     */
    private static final String PREFERENCES_NAME = "torderio_settings";

    /**
     * Each key is the name stored on disk. Changing one leaves the value saved under the old
     * string unread: renaming "logged_in" would make isLoggedIn return false for a user who is
     * already signed in.
     */
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_FULL_NAME = "fullname";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_GA_ID = "ga_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_QUICK_LOGIN = "quick_login";
    private static final String KEY_REQUIRE_UPDATE_PASSWORD = "require_update_password";
    private static final String KEY_NEED_UPDATE_INFO = "need_update_info";
    private static final String KEY_ENABLE_LOGOUT = "enable_logout";
    private static final String KEY_LINKED_USER_ID = "linked_user_id";
    private static final String KEY_CHAT_USER_ID = "chat_user_id";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_ACTIVE_TOPIC_ID = "active_topic_id";
    private static final String KEY_TEXT_COLOR = "text_color";
    private static final String KEY_CAMERA_OPTION = "camera_option";
    private static final String KEY_POINT_TYPE = "point_type";
    private static final String KEY_INSTRUCTION_HIDDEN = "instruction_hidden";
    private static final String KEY_STRINGS_LAST_MODIFIED = "strings_last_modified";

    /** The code of the strings shown until the user picks a language. */
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Created once by getInstance; it has no context until init runs.
     */
    private static AppSettings instance;

    /** The application context of the latest init; AppUtils keeps its files under it too. */
    Context context;

    private SharedPreferences preferences;

    /**
     * The second null check inside the lock stops two threads that both saw null from making two
     * objects.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    public AppSettings init(Context context) {
        // The application context outlives any Activity handed in, so the singleton holds no
        // screen. Each call replaces the previous context and reopens the file.
        this.context = context.getApplicationContext();
        load();
        return this;
    }

    /**
     * forContext, getConfig, getSettings and with all re-run init, so each one reopens the file.
     * Within one process, getSharedPreferences hands back the same cached object for a given name.
     */
    public AppSettings forContext(Context context) {
        return init(context);
    }

    public AppSettings getConfig(Context context) {
        return init(context);
    }

    public AppSettings getSettings(Context context) {
        return init(context);
    }

    public AppSettings with(Context context) {
        return init(context);
    }

    /**
     * Opens the settings file of the context given to init.
     */
    public void load() {
        // Throws NullPointerException if called before init, because context is still null.
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void save() {
        preferences.edit().commit();
    }

    public void commit() {
        save();
    }

    /**
     * Removes every setting, as on logout.
     */
    public void clear() {
        // Afterwards, getters fall back to their defaults: getLanguage returns "en", getTextColor
        // returns "black", and isLoggedIn and isInstructionHidden return false. commit blocks
        // until the file is written.
        preferences.edit().clear().commit();
    }

    private String getString(String key, String defaultValue) {
        // Returns defaultValue when the key is absent, as it is after clear.
        return preferences.getString(key, defaultValue);
    }

    private void putString(String key, String value) {
        // apply changes memory at once and writes to disk in the background, so the next getter
        // already sees the value. A null value removes the key: after setAccessToken(null),
        // getAccessToken returns "".
        preferences.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    // Session

    public String getAccessToken() {
        // Returns an empty string, not null, when no token is stored.
        return getString(KEY_ACCESS_TOKEN, "");
    }

    public void setAccessToken(String accessToken) {
        putString(KEY_ACCESS_TOKEN, accessToken);
    }

    /**
     * The access token the host app hands over is the session's access token.
     */
    public void setLoginToken(String accessToken) {
        setAccessToken(accessToken);
    }

    public void setRefreshToken(String refreshToken) {
        putString(KEY_REFRESH_TOKEN, refreshToken);
    }

    public void setExpiresIn(String expiresIn) {
        putString(KEY_EXPIRES_IN, expiresIn);
    }

    public String getUserId() {
        return getString(KEY_USER_ID, "");
    }

    public void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    /**
     * The name shown for the user: the full name where the reply has one, else the user name.
     */
    public String getFullName() {
        // getFullname, getUserName, getUsername and getDisplayName all read this one key, so
        // setUserName("x") also changes what getDisplayName returns.
        return getString(KEY_FULL_NAME, "");
    }

    public void setFullName(String fullName) {
        putString(KEY_FULL_NAME, fullName);
    }

    public String getFullname() {
        return getFullName();
    }

    public void setFullname(String fullName) {
        setFullName(fullName);
    }

    public String getUserName() {
        return getFullName();
    }

    public void setUserName(String name) {
        setFullName(name);
    }

    public String getUsername() {
        return getFullName();
    }

    public void setUsername(String name) {
        setFullName(name);
    }

    public String getDisplayName() {
        return getFullName();
    }

    public String getAvatar() {
        return getString(KEY_AVATAR, "");
    }

    public void setAvatar(String avatar) {
        putString(KEY_AVATAR, avatar);
    }

    public void setEmail(String email) {
        putString(KEY_EMAIL, email);
    }

    public String getGameId() {
        return getString(KEY_GAME_ID, "");
    }

    public void setGameId(String gameId) {
        putString(KEY_GAME_ID, gameId);
    }

    public void setGaId(String gaId) {
        putString(KEY_GA_ID, gaId);
    }

    public String getDeviceId() {
        return getString(KEY_DEVICE_ID, "");
    }

    // Login state

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        // Every login-state method below ends here, so they all share one flag.
        putBoolean(KEY_LOGGED_IN, loggedIn);
    }

    public void markLoggedIn() {
        setLoggedIn(true);
    }

    public void updateLoginState() {
        setLoggedIn(true);
    }

    public void setLoggedOut(boolean loggedOut) {
        // Stores the inverse: setLoggedOut(true) saves false, and so does setGuest(true), so a
        // guest counts as not logged in.
        setLoggedIn(!loggedOut);
    }

    public void setGuest(boolean guest) {
        setLoggedIn(!guest);
    }

    public void setQuickLogin(boolean quickLogin) {
        putBoolean(KEY_QUICK_LOGIN, quickLogin);
    }

    public void setRequireUpdatePassword(boolean requireUpdatePassword) {
        putBoolean(KEY_REQUIRE_UPDATE_PASSWORD, requireUpdatePassword);
    }

    public void setNeedUpdateInfo(boolean needUpdateInfo) {
        putBoolean(KEY_NEED_UPDATE_INFO, needUpdateInfo);
    }

    public void setEnableLogout(boolean enableLogout) {
        putBoolean(KEY_ENABLE_LOGOUT, enableLogout);
    }

    /**
     * The user id the companion app reports as signed in there.
     */
    public void setCheckedUserId(String userId) {
        // This setter and getLinkedUserId share the linked_user_id key under different names.
        putString(KEY_LINKED_USER_ID, userId);
    }

    public String getLinkedUserId() {
        return getString(KEY_LINKED_USER_ID, "");
    }

    /**
     * The user the support chat talks to.
     */
    public String getChatUserId() {
        return getString(KEY_CHAT_USER_ID, "");
    }

    public void setChatUserId(String userId) {
        putString(KEY_CHAT_USER_ID, userId);
    }

    // Language: the code DaoManager.getStringByKey looks strings up with

    public String getLanguage() {
        // getLanguageCode, getLocale, getLocaleKey and getSessionKey all return this same value,
        // for example "en" before setLanguage runs.
        return getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public void setLanguage(String code) {
        putString(KEY_LANGUAGE, code);
    }

    public String getLanguageCode() {
        return getLanguage();
    }

    public String getLocale() {
        return getLanguage();
    }

    public String getLocaleKey() {
        return getLanguage();
    }

    public String getSessionKey() {
        return getLanguage();
    }

    // Chat

    /**
     * The topic whose conversation is open, or "" when none is; its messages raise no
     * notification.
     */
    public String getActiveTopicId() {
        return getString(KEY_ACTIVE_TOPIC_ID, "");
    }

    public void setActiveTopicId(String topicId) {
        // setLastTopicId writes the same key, so it also changes which topic is treated as open.
        putString(KEY_ACTIVE_TOPIC_ID, topicId);
    }

    public void setLastTopicId(String topicId) {
        setActiveTopicId(topicId);
    }

    /**
     * One of "black", "blue", "green", "red", "yellow" and "purple".
     */
    public String getTextColor() {
        // Falls back to "black" when nothing is stored.
        return getString(KEY_TEXT_COLOR, "black");
    }

    public void setTextColor(String color) {
        putString(KEY_TEXT_COLOR, color);
    }

    public int getCameraOption() {
        // Returns 0 when no option is stored; getCameraSetting returns the same value.
        return preferences.getInt(KEY_CAMERA_OPTION, 0);
    }

    public int getCameraSetting() {
        return getCameraOption();
    }

    // Leaderboard

    /**
     * The unit shown after a score.
     */
    public String getPointType() {
        return getString(KEY_POINT_TYPE, "");
    }

    public void setPointType(String pointType) {
        putString(KEY_POINT_TYPE, pointType);
    }

    public String getPointsLabel() {
        // Reads the same key as getPointType, so it is "" until set.
        return getPointType();
    }

    // Floating button

    public boolean isInstructionHidden() {
        return preferences.getBoolean(KEY_INSTRUCTION_HIDDEN, false);
    }

    public void setInstructionHidden() {
        // Only ever stores true; the flag goes back to false only through clear.
        putBoolean(KEY_INSTRUCTION_HIDDEN, true);
    }

    // Strings download

    /**
     * The Last-Modified header of the strings file last downloaded, "" before the first.
     */
    public String getStringsLastModified() {
        // Kept as the header's raw text; nothing here parses it as a date.
        return getString(KEY_STRINGS_LAST_MODIFIED, "");
    }

    public void setStringsLastModified(String lastModified) {
        putString(KEY_STRINGS_LAST_MODIFIED, lastModified);
    }

}
