/*
 * Passes a Barrio link request from an incoming view intent to the web layer and opens Barrio's
 * return URL in a browser. queue validates the intent and stores its token in private preferences
 * under a class-wide lock. signalRequest tells listeners to check, and consumeLinkRequest reads
 * and deletes the token in one step. A stored token counts for three minutes.
 */
package eu.caldevex.digame;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DigameBarrio")
public class DigameBarrioPlugin extends Plugin {
    private static final String PREFS = "digame_barrio_handoff";

    /**
     * Returns true only when the link passes both the java.net.URI and android.net.Uri checks and
     * the token was committed. The intent's data is then cleared so the same link is not handled
     * twice.
     */
    public static boolean queue(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
        Uri data = intent.getData();
        if (data == null || !BarrioIntentPolicy.validRequest(data.toString())) return false;
        if (!"digame".equals(data.getScheme()) || !"barrio-link".equals(data.getHost())
            || data.getQuery() != null || data.getFragment() != null
            || data.getPort() != -1 || data.getUserInfo() != null) return false;
        String encoded = data.getEncodedPath();
        if (encoded == null || encoded.length() < 2 || encoded.length() > 16001
            || !encoded.substring(1).matches("[A-Za-z0-9_-]+")) return false;
        synchronized (DigameBarrioPlugin.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String existing = preferences.getString("capsule", "");
            long age = System.currentTimeMillis() - preferences.getLong("received", 0);
            // A different token received under 180000 ms ago blocks the new one, and the same
            // token only refreshes the timestamp. Example: token A stored 60 s ago, then B
            // arrives, so B is refused. With no earlier receipt the age counts from 0 and is huge,
            // and a negative age counts as expired.
            if (!existing.isEmpty() && age >= 0 && age < 180000 && !existing.equals(encoded.substring(1))) return false;
            if (!preferences.edit().putString("capsule", encoded.substring(1))
                .putLong("received", System.currentTimeMillis()).commit()) return false;
        }
        intent.setData(null);
        return true;
    }

    /**
     * The third argument keeps the event until a listener registers, so a request that arrives
     * before the web layer subscribes is not lost.
     */
    public void signalRequest() { notifyListeners("linkRequest", new JSObject(), true); }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject payload = new JSObject();
        payload.put("version", 1);
        call.resolve(payload);
    }

    @PluginMethod
    public void consumeLinkRequest(PluginCall call) {
        JSObject payload = new JSObject();
        synchronized (DigameBarrioPlugin.class) {
            SharedPreferences preferences = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String stored = preferences.getString("capsule", "");
            long age = System.currentTimeMillis() - preferences.getLong("received", 0);
            // The entry is removed whatever its age, so a token is delivered at most once and an
            // expired one is dropped. If the removal cannot be committed, the call fails and the
            // entry stays.
            if (!preferences.edit().remove("capsule").remove("received").commit()) {
                call.reject("No se pudo consultar la solicitud de Barrio");
                return;
            }
            if (!stored.isEmpty() && age >= 0 && age < 180000) {
                payload.put("capsule", stored);
            }
        }
        call.resolve(payload);
    }

    @PluginMethod
    public void openBarrio(PluginCall call) {
        String url = call.getString("url", "");
        if (!BarrioIntentPolicy.validReturn(url)) { call.reject("Retorno de Barrio no autorizado"); return; }
        if (url.length() > 17000) { call.reject("Retorno de Barrio no válido"); return; }
        // Re-checks the URL with android.net.Uri, the parser that builds the intent, so both
        // parsers must agree before the browser opens.
        Uri parsed = Uri.parse(url);
        if (!"https".equals(parsed.getScheme()) || !"barrio.example".equals(parsed.getHost())
            || parsed.getPort() != -1 || parsed.getUserInfo() != null || parsed.getQuery() != null
            || !"/barrio/".equals(parsed.getEncodedPath()) || parsed.getFragment() == null
            || !parsed.getFragment().matches("digame-app-result=[A-Za-z0-9_-]+")) {
            call.reject("Retorno de Barrio no autorizado");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, parsed)
                .addCategory(Intent.CATEGORY_BROWSABLE);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("No se pudo abrir Barrio en el navegador");
        }
    }
}
