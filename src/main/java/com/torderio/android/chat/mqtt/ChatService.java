/*
 * Runs a background Android service that keeps one MQTT client open for chat traffic and talks to
 * the rest of the app through permission-guarded broadcasts that carry an integer msgtype and
 * string arguments. Every way in leads to fetchSubscription when the network is up: a start
 * intent, a reconnect alarm, regained connectivity or a lost connection. The API response
 * listeners then call connect, which builds TLS material when the subscription asks for ssl,
 * creates the client and runs the handshake on a background task. Incoming messages pass through
 * ConnectionCallback to the shared message handler and are then rebroadcast. A check, running and
 * subscribe broadcast exchange lets a copy of this service in another package receive this copy's
 * topic list, after which this copy shuts down.
 */
package com.torderio.android.chat.mqtt;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.api.ApiClient;
import bolts.Task;
import com.torderio.android.core.util.AppConstants;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.NetworkUtils;
import com.android.volley.Response;

import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class ChatService extends Service {

    /**
     * Set true when connect starts, even before the broker answers, and false in shutdown;
     * volatile so reads from other threads see the latest write.
     */
    public volatile boolean                running             = false;
    public static final String             ACTION_KEEP_ALIVE   = "com.ralbetec.torderio.ACTION_KEEP_ALIVE";
    public static final String             ACTION_START        = "com.ralbetec.torderio.ACTION_START";
    /**
     * Action of every broadcast built by broadcastMessage, and the only action the message
     * receiver listens for.
     */
    public static final String             ACTION_MESSAGE      = "com.ralbetec.torderio.MESSAGE";
    /**
     * Used only for the alarm intents built by scheduleReconnect and cancelReconnect, and matched
     * in onStartCommand.
     */
    private static final String            ACTION_RECONNECT    = "com.ralbetec.torderio.RECONNECT";

    /**
     * Values written into the msgtype field of outgoing broadcasts; receivers tell messages apart
     * by these numbers, so each must stay distinct.
     */
    public static final int                MSG_STOP            = 5;
    public static final int                MSG_CONNECT         = 6;
    public static final int                MSG_DISCONNECT      = 7;
    public static final int                MSG_RECONNECT       = 8;

    public static final int                MSG_CONNECTING      = 9;
    public static final int                MSG_CONNECTED       = 10;
    public static final int                MSG_CONNECT_FAILED  = 11;
    public static final int                MSG_CONNECTION_LOST = 12;
    public static final int                MSG_MESSAGE_RECEIVED = 13;
    public static final int                MSG_MESSAGE_SENT    = 14;
    public static final int                MSG_SUBSCRIPTION_ACK = 15;
    public static final int                MSG_SERVICE_STATE   = 26;
    public static final int                MSG_STATUS          = 16;
    public static final int                MSG_ERROR           = 17;
    public static final int                MSG_MESSAGE_SEND_FAILED = 18;
    public static final int                MSG_TOPIC_ERROR     = 19;
    public static final int                MSG_RESTART         = 27;
    public static final int                MSG_START           = 28;

    public static final int                MSG_30              = 30;
    public static final int                MSG_31              = 31;
    public static final int                MSG_32              = 32;
    public static final int                MSG_33              = 33;

    public static final int                MSG_SUBSCRIBE       = 21;
    public static final int                MSG_UNSUBSCRIBE     = 22;
    public static final int                MSG_SEND_MESSAGE    = 23;

    public static final int                MSG_CONNECTIVITY_CHANGED      = 20;
    public static final int                MSG_KEEP_ALIVE      = 24;
    public static final int                MSG_PING            = 25;

    static final String TAG   = ChatService.class.getSimpleName();

    ConversationManager         conversationManager;
    /**
     * Null means there is no client; isMqttConnected, retryConnection and disconnectMqtt all
     * branch on this.
     */
    IMqttAsyncClient            mqttClient;
    public long                 startTime;
    Context                     context;

    MqttMessageHandler           sdkMessageHandler;
    private AppSettings          sessionInfo;
    private ApiClient            requestManager;
    private MainBroadcastReceiver messageReceiver;
    private boolean receiverRegistered;
    private ActionReceiver       actionReceiver;

    /**
     * Cleared when the connection is lost and handed over whole in the subscribe broadcast when
     * another package's copy answers.
     */
    ArrayList<String>           subscribedTopics    = new ArrayList<String>();
    int retryCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so callers reach the service only through start intents and
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        // The service itself serves as the context for receivers, alarms and certificate assets.
        context = ChatService.this;
        startTime = System.currentTimeMillis();
        // The settings and API client singletons are initialised first because the message handler
        // is given sessionInfo.
        sessionInfo = AppSettings.getInstance().init(this);
        requestManager = ApiClient.getInstance().init(this.context);
        sdkMessageHandler = MqttMessageHandler.getInstance().init(context, sessionInfo);

        // The flag stops the message receiver being registered twice; MSG_START tells listeners
        // the service is up.
        if (!receiverRegistered) {
            messageReceiver = new ChatServiceMessageReceiver(this);
            registerReceiver(messageReceiver,new IntentFilter(ACTION_MESSAGE), AppConstants.BROADCAST_PERMISSION, null);
            receiverRegistered = true;
            broadcastMessage(MSG_START, null, null);
        }

        actionReceiver = new ActionReceiver();
        IntentFilter subscribeFilter = new IntentFilter();
        subscribeFilter.addAction("com.torderio.android.services.subscribe");
        subscribeFilter.addAction("com.torderio.android.check.otherservices");
        subscribeFilter.addAction("com.torderio.android.services.running");
        subscribeFilter.addAction("com.torderio.android.services.main");
        registerReceiver(actionReceiver, subscribeFilter, AppConstants.BROADCAST_PERMISSION, null);

        // Registered without a permission because the connectivity change comes from the system.
        registerReceiver(connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        conversationManager = ConversationManager.getInstance(context);
    }

    /**
     * Repeats the receiver setup from onCreate; only the message receiver is guarded by
     * receiverRegistered, while a new ActionReceiver is built and registered on every call.
     */
    private void registerReceivers() {
        if (!receiverRegistered) {
            messageReceiver = new ChatServiceMessageReceiver(this);
            registerReceiver(messageReceiver,new IntentFilter(ACTION_MESSAGE), AppConstants.BROADCAST_PERMISSION, null);
            receiverRegistered = true;
            broadcastMessage(MSG_START, null, null);
        }

        actionReceiver = new ActionReceiver();
        IntentFilter subscribeFilter = new IntentFilter();
        subscribeFilter.addAction("com.torderio.android.services.subscribe");
        subscribeFilter.addAction("com.torderio.android.check.otherservices");
        subscribeFilter.addAction("com.torderio.android.services.running");
        subscribeFilter.addAction("com.torderio.android.services.main");
        registerReceiver(actionReceiver, subscribeFilter, AppConstants.BROADCAST_PERMISSION, null);
    }

    /**
     * The message id comes from arg1 of a broadcast bundle; status 0 is stored for a sent message
     * and 2 for a failed one.
     */
    void markMessageSent(Bundle bundle){
        String id = bundle.getString("arg1");
        conversationManager.updateMessage(id, 0);
    }

    void markMessageFailed(Bundle bundle){
        String id = bundle.getString("arg1");
        conversationManager.updateMessage(id, 2);
    }

    /**
     * The result arrives asynchronously; nothing connects until the success listener, which holds
     * this service, calls back with a Subscription.
     */
    final void fetchSubscription() {
        Log.d(TAG, "tryFreshConnect");
        requestManager.getSubscriptions("", createSuccessListener(), createErrorListener());
    }

    private Response.Listener<JSONObject> createSuccessListener(){
        return new ChatServiceSubscriptionResponseListener(this);
    }

    private Response.ErrorListener createErrorListener(){
        return new ChatServiceErrorResponseListener(this);
    }

    /**
     * START_STICKY makes the system restart a killed service with a null intent, which is why the
     * null branch also fetches. All four accepted cases do the same thing; any other action is
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log.d(TAG, "intent = null");
            if (isNetworkAvailable()) {
                fetchSubscription();
            }
        } else if (intent.getAction() == null) {
            Log.d(TAG, "intent action = null");
            if (isNetworkAvailable()) {
                fetchSubscription();
            }
        } else if (intent.getAction().equals(ACTION_RECONNECT)) {
            if (isNetworkAvailable()) {
                fetchSubscription();
            }
        } else if (intent.getAction().equalsIgnoreCase(ACTION_START)) {
            if (isNetworkAvailable()) {
                fetchSubscription();
            }
        }
        return START_STICKY;
    }

    /**
     * Handshake between copies in different packages: A sends check, B answers running, A sends
     * subscribe with its topics and shuts down, and B resubscribes them.
     */
    private final class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.torderio.android.check.otherservices")) {
                // A check sent from this same package is ignored, so the service never answers
                // itself.
                if (context.getPackageName().equals(intent.getStringExtra("packageName"))) {
                    Log.d(TAG, "ACTION_CHECK_OTHER_SERVICE_RUNNING from same application");
                } else {
                    Log.d(TAG, "request Check other services running");
                    // The received intent is reused, so its other extras travel with the reply.
                    intent.setAction("com.torderio.android.services.running");
                    intent.putExtra("isRunning", true);
                    intent.putExtra("packageName", context.getPackageName());
                    sendBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
                }

            } else if ((intent.getAction().equalsIgnoreCase("com.torderio.android.services.running") ||
                    intent.getAction().equalsIgnoreCase("com.torderio.android.services.main"))
                    && !context.getPackageName().equals(intent.getStringExtra("packageName"))) {

                Log.d(TAG, "send request subscribe");
                // The reply carries this copy's topics. This service then shuts down, so only the
                // other package's copy goes on serving those topics.
                intent.setAction("com.torderio.android.services.subscribe");
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("subscribeTopics", subscribedTopics);
                intent.putExtras(bundle);
                sendBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
                shutdown();

            } else if (intent.getAction().equalsIgnoreCase("com.torderio.android.services.subscribe")) {
                Bundle bundle = intent.getExtras();
                // A missing bundle or a missing list means nothing is subscribed.
                ArrayList<String> subscribeList = bundle == null ? null : bundle.getStringArrayList("subscribeTopics");
                if (subscribeList != null) {
                    for (String topicName: subscribeList) {
                        // Each topic goes out as a MSG_SUBSCRIBE broadcast with arg2 "1" rather
                        // than a direct call on the client.
                        broadcastMessage(MSG_SUBSCRIBE, topicName, "1");
                    }
                }
            }
        }
    }

    /**
     * Sends nothing unless the client is connected and the subscription defines a will. The will's
     * topic and payload are broadcast as MSG_KEEP_ALIVE instead of being published directly.
     */
    synchronized void publishWill(Subscription subscription) {
        if (isMqttConnected() && subscription.will != null) {
            broadcastMessage(MSG_KEEP_ALIVE, subscription.will.topic, subscription.will.payload);
        }
    }

    final boolean isMqttConnected() {
        // A null client counts as not connected.
        return mqttClient == null ? false : mqttClient.isConnected();
    }

    private boolean isNetworkAvailable() {
        return NetworkUtils.getNetworkType(context) != NetworkUtils.TYPE_NONE;
    }

    /**
     * The client is disconnected and dropped before stopSelf, so a later onDestroy call finds
     * mqttClient null and skips the disconnect.
     */
    final void shutdown() {
        disconnectMqtt();
        running = false;
        stopSelf();
    }

    final void disconnectMqtt() {
        if (mqttClient != null) {
            try {
                IMqttToken endSession = mqttClient.disconnect();
                // Blocks the calling thread for up to 3000 ms while the broker session ends.
                endSession.waitForCompletion(3000);
                if (endSession.isComplete()) {
                    Log.d(TAG, "MQTT disconnected");
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
            // The reference is dropped whether the disconnect completed, timed out or threw, so
            // later callers see no client.
            mqttClient = null;
        }
    }

    /**
     * Every outgoing event passes through here. For example, broadcastMessage(MSG_CONNECTION_LOST,
     * null, null) sends msgtype 12 with null arg1, arg2 and arg3. Only receivers holding
     * BROADCAST_PERMISSION get it.
     */
    final void broadcastMessage(int msgType, String arg1, String arg2) {
        Intent intent = new Intent(ACTION_MESSAGE);
        Bundle bundle = new Bundle();
        bundle.putInt("msgtype", msgType);
        bundle.putString("arg1", arg1);
        bundle.putString("arg2", arg2);
        bundle.putString("arg3", null);
        intent.putExtras(bundle);
        sendBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        // Starts true so the first connected event triggers a retry and a sync. It is set back to
        // true only by a no-network event. Example: none, then wifi, causes one retry; wifi then
        // mobile with no none between causes nothing.
        boolean syncPending = true;
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            final int type = NetworkUtils.getNetworkType(context);
            final String description = NetworkUtils.getNetworkDescription(context);

            Log.d(TAG, "Connectivity changed: " + description);            
            if (type == NetworkUtils.TYPE_NONE) {
                broadcastMessage(MSG_CONNECTIVITY_CHANGED, null, null);
                // Clearing the client makes the next retryConnection take the immediate fetch path
                // instead of waiting for an alarm.
                mqttClient = null;
                cancelReconnect();
                syncPending = true;
            } else if(syncPending) {
                retryConnection();
                conversationManager.syncMessages();
                syncPending = false;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service destroyed");
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(messageReceiver);
        unregisterReceiver(actionReceiver);
        receiverRegistered = false;
        shutdown();
    }

    private void reconnectIfOnline() {
        if (isNetworkAvailable()) {
            fetchSubscription();
        }
    }

    /**
     * MSG_CONNECTING goes out before any setup. A clean session of false asks the broker to keep
     * this client id's subscriptions and queued messages across reconnects. Failures while reading
     * certificates or building the client are caught below and only logged, so the connect task
     * never starts.
     */
    void connect(Subscription subscription) {
        Log.d(TAG, "doConnect()");
        broadcastMessage(MSG_CONNECTING, null , null);
        running = true;

        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);

        try {
            String protocol = "tcp://";
            // Any encrypt value other than ssl, in any case, leaves a plain tcp connection.
            if (subscription.encrypt.equalsIgnoreCase("ssl")) {
                protocol = "ssl://";
                MqttSslSocketFactoryBuilder sslSocketFactoryBuilder = new MqttSslSocketFactoryBuilder();
                // The provider is needed by the PEMReader calls below. Adding it again on later
                // connects has no effect, because the JCA skips a provider already installed.
                Security.addProvider(new BouncyCastleProvider());

                InputStreamReader caCertReader;
                InputStreamReader clientCertReader;
                InputStreamReader clientKeyReader;
                // Mode 1 reads the files from the app's assets. Otherwise they come from class
                // resources, resolved relative to the package of MqttSslSocketFactoryBuilder.
                if (TordeRioSDK.resourceMode == 1) {
                    // certificates bundled as Android assets
                    caCertReader = new InputStreamReader(context.getAssets().open("ca.crt"));
                    clientCertReader = new InputStreamReader(context.getAssets().open("client.crt"));
                    clientKeyReader = new InputStreamReader(context.getAssets().open("client_pass.mqtt"));
                } else {
                    // certificates bundled as classpath resources
                    caCertReader = new InputStreamReader(sslSocketFactoryBuilder.getClass().getResourceAsStream("ca.crt"));
                    clientCertReader = new InputStreamReader(sslSocketFactoryBuilder.getClass().getResourceAsStream("client.crt"));
                    clientKeyReader = new InputStreamReader(sslSocketFactoryBuilder.getClass().getResourceAsStream("client_pass.mqtt"));
                }

                org.bouncycastle.openssl.PEMReader caPemReader = new org.bouncycastle.openssl.PEMReader(caCertReader);
                // Each cast assumes the PEM file holds that type; anything else throws and is
                // caught at the end of connect.
                X509Certificate caCert = (X509Certificate) caPemReader.readObject();
                caPemReader.close();

                org.bouncycastle.openssl.PEMReader clientCertPemReader = new org.bouncycastle.openssl.PEMReader(clientCertReader);
                X509Certificate clientCert = (X509Certificate) clientCertPemReader.readObject();
                clientCertPemReader.close();

                // The client key file is encrypted; KeyPasswordFinder supplies the passphrase that
                // PEMReader uses to decrypt it into a KeyPair.
                org.bouncycastle.openssl.PEMReader clientKeyPemReader = new org.bouncycastle.openssl.PEMReader(clientKeyReader,
                        new KeyPasswordFinder(sslSocketFactoryBuilder, "<PEM_PASSWORD>"));
                KeyPair keyPair = (KeyPair) clientKeyPemReader.readObject();
                clientKeyPemReader.close();

                // load(null, null) creates an empty in-memory store. Holding only this CA means
                // the server's chain must lead to it.
                KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                caKeyStore.load(null, null);
                caKeyStore.setCertificateEntry("ca-certificate", caCert);
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(caKeyStore);

                KeyStore clientKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                clientKeyStore.load(null, null);
                clientKeyStore.setCertificateEntry("certificate", clientCert);
                // The same password protects the key entry and is passed to the KeyManagerFactory,
                // which needs it to read that entry back.
                clientKeyStore.setKeyEntry("private-key", keyPair.getPrivate(), "<PEM_PASSWORD>".toCharArray(),
                        new Certificate[]{clientCert});
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(clientKeyStore, "<PEM_PASSWORD>".toCharArray());

                // TLS 1.2 is fixed both in the SSLContext and in Paho's SSL properties.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
                options.setSocketFactory(sslContext.getSocketFactory());

                Properties sslProperties = new Properties();
                sslProperties.setProperty("com.ibm.ssl.protocol", "TLSv1.2");
                options.setSSLProperties(sslProperties);
            }

            String brokerUrl = protocol + subscription.host + ":" + subscription.port;
            // Memory persistence keeps in-flight QoS state only for the life of the process.
            mqttClient = new MqttAsyncClient(brokerUrl, subscription.clientId, new MemoryPersistence());

            options.setUserName(subscription.username);
            options.setPassword(subscription.password.toCharArray());

            if (subscription.will != null) {
                // The will is registered with the broker as retained, with its payload encoded in
                // the platform default charset.
                options.setWill(subscription.will.topic, subscription.will.payload.getBytes(), subscription.will.qos, true);
            }
            // With a 30-second keep-alive, Paho pings the broker when the link is idle, so a dead
            // link is noticed within about that interval.
            options.setKeepAliveInterval(30);
            connectAsync(options, subscription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void connectAsync(MqttConnectOptions options, Subscription subscription) {
        // The blocking connect runs on a Bolts background thread. The continuation gets the
        // outcome along with this service and the subscription.
        Task.callInBackground(new ChatServiceConnectTask(this, options, subscription)).continueWith(new ChatServiceConnectContinuation(this, subscription));
    }

    final class ConnectionCallback implements MqttCallback {
        @Override
        public void connectionLost(Throwable cause) {
            Log.d(TAG, "connectionLost");
            // Listeners hear of the loss first. The topic list is reset, and a fresh subscription
            // is fetched only if the network is still up; otherwise the connectivity receiver
            // takes over.
            broadcastMessage(MSG_CONNECTION_LOST, null, null);
            subscribedTopics.clear();
            if (isNetworkAvailable()) {
                fetchSubscription();
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {

            // The payload is decoded with the platform default charset. The local handler runs
            // before the broadcast, so an exception from it skips the broadcast and propagates
            // into Paho.
            String payload = new String(message.getPayload());
            Log.d(TAG, "Message received: " + topic + ", " + payload);

            // Handle message directly
            sdkMessageHandler.handleMessage(payload);
            // forward to SDK
            broadcastMessage(MSG_MESSAGE_RECEIVED, topic, payload);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {}
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm 30000 ms from now: scheduled at 1,000,000 ms, it fires at
     * 1,030,000 ms and reaches onStartCommand as ACTION_RECONNECT. The request code 0 and the
     * identical intent make the PendingIntent match the one built in cancelReconnect, and a second
     * call replaces the pending alarm.
     */
    public final void scheduleReconnect() {
        long when = System.currentTimeMillis();
        Intent reconnectIntent = new Intent();
        reconnectIntent.setClass(context, ChatService.class);
        reconnectIntent.setAction(ACTION_RECONNECT);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, reconnectIntent, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, when + 30000L, pendingIntent);
    }
    
    /**
     * Builds the same PendingIntent as scheduleReconnect, so the cancel finds that alarm.
     */
    public final void cancelReconnect() {
    	Log.d(TAG, "cancelReconnect.");
    	Intent reconnectIntent = new Intent();
        reconnectIntent.setClass(context, ChatService.class);
        reconnectIntent.setAction(ACTION_RECONNECT);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, reconnectIntent, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    
    /**
     * With no client, a fresh subscription is fetched at once. With a client still present, the
     * retry is deferred by the 30-second alarm.
     */
    private synchronized void retryConnection() {
        if (mqttClient == null) {
        	fetchSubscription();
        }
        else {
        	scheduleReconnect();
        }
    }
}
