/*
 * Runs the SDK's whole lifecycle from one shared instance. initTordeRioSDK either exchanges an
 * access token taken from the host's extras JSON or stores login values directly, then calls
 * initialize. initialize fills the image table from a bundled resource if it is empty and sends a
 * track request. The track response, or the last saved copy of it after an error, supplies the
 * language list that downloadLanguagesAsync stores off the UI thread; it then dismisses the
 * loading dialog and calls startSdkServices, which starts the chat service, broadcasts
 * subscription topics and builds the floating menu. Volley listeners held in fields move each step
 * forward, EventBus events show or hide the button and open the welcome popup, and destroy undoes
 * what register set up.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Image;
import com.torderio.android.chat.model.ImageDao;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.api.StringsLoader;
import bolts.Continuation;
import bolts.Task;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.SdkConstants;
import com.torderio.android.core.view.ColoredToast;
import com.torderio.android.core.view.LoadingDialog;
import com.torderio.android.core.view.WelcomePopup;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps mutable state that every callback shares: the activity, settings, API client and loading
 * dialog are reassigned on each init call, so listeners act on whatever those fields hold when a
 * response arrives.
 */
public class TordeRioSDK {
    /**
     * Created lazily by getInstance. Nothing here resets it, so after destroy the same object is
     * reused by the next initialize.
     */
    private static TordeRioSDK instance = null;

    static final String TAG = TordeRioSDK.class.getSimpleName();

    private static final String STATUS_KEY = "status";
    private static final String ERROR_CODE_KEY = "errorCode";

    Activity activity;
    private AppSettings settings;
    ApiClient apiClient;
    SdkFloatingButton floatingButton;
    DaoManager daoManager;
    /**
     * Reassigned by each flow that blocks the UI. The listener that ends the flow dismisses
     * whichever dialog the field holds at that moment.
     */
    LoadingDialog loadingDialog;
    private String localeKey;
    /**
     * Module names supplied by the host. startSdkServices adds a menu entry for each "CHAT" or
     * "LEADERBOARD" it finds, and the array and its entries must be non-null for that loop.
     */
    String[] modules;
    /**
     * Starts empty. initialize fills it from settings or, failing that, from AppUtils.getApiKey,
     * and every track request sends it.
     */
    String deviceId = "";
    ImageDao imageDao;
    // 0: read the images resource from the class path, 1: from the assets
    public static int resourceMode = 0;

    /**
     * Together with receiverRegistered, this makes register add the receiver and the EventBus
     * subscription once and lets destroy remove them once, even though both init paths call
     * register.
     */
    private CheckUserReceiver userReceiver;
    private boolean receiverRegistered = false;

    /**
     * Double-checked locking on the class makes concurrent first calls create only one instance.
     * Later calls return it without taking the lock.
     */
    public static TordeRioSDK getInstance() {
        if (instance == null) {
            synchronized (TordeRioSDK.class) {
                if (instance == null) {
                    instance = new TordeRioSDK();
                }
            }
        }
        return instance;
    }


    /**
     * Handles a live track response. If status is true and errorCode is 0, it saves the raw JSON
     * as track.tordeRio and starts the language download from data.languages. Every branch leads
     * to downloadLanguagesAsync, because that call is what dismisses the loading dialog and starts
     * the services.
     */
    Response.Listener<JSONObject> trackSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logRequest(activity, "Track request success");
            Logger.log(response.toString());
            boolean status = JsonParser.getBoolean(response, STATUS_KEY);
            int errorCode = JsonParser.getInt(response, ERROR_CODE_KEY);
            if (status && errorCode == 0) {
                // The response is written before it is parsed, so a later failed track request can
                // replay this copy in trackErrorListener.
                AppUtils.writeEncryptedFile(activity.getPackageName(), response.toString(), "track.tordeRio");
                try {
                    JSONObject jsonData = response.getJSONObject("data");
                    JSONArray resTrackLangs = jsonData.getJSONArray("languages");
                    downloadLanguagesAsync(resTrackLangs);
                    settings.setGaId(JsonParser.getStringOr(jsonData, "gaId", ""));
                    settings.setGameId(JsonParser.getStringOr(jsonData, "gameId", ""));
                } catch (JSONException e) {
                    // A null array makes saveLanguages reuse the languages already in the database
                    // instead of parsing new ones.
                    downloadLanguagesAsync(null);
                    e.printStackTrace();
                }
            } else {
                downloadLanguagesAsync(null);
            }

