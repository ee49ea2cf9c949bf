/*
 * Launches the activity and checks that all eight named plugins are registered with the bridge and
 * that service-worker network loads end up blocked, as the shadow settings record. It then drives
 * the bridge's WebViewClient with page-finished events. A script that unregisters workers runs
 * only for pages on the app URL, and only for the first such page.
 */
package eu.caldevex.digame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchRegistersPluginsBlocksWorkersAndCleansThemOnceOnTheAppHost() {
        MainActivity activity = WebLayer.launch(null).app.get();
        Bridge bridge = activity.getBridge();
        for (String plugin : new String[] {"DigameSettings", "DigameWhatsApp", "DigamePush", "DigameUpdater",
            "DigameMigration", "DigameAudio", "DigameShare", "DigameBarrio"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        assertTrue(ShadowServiceWorkerController.settings.getBlockNetworkLoads());

        List<String> scripts = new ArrayList<>();
        // This WebView records each script instead of running it, so the test can count how many
        // the client sends.
        WebView page = new WebView(activity) {
            @Override public void evaluateJavascript(String script, ValueCallback<String> done) { scripts.add(script); }
        };
        WebViewClient client = shadowOf(bridge.getWebView()).getWebViewClient();
        client.onPageFinished(page, "https://elsewhere.example/");
        client.onPageFinished(page, "about:blank");
        // Another origin and about:blank send no script.
        assertEquals(0, scripts.size());
        client.onPageFinished(page, bridge.getAppUrl());
        client.onPageFinished(page, bridge.getAppUrl() + "chat");
        // The app root and a second app page together send a single script, so the cleanup runs
        // once and is not repeated on later navigations.
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0).contains("worker.unregister()"));
    }
}
