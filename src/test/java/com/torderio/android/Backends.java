/*
 * Starts the broker as a child process on a port chosen by binding an ephemeral ServerSocket, and
 * waits until that port accepts connections. It then starts StandInServer with the broker's port
 * and publishes the server's base URL in the system property named by ApiClient.BASE_URL_KEY. stop
 * undoes these three steps. waitUntil and gameAccount are helpers for tests that run against a
 * started instance.
 */
package com.torderio.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.torderio.android.core.api.ApiClient;
import com.torderio.server.StandInServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * Starts what the SDK talks to on this machine: Debian's mosquitto on a free port and the
 * stand-in API server, and points the SDK's API base URL at the server.
 */
public final class Backends {

    public final StandInServer server;
    public final int brokerPort;
    private final Process broker;

    private Backends(StandInServer server, int brokerPort, Process broker) {
        this.server = server;
        this.brokerPort = brokerPort;
        this.broker = broker;
    }

    public static Backends start() throws Exception {
        int brokerPort;
        // Binding port 0 lets the OS pick a free port. The socket is closed again so that the
        // broker can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            brokerPort = socket.getLocalPort();
        }
        // The merged output is discarded, so the child's output pipe never fills up and blocks it.
        Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(brokerPort))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        waitForPort(brokerPort);
        StandInServer server = new StandInServer(0, brokerPort);
        server.start();
        System.setProperty(ApiClient.BASE_URL_KEY, server.getBaseUrl());
        return new Backends(server, brokerPort, broker);
    }

    /**
     * The server is stopped first, then the broker process is destroyed, and finally the property
     * is cleared so that a later start sets it afresh.
     */
    public void stop() {
        server.stop();
        broker.destroy();
        System.clearProperty(ApiClient.BASE_URL_KEY);
    }

    /** The extras JSON that a game passes to initTordeRioSDK for a new account on the server. */
    public String gameAccount(String username) {
        String token = server.createAccount(username, "secret", username + "@sample.game", "Player " + username);
        return "{\"email\":\"" + username + "@sample.game\",\"require_update_password\":false,"
                + "\"access_token\":\"" + token + "\",\"username\":\"" + username + "\"}";
    }

    /** Runs the main looper, as the device would, until the condition holds (10 s at most). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each round sleeps 20 ms of real time and advances the Robolectric clock by 20 ms, then
        // drains the main looper, so posted and delayed work gets to run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The deadline is measured in wall-clock time, so at most about 500 rounds fit in 10
            // s, and fewer when the condition or the looper work is slow.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitForPort(int port) throws Exception {
        // Polls up to 200 times, 25 ms apart (about 5 s), until a connection succeeds. That
        // connection is closed at once.
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(25);
            }
        }
        throw new AssertionError("mosquitto did not start on port " + port);
    }
}
