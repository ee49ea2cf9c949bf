/*
 * Stores wakeup nonces in shared preferences under a common prefix and asks WakeupEventPolicy
 * whether a nonce may be claimed, saving the result when it may.
 */
package eu.caldevex.digame;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

final class WakeupPersistence {
    private static final String PREFIX = "visible_nonce:";

    /**
     * Synchronized so claims in this process read and rewrite the prefixed keys one at a time; the
     * return value is the commit result.
     */
    static synchronized boolean claim(SharedPreferences preferences, String nonce, long now) {
        Map<String, Long> retained = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(PREFIX) && entry.getValue() instanceof Long) {
                retained.put(entry.getKey().substring(PREFIX.length()), (Long) entry.getValue());
            }
        }
        if (!WakeupEventPolicy.claim(retained, nonce, now)) return false;

        // Every prefixed key is removed and the map is then written back, so stored entries match
        // the map as it stands after the policy ran, and non-Long entries are dropped.
        SharedPreferences.Editor editor = preferences.edit();
        for (String oldKey : preferences.getAll().keySet()) {
            if (oldKey.startsWith(PREFIX)) editor.remove(oldKey);
        }
        for (Map.Entry<String, Long> entry : retained.entrySet()) {
            editor.putLong(PREFIX + entry.getKey(), entry.getValue());
        }
        return editor.commit();
    }
}
