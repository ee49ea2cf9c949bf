/*
 * Replaces ServiceWorkerController under Robolectric so the app's service-worker setup can run.
 * getInstance returns a new controller on each call, but each one hands out the same static
 * Settings object. The app's block-network choice therefore stays readable by tests. The resetter
 * swaps in fresh settings, so one test's value does not carry over to the next.
 */
package eu.caldevex.digame;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Test-side host part: Robolectric has no WebView provider, so ServiceWorkerController.getInstance
 * hands back this working controller, whose settings keep whether network loads are blocked.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Static so that a test can read it after launch without holding a controller; the resetter
     * replaces it.
     */
    static Settings settings = new Settings();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
            // A client set by the app is ignored; no worker requests pass through this controller.
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    @Resetter
    public static void reset() { settings = new Settings(); }

    static final class Settings extends ServiceWorkerWebSettings {
        private boolean blockNetworkLoads;

        /**
         * Every setting except the network block is accepted and dropped, and its getter returns a
         * fixed value.
         */
        @Override public void setCacheMode(int mode) {}
        @Override public int getCacheMode() { return 0; }
        @Override public void setAllowContentAccess(boolean allow) {}
        @Override public boolean getAllowContentAccess() { return true; }
        @Override public void setAllowFileAccess(boolean allow) {}
        @Override public boolean getAllowFileAccess() { return true; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
