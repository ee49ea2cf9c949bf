/*
 * Checks that WakeupPersistence.claim accepts a nonce once per day, discards stored entries dated
 * in the future, and keeps 200 entries after 202 claims by dropping the oldest.
 */
package eu.caldevex.digame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakeupPersistenceTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void noncesAreClaimedOnceWithinADayAndTheOldestGoPastTheCap() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("digame_push_debug", Context.MODE_PRIVATE);
        long now = 1_000_000_000L;
        assertTrue(WakeupPersistence.claim(preferences, "a", now));
        assertFalse(WakeupPersistence.claim(preferences, "a", now + DAY - 1));
        // Exactly one day after the first claim the nonce is accepted again, so the blocking
        // window ends at now + DAY.
        assertTrue(WakeupPersistence.claim(preferences, "a", now + DAY));

        // An entry dated after now is dropped rather than kept for ever.
        preferences.edit().putLong("visible_nonce:future", now + 5 * DAY).commit();
        assertTrue(WakeupPersistence.claim(preferences, "future", now + DAY + 1));

        for (int i = 0; i < 200; i++) assertTrue(WakeupPersistence.claim(preferences, "n" + i, now + DAY + 10 + i));
        // The claims a, future and n0 to n199 add up to 202, so two entries were dropped, the
        // oldest being a and future.
        assertEquals(200, preferences.getAll().size());
        // a is accepted again because it was dropped, while n199, claimed only 92 ms earlier, is
        // still refused.
        assertTrue(WakeupPersistence.claim(preferences, "a", now + DAY + 300));
        assertFalse(WakeupPersistence.claim(preferences, "n199", now + DAY + 301));
    }
}
