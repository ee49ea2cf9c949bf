package eu.caldevex.digame;

import java.util.Collections;
import java.util.Map;

final class WakeupEventPolicy {
    private static final long RETENTION_MS = 24L * 60 * 60 * 1000;
    private static final int MAX_RETAINED = 200;

    /** Only message and call events with a nonce of 1 to 128 characters may post a notification. */
    static boolean visible(String reason, String nonce) {
        return ("message".equals(reason) || "call".equals(reason))
            && nonce != null && !nonce.isEmpty() && nonce.length() <= 128;
    }

    /**
     * Drops expired and future-dated entries, refuses a nonce still retained, otherwise makes room
     * under the cap by dropping the oldest entries and records the nonce at now.
     */
    static boolean claim(Map<String, Long> retained, String nonce, long now) {
        retained.values().removeIf(claimed -> claimed > now || now - claimed >= RETENTION_MS);
        if (retained.containsKey(nonce)) return false;
        while (retained.size() >= MAX_RETAINED) {
            retained.remove(Collections.min(retained.entrySet(), Map.Entry.comparingByValue()).getKey());
        }
        retained.put(nonce, now);
        return true;
    }
}
