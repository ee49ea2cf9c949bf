/*
 * Exposes one call that opens the lab MainActivity from another package. It refuses on Android
 * versions below 8 and otherwise starts that activity on the UI thread before resolving.
 */
package eu.caldevex.digame;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DigameWhatsApp")
public class DigameWhatsAppPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("La prueba de WhatsApp local necesita Android 8 o posterior.");
            return;
        }
        getActivity().runOnUiThread(() -> {
            getActivity().startActivity(new Intent(getActivity(),
                eu.solbevio.digame.whatsapplab.MainActivity.class));
            call.resolve();
        });
    }
}
