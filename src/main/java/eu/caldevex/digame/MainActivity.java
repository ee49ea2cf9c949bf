/*
 * Hosts the web app and wires native pieces into it. onCreate registers the plugins, queues any
 * barrio request from the launch intent and stops service workers from loading network content.
 * After the first page from the app host finishes, a script unregisters leftover service workers.
 * Each new intent replaces the current one, so plugins that read getIntent see the latest, and
 * intents marked for native recovery are recorded in shared preferences.
 */
package eu.caldevex.digame;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.ServiceWorkerController;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URI;

public class MainActivity extends BridgeActivity {
  /**
   * Set once the cleanup script has run for an app-host page, so later page loads in this activity
   * skip it.
   */
  private boolean workerCleanupStarted = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Block network loads for service workers so none can fetch or cache the app shell.
    ServiceWorkerController.getInstance()
      .getServiceWorkerWebSettings()
      .setBlockNetworkLoads(true);

    // Plugins are registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(DigameSettingsPlugin.class);
    registerPlugin(DigameWhatsAppPlugin.class);
    registerPlugin(DigamePushPlugin.class);
    registerPlugin(DigameUpdaterPlugin.class);
    registerPlugin(DigameMigrationPlugin.class);
    registerPlugin(DigameAudioPlugin.class);
    registerPlugin(DigameSharePlugin.class);
    registerPlugin(DigameBarrioPlugin.class);
    DigameBarrioPlugin.queue(this, getIntent());
    super.onCreate(savedInstanceState);

    getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (workerCleanupStarted) return;
        try {
          // A URL with no host throws here and, like a parse error, is treated as a foreign page.
          if (!new URI(url).getHost().equals(new URI(MainActivity.this.getBridge().getAppUrl()).getHost())) return;
        } catch (Exception ignored) {
          return;
        }
        workerCleanupStarted = true;

        // Once per run on the app host: unregister all service workers and
        // reload if one still controls the page.
        view.evaluateJavascript("(async () => {"
            + "const workers = await navigator.serviceWorker?.getRegistrations?.() || [];"
            + "for (const worker of workers) await worker.unregister();"
            + "if (navigator.serviceWorker?.controller) location.reload();"
          + "})()", null);
      }
    });
    handleNativeRecoveryIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent newIntent) {
    // The intent is queued before the superclass handles it; the plugin is signalled only after
    // setIntent, and only when the bridge and plugin exist.
    boolean barrioIntent = DigameBarrioPlugin.queue(this, newIntent);
    super.onNewIntent(newIntent);
    setIntent(newIntent);
    handleNativeRecoveryIntent(newIntent);
    if (barrioIntent && getBridge() != null && getBridge().getPlugin("DigameBarrio") != null) {
      ((DigameBarrioPlugin) getBridge().getPlugin("DigameBarrio").getInstance()).signalRequest();
    }
  }

  private void handleNativeRecoveryIntent(Intent launchIntent) {
    if (launchIntent == null || !launchIntent.getBooleanExtra(DigameFirebaseMessagingService.EXTRA_NATIVE_RECOVERY, false)) return;
    // Marks recovery as pending, with the time the notification was opened, in the messaging
    // service's preference file; apply writes asynchronously.
    getSharedPreferences(DigameFirebaseMessagingService.PREFERENCES, Context.MODE_PRIVATE)
      .edit()
      .putBoolean("native_recovery_pending", true)
      .putLong("notification_opened_at", System.currentTimeMillis())
      .apply();
  }
}
