package eu.caldevex.digame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test-side host part: plays the web layer, a separate program. It calls plugin methods with their
 * JSON options and keeps every answer (resolve, reject or event) under the call's callback id.
 */
public class WebLayer extends MessageHandler {
    final ActivityController<MainActivity> app;
    private final Bridge bridge;
    private final Map<String, List<JSObject>> answers = new ConcurrentHashMap<>();
    private int calls;

    private WebLayer(ActivityController<MainActivity> app) {
        super(app.get().getBridge(), app.get().getBridge().getWebView(), null);
        this.app = app;
        this.bridge = app.get().getBridge();
    }

    /** Starts MainActivity as Android does, on a device whose WebView Robolectric lacks. */
    static WebLayer launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new WebLayer(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult data, PluginResult error) {
        JSObject answer = new JSObject();
        try {
            answer = error != null ? answer.put("rejected", new JSObject(error.toString()).getString("message"))
                : data != null ? new JSObject(data.toString()) : answer;
        } catch (Exception unreadable) {
            throw new IllegalStateException(unreadable);
        }
        answers.computeIfAbsent(call.getCallbackId(), id -> new CopyOnWriteArrayList<>()).add(answer);
        if (!call.isKeptAlive()) call.release(bridge);
    }

    /** Calls Plugin.method and returns its answer once the main thread is idle, or null. */
    JSObject call(String target, String options) throws Exception {
        return answer(start(target, options));
    }

    JSObject call(String target) throws Exception {
        return call(target, "{}");
    }

    /** Calls Plugin.method and returns the callback id under which its answers arrive. */
    String start(String target, String options) throws Exception {
        String[] names = target.split("\\.");
        String id = target + "#" + ++calls;
        bridge.getPlugin(names[0]).invoke(names[1], new PluginCall(this, names[0], id, names[1], new JSObject(options)));
        return id;
    }

    /** The latest answer under id once the main thread is idle: data, {rejected: message} or null. */
    JSObject answer(String id) {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSObject> received = answers(id);
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    /** Waits up to the given time for a first answer under id. */
    JSObject await(String id, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; answer(id) == null && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        return answer(id);
    }

    List<JSObject> answers(String id) {
        return answers.getOrDefault(id, List.of());
    }
}
