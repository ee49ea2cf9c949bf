/*
 * Hands media shared into the app to the web layer once. consumeSharedMedia reads the activity's
 * current intent and gathers stream URIs from its clip data and stream extra. It keeps only image,
 * audio and video types and turns each one into a base64 item using read and displayName. After a
 * successful pass it rewrites the intent, so a later call finds nothing to consume.
 */
package eu.caldevex.digame;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "DigameShare")
public class DigameSharePlugin extends Plugin {
    /**
     * Per-file cap of 32 MiB (33,554,432 bytes), checked by read; there is no cap on the total
     * across several files.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;

    @PluginMethod
    public void consumeSharedMedia(PluginCall call) {
        Intent intent = getActivity().getIntent();
        // Any intent other than a single or multiple send resolves with an empty list instead of
        // rejecting, so the web side can call this on every start.
        if (intent == null || (!Intent.ACTION_SEND.equals(intent.getAction())
            && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
            call.resolve(new JSObject().put("items", new JSArray()));
            return;
        }

        try {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = intent.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i += 1) {
                    if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
                }
            }
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A single-item share can carry the same URI in both places; contains skips the
            // duplicate so it is not returned twice.
            if (one != null && !uris.contains(one)) uris.add(one);

            JSArray items = new JSArray();
            for (Uri uri : uris) {
                String mime = getContext().getContentResolver().getType(uri);
                // Falls back to the intent-wide type when the provider gives none, so in a mixed
                // share every file without its own type is judged by that one value.
                if (mime == null) mime = intent.getType();
                if (mime == null || !(mime.startsWith("image/") || mime.startsWith("audio/") || mime.startsWith("video/"))) continue;
                // One unreadable or oversized file throws to the catch below and rejects the whole
                // call, dropping items already read.
                byte[] bytes = read(uri);
                // The data field is URL-safe base64 without padding or line breaks.
                items.put(new JSObject()
                    .put("name", displayName(uri))
                    .put("mime", mime)
                    .put("data", Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
            }
            // The action, stream and clip data are cleared only after every file was read, so a
            // failed call leaves the share in place for a retry, while a successful one is not
            // delivered again.
            intent.setAction(Intent.ACTION_MAIN);
            intent.removeExtra(Intent.EXTRA_STREAM);
            intent.setClipData(null);
            call.resolve(new JSObject().put("items", items));
        } catch (Exception error) {
            call.reject("shared file could not be read", error);
        }
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream input = getContext().getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IllegalStateException("shared file unavailable");
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int read; (read = input.read(buffer)) != -1;) {
                total += read;
                // A file of exactly the cap passes; one byte more throws before it is buffered.
                if (total > MAX_BYTES) throw new IllegalStateException("shared file too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContext().getContentResolver().query(uri,
            new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null && !value.trim().isEmpty()) return value;
            }
        }
        // Used when the provider has no row or a blank name; a failing query is not caught here
        // and rejects the caller.
        return "archivo compartido";
    }
}