            // Runs after every branch. When the response gave no gameId, or an empty one, the
            // value from AppUtils.getGameId for the activity is stored instead.
            if (TextUtils.isEmpty(settings.getGameId())) {
                settings.setGameId(AppUtils.getGameId(activity));
            }
        }
    };

    /**
     * A failed track request dismisses the dialog at once. The cached track.tordeRio, if present,
     * then supplies languages, gaId and gameId the same way a live response would.
     */
    Response.ErrorListener trackErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logRequest(activity, "Track request error");
            error.printStackTrace();

            // downloadLanguagesAsync, reached on every path below, calls dismiss on this dialog
            // again when its background step ends.
            loadingDialog.dismiss();

            // fall back to the last saved track response
            try {
                final String trackFileContent = AppUtils.readEncryptedFile(activity.getPackageName(), "track.tordeRio");
                // An empty or missing cache falls to the else branch. There the stored languages
                // are reused and a toast shows the localized request_error text for localeKey.
                if (!TextUtils.isEmpty(trackFileContent)) {
                    try {
                        JSONObject jsonObject = new JSONObject(trackFileContent);
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        JSONArray trackLangs = jsonData.getJSONArray("languages");
                        downloadLanguagesAsync(trackLangs);
                        settings.setGaId(JsonParser.getStringOr(jsonData, "gaId", ""));
                        settings.setGameId(JsonParser.getStringOr(jsonData, "gameId", ""));
                    } catch (JSONException e) {
                        downloadLanguagesAsync(null);
                        e.printStackTrace();
                    }
                } else {
                    downloadLanguagesAsync(null);
                    Toast.makeText(activity, daoManager.getStringByKey("request_error", localeKey),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                downloadLanguagesAsync(null);
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(settings.getGameId())) {
                settings.setGameId(AppUtils.getGameId(activity));
            }
        }
    };

    /**
     * Saves the subscription JSON as subs.torderio for loadSubscription, then broadcasts the topic
     * names on the subscribe action. If status is false or errorCode is non-zero, the cache is
     * left alone and nothing is sent.
     */
    Response.Listener<JSONObject> subscriptionSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logRequest(activity, "Subsciption request success");
            Logger.log(response.toString());
            boolean status = JsonParser.getBoolean(response, STATUS_KEY);
            int errorCode = JsonParser.getInt(response, ERROR_CODE_KEY);
            if (status && errorCode == 0) {
                AppUtils.writeEncryptedFile(activity.getPackageName(), response.toString(), "subs.torderio");

                Subscription subscription = JsonParser.parseSubscription(response);
                Intent intent = new Intent("com.torderio.android.services.subscribe");
                ArrayList<Subscription.SubscribeTopic> channels = subscription.topics;
                ArrayList<String> topicsList = new ArrayList<String>();
                // Only topicName is forwarded. For topics A and B, the subscribeTopics extra holds
                // [A, B] in the order the response lists them.
                for (Subscription.SubscribeTopic topic : channels) {
                    topicsList.add(topic.topicName);
                }
                Bundle extra = new Bundle();
                extra.putStringArrayList("subscribeTopics", topicsList);
                intent.putExtras(extra);
                activity.sendBroadcast(intent);
            }
        }
    };

    /**
     * The failure is only logged. Nothing is retried, and subs.torderio keeps its previous
     * content.
     */
    Response.ErrorListener subscriptionErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logRequest(activity, "Subscription request error");
            error.printStackTrace();
        }
    };

    /**
     * Score results are only logged. The caller of submitScore gets no success or error signal.
     */
    private Response.Listener<JSONObject> submitScoreSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject result) {
            Logger.logRequest(activity, "Submit score request success");
            Logger.log(result.toString());
        }
    };

    private Response.ErrorListener submitScoreErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logRequest(activity, "Submit score request error");
            error.printStackTrace();
        }
    };

    /**
     * Entry point. When settings hold no device id, it chooses a login path from the extras JSON.
     * An email without require_update_password starts a token exchange whose listener saves the
     * session and then calls initialize. Otherwise username and access_token are stored as the
     * login token and initialize runs right away. When a device id is already stored, the extras
     * are ignored.
     */
    public TordeRioSDK initTordeRioSDK(Activity activity, String[] modules, String extras) {
        this.activity = activity;
        this.modules = modules;
        this.daoManager = DaoManager.getInstance(this.activity);
        this.apiClient = ApiClient.getInstance().init(activity);
        this.settings = AppSettings.getInstance().init(activity);

        // Persisted values are loaded before getDeviceId is read, so a stored device id skips the
        // extras handling below.
        settings.load();
        register(activity);
        deviceId = settings.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            try {
                // Malformed extras, or a missing access_token or username key, throw
                // JSONException. It is only logged, so neither initialize nor the token exchange
                // runs.
                JSONObject jsonObject = new JSONObject(extras);
                String email = "";
                boolean requireUpdatePassword = false;
                if (jsonObject.has("email"))
                    email = jsonObject.getString("email");
                if (jsonObject.has("require_update_password"))
                    requireUpdatePassword = jsonObject.getBoolean("require_update_password");
                // Example: {"email":"a@b","access_token":"t"} takes the exchange path. Adding
                // "require_update_password":true, or leaving email empty, takes the direct path,
                // which also needs a username key.
                if (!TextUtils.isEmpty(email) && !requireUpdatePassword) {
                    settings.setRequireUpdatePassword(false);
                    settings.setEmail(email);
                    String accessToken = jsonObject.getString("access_token");

                    // Blocks input until accessTokenSuccessListener or accessTokenErrorListener
                    // dismisses it.
                    loadingDialog = new LoadingDialog(activity);
                    loadingDialog.disableCancel();
                    loadingDialog.show();

                    apiClient.getTordeRioAccessToken(accessToken,
                            accessTokenSuccessListener, accessTokenErrorListener);
                } else {
                    settings.setRequireUpdatePassword(requireUpdatePassword);
                    settings.setEmail(email);
                    settings.setUsername(jsonObject.getString("username"));
                    settings.setLoginToken(jsonObject.getString("access_token"));
                    settings.save();

                    initialize(activity, modules);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            initialize(activity, modules);
        }

        return this;
    }


    /**
     * Initialize TordeRioSDK
     */
    public TordeRioSDK initialize(Activity activity, String[] modules) {
        // The activity and core helpers are reassigned on every call so that listeners use the
        // newest activity. register does nothing after its first successful call.
        this.activity = activity;
        this.modules = modules;
        this.daoManager = DaoManager.getInstance(activity);
        register(activity);

        try {
            // SdkConstants is set up from the package name before the API client and settings are
            // initialized.
            SdkConstants.init(activity.getPackageName());
            this.apiClient = ApiClient.getInstance().init(activity);
            this.settings = AppSettings.getInstance().init(activity);
            localeKey = settings.getLocaleKey();
            deviceId = settings.getDeviceId();
            // With no stored device id, the value from AppUtils.getApiKey is sent as the id in the
            // track request.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = AppUtils.getApiKey(activity);
            }

            // Stays on screen until downloadLanguagesAsync or the track error listener dismisses
            // it.
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.disableCancel();
            loadingDialog.show();

            imageDao = daoManager.getImageDao();
            // The image table is filled only when it is empty. Reading and parsing run on a
            // background thread, and the track request follows on the UI thread. When rows already
            // exist, tracking starts at once, and in that case with an empty tag instead of TAG.
            if (imageDao.count() <= 0) {
                Task.callInBackground(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return readImagesResource();
                    }
                }).continueWithTask(new Continuation<String, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<String> task) throws Exception {
                        Logger.log("save images");
                        // entries are separated by "|||", name and value by "|"
                        String content = task.getResult();
                        // Example: the joined text "a|1|||b|2" splits into "a|1" and "b|2", then
                        // each splits into name and value, giving images a=1 and b=2. An entry
                        // with no single "|" has no index 1, so the read throws and this step
                        // fails.
                        String[] arrays = content.split("\\|{3}");
                        for (String entry : arrays) {
                            String[] subArrays = entry.split("\\|");
                            Image image = new Image();
                            image.setName(subArrays[0]);
                            image.setValue(subArrays[1]);
                            imageDao.insertOrReplace(image);
                        }
                        return null;
                    }
                }).continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        // continueWith runs whether or not the save step failed, so tracking is
                        // sent even when the images could not all be stored.
                        apiClient.track(TAG, deviceId,
                                trackSuccessListener, trackErrorListener);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            } else {
                apiClient.track("", deviceId,
                        trackSuccessListener, trackErrorListener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return this;
    }

    // Before the token exchange too, so that its Welcome event finds this subscriber
    private void register(Activity activity) {
        // The receiver writes the userId it receives into settings. The EventBus registration lets
        // the onEventMainThread methods below receive events.
        if (!receiverRegistered) {
            userReceiver = new CheckUserReceiver();
            activity.registerReceiver(userReceiver, new IntentFilter("com.ralbetec.torderio.checkUser"));
            EventBus.getDefault().register(this);
            receiverRegistered = true;
        }
    }

    /**
     * Stops the floating button's sensor and drops the button, so the next startSdkServices builds
     * a new one. The receivers are unregistered through the stored activity. Because of the guard,
     * a second call does nothing.
     */
    public void destroy() {
        if (floatingButton != null) {
            floatingButton.stopSensor();
            floatingButton.removeAllViews();
            floatingButton = null;
        }

        if (receiverRegistered) {
            activity.unregisterReceiver(userReceiver);
            EventBus.getDefault().unregister(this);
            receiverRegistered = false;
        }
    }

    /**
     * Submit score when a user is logged in
     *
     * @param boardId Leader board id.
     * @param score   Your score.
     */
    public void submitScore(String boardId, float score) {
        // Sends the score with the current time in milliseconds, but only when settings report a
        // logged-in user. Otherwise nothing is sent and no callback fires.
        if (settings.isLoggedIn()) {
            apiClient.submitScore(TAG, boardId, score, System.currentTimeMillis(),
                    submitScoreSuccessListener, submitScoreErrorListener);
        }
    }

    /**
     * Open TordeRioSDK home dialog
     */
    public void showHome() {
        // Opens TordeRioActivity with the dialog type as an extra, then posts HideSDKButton, which
        // this instance receives on the main thread to hide the floating button. Without a login,
        // a toast is shown on the UI thread instead.
        if (settings.isLoggedIn()) {
            Intent intent = new Intent(activity, TordeRioActivity.class);
            intent.putExtra("com.torderio.android.DialogType", "HOME");
            activity.startActivity(intent);
            EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ColoredToast(activity, "You need login first").show();
                }
            });
        }
    }

    /**
     * Open TordeRioSDK chat dialog
     */
    public void showChat() {
        // Same flow as showHome, with the CHAT dialog type.
        if (settings.isLoggedIn()) {
            Intent intent = new Intent(activity, TordeRioActivity.class);
            intent.putExtra("com.torderio.android.DialogType", "CHAT");
            activity.startActivity(intent);
            EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ColoredToast(activity, "You need login first").show();
                }
            });
        }
    }

    /**
     * Open TordeRioSDK leader board dialog
     */
    public void showLeaderBoard() {
        // Same flow as showHome, with the LEADERBOARD dialog type.
        if (settings.isLoggedIn()) {
            Intent intent = new Intent(activity, TordeRioActivity.class);
            intent.putExtra("com.torderio.android.DialogType", "LEADERBOARD");
            activity.startActivity(intent);
            EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ColoredToast(activity, "You need login first").show();
                }
            });
        }
    }

    public void enableLogout(boolean isEnableLogout) {
        settings.setEnableLogout(isEnableLogout);
    }

    /**
     * Shows a blocking dialog and sends the logout request. logoutSuccessListener or
     * logoutErrorListener dismisses the dialog.
     */
    public void logoutTordeRio() {
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.disableCancel();
        loadingDialog.show();

        apiClient.logout(TAG, logoutSuccessListener, logoutErrorListener);
    }

    @SuppressWarnings("unused")
    private void setModules(String[] modules) {
        this.modules = modules;
    }

    @SuppressWarnings("unused")
    private String[] getModules() {
        return this.modules;
    }

    /**
     * ========== Event Receiver ==========
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(TordeRioEvent.ShowSDKButton event) {
        // EventBus finds these handlers by the onEventMainThread name and the parameter type and
        // calls them on the main thread. Renaming one or changing its parameter stops delivery.
        showTordeRioButton();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(TordeRioEvent.HideSDKButton event) {
        hideTordeRioButton();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(TordeRioEvent.Welcome event) {
        // Shows the popup with the name and avatar that saveSession posts after a successful token
        // exchange.
        new WelcomePopup(activity, event.getName(), event.getAvatar());
    }
    /**
     * ========== End EventReceiver Handler ==========
     */

    private void startSdkServices(Activity activity) {

        // Runs on the UI thread once languages are stored. ChatService is started every time,
        // while the floating menu is built only when no floatingButton exists yet.
        activity.startService(new Intent(activity, ChatService.class));

        // Whether the package named here is installed decides which branch below runs and whether
        // the checkUser broadcast is sent.
        if (AppUtils.isPackageInstalled(activity, "com.ralbetec.torderio")) {
            activity.sendBroadcast(new Intent("com.torderio.android.checkUser"));
        }
        Logger.logInfo(activity, "Start SDK Service");

        if (AppUtils.isPackageInstalled(activity, "com.ralbetec.torderio")) {
            // The cached topics are broadcast without waiting for the fresh request. If the fresh
            // request succeeds, subscriptionSuccessListener broadcasts again with the new list.
            Subscription subscription = loadSubscription();
            apiClient.getSubscriptions(TAG, subscriptionSuccessListener, subscriptionErrorListener);

            if (subscription != null) {
                Intent intent = new Intent("com.torderio.android.services.subscribe");
                ArrayList<Subscription.SubscribeTopic> channels = subscription.topics;
                ArrayList<String> topicsList = new ArrayList<String>();
                for (Subscription.SubscribeTopic topic : channels) {
                    topicsList.add(topic.topicName);
                }
                Bundle extra = new Bundle();
                extra.putStringArrayList("subscribeTopics", topicsList);
                intent.putExtras(extra);
                activity.sendBroadcast(intent);
            }
        } else {
            // Without that package, the SDK instead broadcasts its own package name on the
            // check.otherservices action.
            Intent startLoginIntent = new Intent("com.torderio.android.check.otherservices");
            startLoginIntent.putExtra("packageName", activity.getPackageName());
            activity.sendBroadcast(startLoginIntent);

            Logger.logInfo(activity, "Check other services running");
        }


        // Menu order is fixed as HOME, then CHAT, then LEADERBOARD, whatever the order of the
        // modules array. Each matching entry adds one button, so a repeated "CHAT" adds two chat
        // buttons.
        if (floatingButton == null) {
            floatingButton = new SdkFloatingButton(activity);

            SdkNavButton homeButton = new SdkNavButton(activity, "HOME");
            floatingButton.addItem(homeButton);
            for (String module : this.modules) {
                if (module.equals("CHAT")) {
                    SdkNavButton chatButton = new SdkNavButton(activity, "CHAT");
                    floatingButton.addItem(chatButton);
                }
            }
            for (String module : this.modules) {
                if (module.equals("LEADERBOARD")) {
                    SdkNavButton rankingButton = new SdkNavButton(activity, "LEADERBOARD");
                    floatingButton.addItem(rankingButton);
                }
            }

            floatingButton.buildMenu();
        }
    }

    /**
     * Reads the whole images resource into one string and drops line breaks, so the lines "a|1||"
     * and "|b|2" become "a|1|||b|2". Mode 0 resolves "images" relative to this class's package on
     * the class path, and mode 1 reads it from the app assets. A read error is logged, and
     * whatever was read so far is returned, which may be empty.
     */
    final String readImagesResource() {
        StringBuilder buf = new StringBuilder();
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            if (resourceMode == 0) {
                is = this.getClass().getResourceAsStream("images");
            } else if (resourceMode == 1) {
                is = activity.getAssets().open("images");
            }
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String temp;
            while ((temp = br.readLine()) != null) {
                buf.append(temp);
            }
        } catch (Exception e) {
            Logger.log(e.getMessage());
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                }

                if (is != null) {
                    is.close();
                }

                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        return buf.toString();
    }


    /**
     * The same fill-then-track chain as the empty-table branch of initialize. It needs imageDao,
     * apiClient and deviceId already set by initialize.
     */
    private void preloadImages() {
        Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return readImagesResource();
            }
        }).continueWithTask(new Continuation<String, Task<Void>>() {
            @Override
            public Task<Void> then(Task<String> task) throws Exception {
                Logger.log("save images");
                // entries are separated by "|||", name and value by "|"
                String content = task.getResult();
                String[] arrays = content.split("\\|{3}");
                for (String entry : arrays) {
                    String[] subArrays = entry.split("\\|");
                    Image image = new Image();
                    image.setName(subArrays[0]);
                    image.setValue(subArrays[1]);
                    imageDao.insertOrReplace(image);
                }
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                apiClient.track(TAG, deviceId,
                        trackSuccessListener, trackErrorListener);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Returns the cached subscription at once and refreshes it in the background. The refreshed
     * result reaches others only through the subscribe broadcast.
     */
    private Subscription requestSubscription() {
        Subscription subscription = loadSubscription();
        apiClient.getSubscriptions(TAG, subscriptionSuccessListener, subscriptionErrorListener);
        return subscription;
    }

    /**
     * Returns null when subs.torderio is missing, empty, or fails to decrypt or parse. Any
     * exception is logged, not thrown.
     */
    final Subscription loadSubscription() {
        Subscription subscription = null;
        try {
            String subscriptionContent = AppUtils.readEncryptedFile(activity.getPackageName(), "subs.torderio");
            if (!TextUtils.isEmpty(subscriptionContent)) {
                subscription = JsonParser.parseSubscription(new JSONObject(subscriptionContent));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return subscription;
    }

    /**
     * Stores the userId extra in settings. A broadcast without that extra passes null on, since
     * getStringExtra returns null for a missing key.
     */
    private class CheckUserReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("onReceive: " + intent.getStringExtra("userId"));
            String userId = intent.getStringExtra("userId");
            settings.setCheckedUserId(userId);
        }
    }

    /**
     * Runs on a background thread. A null array means reset: the languages already in the database
     * are added again, and their strings are loaded again with reset set. Otherwise the parsed
     * list is stored. A StringsLoader starts only for languages that have a download URL and pass
     * checkLangExists.
     */
    private void saveLanguages(JSONArray resTrackLangs) {
        boolean reset = false;
        if (resTrackLangs == null) {
            reset = true;
        }
        List<Language> languageList = reset ? daoManager.getListLanguage() : JsonParser.parseLanguages(resTrackLangs);
        daoManager.addLanguageToDB(languageList);
        for (Language language : languageList) {
            if (!TextUtils.isEmpty(language.getDownloadUrl())) {
                if (daoManager.checkLangExists(language.getCode())) {
                    new StringsLoader(activity, language.getCode(), reset).execute(new String[]{language.getDownloadUrl()});
                }
            }
        }
    }

    /**
     * Stores languages in the background, then on the UI thread dismisses the dialog and starts
     * the services. continueWith runs even if saveLanguages threw, so startup still reaches
     * startSdkServices.
     */
    private void downloadLanguagesAsync(final JSONArray resTrackLangs) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                saveLanguages(resTrackLangs);
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                loadingDialog.dismiss();

                startSdkServices(activity);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Accepts only a response with status true and errorCode 0. The raw JSON goes to
     * session.tordeRio, an optional nested token object is written to SdkConstants.FILE_USER, and
     * the torderio fields are copied into settings before the Welcome and FinishTordeRioActivity
     * events are posted.
     */
    private void saveSession(JSONObject response) {
        boolean status = JsonParser.getBoolean(response, STATUS_KEY);
        int errorCode = JsonParser.getInt(response, ERROR_CODE_KEY);
        String error = JsonParser.getStringOr(response, "error", "Error");

        // Example: status true with errorCode 0 is saved. Status false, or errorCode 3, shows the
        // response's error text in a toast, or "Error" when the response has none.
        if (status && errorCode == 0) {
            AppUtils.writeEncryptedFile(activity.getPackageName(), response.toString(), "session.tordeRio");
            JSONObject data = JsonParser.getJsonObject(response, "data");
            if (data.has("ralbetec")) {
                JSONObject tokens = JsonParser.getJsonObject(data, "ralbetec");
                AppUtils.overwriteEncryptedFile(tokens.toString(),
                        SdkConstants.FILE_USER);
            }

            JSONObject tordeRio = JsonParser.getJsonObject(data, "torderio");
            settings.setAccessToken(JsonParser.getStringOr(tordeRio, "access_token", ""));
            settings.setUserId(JsonParser.getStringOr(tordeRio, "userId", ""));
            settings.setExpiresIn(JsonParser.getStringOr(tordeRio, "expires_in", ""));
            settings.setFullName(JsonParser.getStringOr(tordeRio, "fullname", ""));
            settings.setAvatar(JsonParser.getStringOr(tordeRio, "avatar", ""));
            // Values missing from the torderio object are stored as empty strings, not left at
            // their old values.
            settings.save();
            settings.setGuest(false);

            // subscription values are read here but not used
            JSONObject subs = JsonParser.getJsonObject(tordeRio, "subscription");
            final String host = JsonParser.getStringOr(subs, "host", "");
            final int port = JsonParser.getInt(subs, "port");
            final String algorithm = JsonParser.getStringOr(subs, "encrypt", "");
            final String channel = JsonParser.getStringOr(subs, "clientId", "");
            final String pubKey = JsonParser.getStringOr(subs, "publicKey", "");

            EventBus.getDefault().post(new TordeRioEvent.Welcome(settings.getFullName(), settings.getAvatar()));
            EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
        } else {
            new ColoredToast(activity, error).show();
        }

    }

    /**
     * Saves settings, which already hold the email set before the request, dismisses the dialog
     * and stores the session. initialize then runs whether or not saveSession accepted the
     * response.
     */
    private Response.Listener<JSONObject> accessTokenSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logRequest(activity, "convert accessToken request success");
            settings.save();
            loadingDialog.dismiss();

            saveSession(response);
            initialize(activity, modules);
        }
    };

    /**
     * The SDK stays uninitialized. Only a toast with the localized request_error text appears,
     * using the locale key from settings because localeKey is set only inside initialize.
     */
    private Response.ErrorListener accessTokenErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            Logger.logRequest(activity, "convert accessToken request error");
            loadingDialog.dismiss();
            Toast.makeText(activity, daoManager.getStringByKey("request_error", settings.getLocaleKey()),
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Handles the response like logoutSuccessListener, then calls initTordeRioSDK with the given
     * extras so that a new login runs. This happens even when the response reports a failure. If
     * the request itself fails, only logoutErrorListener runs and there is no re-initialization.
     */
    private void logoutAndReinitialize(final String extras) {
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.disableCancel();
        loadingDialog.show();

        apiClient.logout(TAG, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resObj) {
                Logger.logRequest(activity, "Logout request success");
                Logger.log(resObj.toString());
                loadingDialog.dismiss();

                boolean status = JsonParser.getBoolean(resObj, STATUS_KEY);
                int errorCode = JsonParser.getInt(resObj, ERROR_CODE_KEY);
                String message = JsonParser.getStringOr(resObj, "message", "Logout error");
                if (status && errorCode == 0) {
                    // Clears settings and deletes every cached file, including the track and
                    // subscription copies that the error paths fall back to.
                    settings.clear();

                    final String pkgName = activity.getPackageName();
                    AppUtils.deleteFile(pkgName, "track.tordeRio");
                    AppUtils.deleteFile(pkgName, "session.tordeRio");
                    AppUtils.deleteFile(pkgName, "user.tordeRio");
                    AppUtils.deleteFile(pkgName, "subs.torderio");
                    AppUtils.deleteFile(pkgName, "game.tordeRio");

                } else {
                    new ColoredToast(activity, "Error: " + message).show();
                }

                hideTordeRioButton();
                // Dropping the reference makes the next startSdkServices build a fresh menu.
                floatingButton = null;

                initTordeRioSDK(activity, modules, extras);
            }
        }, logoutErrorListener);
    }

    /**
     * Logout TordeRioSDK Reset all data
     */
    private Response.Listener<JSONObject> logoutSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject resObj) {
            Logger.logRequest(activity, "Logout request success");
            Logger.log(resObj.toString());
            loadingDialog.dismiss();

            boolean status = JsonParser.getBoolean(resObj, STATUS_KEY);
            int errorCode = JsonParser.getInt(resObj, ERROR_CODE_KEY);
            String message = JsonParser.getStringOr(resObj, "message", "Logout error");
            // The cached track file is removed too, so a later failed track request finds no
            // fallback and shows request_error.
            if (status && errorCode == 0) {
                settings.clear();

                final String pkgName = activity.getPackageName();
                AppUtils.deleteFile(pkgName, "track.tordeRio");
                AppUtils.deleteFile(pkgName, "session.tordeRio");
                AppUtils.deleteFile(pkgName, "user.tordeRio");
                AppUtils.deleteFile(pkgName, "subs.torderio");
                AppUtils.deleteFile(pkgName, "game.tordeRio");

            } else {
                new ColoredToast(activity, "Error: " + message).show();
            }

            // The button is hidden and its reference dropped even when the server reports a
            // failure.
            hideTordeRioButton();
            floatingButton = null;
        }
    };

    /**
     * Nothing is cleared after a failed logout request, so local settings and cached files remain.
     */
    private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logRequest(activity, "Logout request error");
            error.printStackTrace();
            loadingDialog.dismiss();
            new ColoredToast(activity, "Logout error!").show();
        }
    };

    /**
     * This and the button methods below do nothing until startSdkServices has created
     * floatingButton.
     */
    public void hideTordeRioButton() {
        if (floatingButton != null) {
            floatingButton.hideButton();
        }
    }

    public void showTordeRioButton() {
        if (floatingButton != null) {
            floatingButton.showButton();
        }
    }

    public void setTordeRioButtonDraggable(boolean draggable) {
        if (floatingButton != null) {
            floatingButton.setMovable(draggable);
        }
    }

    public void setTordeRioButtonPosition(int x, int y) {
        if (floatingButton != null) {
            floatingButton.setPosition(x, y);
        }
    }

    /**
     * Passes the raw response JSON to the callback when status is true and errorCode is 0, and the
     * response's message otherwise. Keys are read directly here, so a missing status, errorCode or
     * message key throws and ends in the localized request_error text, the same as a transport
     * error.
     */
    public void getUserInfo(final TordeRioUserInfoCallback callback) {
        apiClient.getUserProfile("", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    final boolean status = response.getBoolean("status");
                    final int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        callback.onGetUserInfoSuccess(response.toString());
                    } else {
                        callback.onGetUserInfoError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onGetUserInfoError(daoManager.getStringByKey("request_error", localeKey));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                callback.onGetUserInfoError(daoManager.getStringByKey("request_error", localeKey));
            }
        });
    }

    /**
     * Handles results the same way as getUserInfo. type and gameId go to getBuddies unchanged.
     */
    public void getFriendList(int type, String gameId, final TordeRioFriendListCallback callback) {
        apiClient.getBuddies(type, gameId, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final boolean status = response.getBoolean("status");
                            final int errorCode = response.getInt("errorCode");
                            if (status && errorCode == 0) {
                                callback.onGetFriendListSuccess(response.toString());
                            } else {
                                callback.onGetFriendListError(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onGetFriendListError(daoManager.getStringByKey("request_error", localeKey));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        callback.onGetFriendListError(daoManager.getStringByKey("request_error", localeKey));
                    }
                }
        );
    }
}
