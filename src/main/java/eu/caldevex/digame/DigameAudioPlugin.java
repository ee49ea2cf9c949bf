/*
 * Bridges web audio playback to the native audio service. play decodes a base64 clip, writes it to
 * a single cache file and starts the service in the foreground with the file's path, title and
 * mime. pause, resume and stop send bare action intents to the same service. Each new clip
 * overwrites the previous file.
 */
package eu.caldevex.digame;

import android.content.Intent;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "DigameAudio")
public class DigameAudioPlugin extends Plugin {
    private static final int MAX_AUDIO_BYTES = 32 * 1024 * 1024;

    @PluginMethod
    public void play(PluginCall call) {
        String base64 = call.getString("data", "");
        String mime = call.getString("mime", "audio/mp4");
        String title = call.getString("title", "Mensaje de voz");
        // The encoded length is checked before decoding, so an oversized string is rejected
        // without allocating its bytes; 2 × 32 MiB characters leaves room for base64's 4/3 growth.
        if (base64.isEmpty() || base64.length() > MAX_AUDIO_BYTES * 2) {
            call.reject("audio payload too large");
            return;
        }
        try {
            // Expects URL-safe, unpadded, unwrapped base64; a decode failure throws into the
            // catch, which rejects the call.
            byte[] bytes = Base64.decode(base64, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (bytes.length == 0 || bytes.length > MAX_AUDIO_BYTES) {
                throw new IllegalArgumentException("audio payload invalid");
            }
            File directory = new File(getContext().getCacheDir(), "digame-audio");
            if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("audio cache unavailable");
            File file = new File(directory, "current-audio");
            try (FileOutputStream output = new FileOutputStream(file, false)) { output.write(bytes); }
            Intent intent = new Intent(getContext(), DigameAudioService.class)
                .setAction(DigameAudioService.ACTION_PLAY)
                .putExtra(DigameAudioService.EXTRA_PATH, file.getAbsolutePath())
                .putExtra(DigameAudioService.EXTRA_TITLE, title)
                .putExtra(DigameAudioService.EXTRA_MIME, mime);
            // A foreground start obliges the service to call startForeground soon, and
            // startPlayback does so.
            ContextCompat.startForegroundService(getContext(), intent);
            JSObject result = new JSObject();
            result.put("started", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("audio playback preparation failed", error);
        }
    }

    @PluginMethod
    public void pause(PluginCall call) { command(DigameAudioService.ACTION_PAUSE); call.resolve(); }

    @PluginMethod
    public void resume(PluginCall call) { command(DigameAudioService.ACTION_RESUME); call.resolve(); }

    @PluginMethod
    public void stop(PluginCall call) { command(DigameAudioService.ACTION_STOP); call.resolve(); }

    /**
     * Uses plain startService and lets the caller resolve at once, without waiting for the service
     * to act.
     */
    private void command(String action) {
        getContext().startService(new Intent(getContext(), DigameAudioService.class).setAction(action));
    }
}
