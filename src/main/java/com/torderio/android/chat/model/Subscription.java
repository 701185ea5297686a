/*
 * Plain data holder with public mutable fields and no logic of its own. topics and will are null
 * until assigned, and nothing here checks host, port or credentials.
 */
package com.torderio.android.chat.model;

import java.util.ArrayList;

/**
 * How ChatService connects to the MQTT broker and which topics it subscribes, as the server's
 * subscription reply gives it. encrypt "ssl" means ssl://, anything else tcp://.
 */
public class Subscription {

    public String clientId;
    public String host;
    public int port;
    public String username;
    public String password;
    public String encrypt;
    public ArrayList<SubscribeTopic> topics;
    public Will will;

    /** A topic to subscribe, with its quality of service. */
    public static class SubscribeTopic {
        public String topicName;
        /**
         * No range check is made on qos here; MQTT defines only levels 0, 1 and 2.
         */
        public int qos;
    }

    /** The last-will message the broker publishes when the client drops. */
    public static class Will {
        public String topic;
        public String payload;
        public int qos;
    }
}
