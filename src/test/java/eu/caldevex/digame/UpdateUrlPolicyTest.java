/*
 * Checks UpdateUrlPolicy.allows against the origins configured in the build. Two https URLs on
 * exact origins pass. A host with the allowed host as a prefix, plain http, an explicit other
 * port, user info and null are all refused.
 */
package eu.caldevex.digame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateUrlPolicyTest {
    @Test
    public void onlyHttpsUrlsOnAnExactOriginPass() {
        String[] origins = BuildConfig.DIGAME_UPDATE_ORIGINS;
        assertTrue(UpdateUrlPolicy.allows("https://updates.example/app.apk", origins));
        assertTrue(UpdateUrlPolicy.allows("https://updates-mirror.example/v/app.apk", origins));
        // A null URL makes the URI constructor throw, and the catch turns that into false.
        for (String refused : new String[] {"https://updates.example.evil/app.apk", "http://updates.example/app.apk",
            "https://updates.example:8443/app.apk", "https://user@updates.example/app.apk", null}) {
            assertFalse(refused, UpdateUrlPolicy.allows(refused, origins));
        }
    }
}
