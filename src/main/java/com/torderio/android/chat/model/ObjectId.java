/*
 * Builds each id once in the constructor into a fixed 12-byte array and renders it on demand as
 * lowercase hex. The process bytes and the counter's start value are shared statics, so ids made
 * in the same second differ only in the counter bytes.
 */
package com.torderio.android.chat.model;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new unique id in the 12-byte layout of a MongoDB ObjectId: 4 bytes of seconds since the
 * epoch, 5 random bytes drawn once per process, and a 3-byte counter. The client uses its 24 hex
 * digits as the id of the messages it sends.
 */
public class ObjectId {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] PROCESS_BYTES = new byte[5];
    /**
     * Starts at a random value, and only its low 24 bits reach the id, so the counter part repeats
     * every 16777216 ids.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());

    static {
        RANDOM.nextBytes(PROCESS_BYTES);
    }

    private final byte[] bytes = new byte[12];

    public ObjectId() {
        int seconds = (int) (System.currentTimeMillis() / 1000);
        int counter = COUNTER.getAndIncrement();
        bytes[0] = (byte) (seconds >> 24);
        bytes[1] = (byte) (seconds >> 16);
        bytes[2] = (byte) (seconds >> 8);
        bytes[3] = (byte) seconds;
        System.arraycopy(PROCESS_BYTES, 0, bytes, 4, 5);
        bytes[9] = (byte) (counter >> 16);
        bytes[10] = (byte) (counter >> 8);
        bytes[11] = (byte) counter;
    }

    public String toHexString() {
        StringBuilder hex = new StringBuilder(24);
        for (byte b : bytes) {
            // Masking turns a byte such as -1 into 255, printed as ff, so each byte gives exactly
            // two digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
