/*
 * Tests the DigameUpdater plugin. It first checks the installed version and the install-permission
 * calls, including the settings screen they open. It then serves a random 3 MiB APK from a local
 * HTTPS origin and downloads it with the right hash. Progress events must end at 100, and the
 * install intent must be a VIEW with a fileprovider URI. A wrong hash, a wrong port and a short
 * hash are each refused, and only the first two reach the server.
 */
package eu.caldevex.digame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final WebLayer web = WebLayer.launch(null);
    private final MainActivity app = web.app.get();

    @Test
    public void theInstalledVersionAndTheInstallPermissionAreReported() throws Exception {
        assertEquals("{\"version_name\":\"0.7.0-beta.7\",\"version_code\":32}",
            web.call("DigameUpdater.getInstalledVersion").toString());
        // Refused until the shadow package manager allows package installs.
        assertEquals("{\"allowed\":false}", web.call("DigameUpdater.canInstallPackages").toString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("{\"allowed\":true}", web.call("DigameUpdater.canInstallPackages").toString());
        web.call("DigameUpdater.openInstallSettings");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:eu.caldevex.digame", settings.getDataString());
    }

    @Test
    public void anUpdateIsDownloadedFromItsOriginVerifiedAndHandedToTheInstaller() throws Exception {
        // 3 << 20 is 3,145,728 bytes; the fixed seed 7 gives the same bytes on every run.
        byte[] apk = new byte[3 << 20];
        new Random(7).nextBytes(apk);
        StringBuilder sha256 = new StringBuilder();
        // Two lowercase hex digits per byte, giving 64 characters for the 32-byte digest.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", value));
        // Every occurrence of the first character is swapped, for example all 'a' become 'b', so
        // the result keeps its length of 64 and differs at least in the first position.
        String wrong = sha256.toString().replace(sha256.charAt(0), sha256.charAt(0) == 'a' ? 'b' : 'a');

        // The device's installer, and the update origin on this machine (see the hosts file).
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        IntentFilter apks = new IntentFilter(Intent.ACTION_VIEW);
        apks.addCategory(Intent.CATEGORY_DEFAULT);
        apks.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        // Without a matching activity, the install VIEW intent would resolve to nothing.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, apks);
        HttpsServer origin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        origin.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        AtomicInteger requests = new AtomicInteger();
        origin.createContext("/digame.apk", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        origin.start();
        String listener = web.start("DigameUpdater.addListener", "{\"eventName\":\"downloadProgress\"}");
        String update = "{\"apk_url\":\"https://updates.example/digame.apk\",\"sha256\":\"%s\"}";
        // The download runs in the background, so the test waits for the call's answer for up to
        // 20000 ms.
        assertEquals("{}", web.await(web.start("DigameUpdater.downloadAndInstall", String.format(update, sha256)), 20000).toString());
        List<JSObject> progress = web.answers(listener);
        // At least two progress events, the last one at 100 percent.
        assertTrue(progress.size() >= 2);
        assertEquals(100, progress.get(progress.size() - 1).getInt("percent"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().startsWith("content://eu.caldevex.digame.fileprovider/"));

        assertEquals("APK checksum mismatch", web.await(web.start("DigameUpdater.downloadAndInstall",
            String.format(update, wrong)), 20000).getString("rejected"));
        // After a mismatch, no file named after the expected hash remains in the cache.
        assertFalse(new File(app.getCacheDir(), "digame-update-" + wrong + ".apk").exists());
        // Port 8443 does not match any allowed origin, so the call is refused before any download.
        assertEquals("invalid update metadata", web.call("DigameUpdater.downloadAndInstall",
            "{\"apk_url\":\"https://updates.example:8443/digame.apk\",\"sha256\":\"" + sha256 + "\"}").getString("rejected"));
        // A 63-character hash counts as invalid metadata, with no request sent.
        assertEquals("invalid update metadata", web.call("DigameUpdater.downloadAndInstall",
            String.format(update, sha256.substring(1))).getString("rejected"));
        // Two requests: the good download and the mismatched one; neither metadata refusal reached
        // the server.
        assertEquals(2, requests.get());
        origin.stop(0);
    }
}
