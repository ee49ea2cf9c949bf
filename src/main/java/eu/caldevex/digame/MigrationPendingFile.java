/*
 * Keeps one migration payload in a fixed cache file: stage decodes and writes it, pending returns
 * it only when non-empty, and clear deletes it.
 */
package eu.caldevex.digame;

import android.content.Context;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;

final class MigrationPendingFile {
    private static File file(Context context) {
        return new File(context.getCacheDir(), "digame-pending-migration.bin");
    }

    static void stage(Context context, JSObject callData, String data, int maxBytes) throws Exception {
        byte[] bytes = Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
        // An empty decode or one over maxBytes is rejected before the existing file is touched.
        if (bytes.length == 0 || bytes.length > maxBytes) throw new IllegalArgumentException("copy size invalid");
        File target = file(context);
        try (FileOutputStream output = new FileOutputStream(target)) {
            output.write(bytes);
            // Synced to disk before the payload is removed from the call's data.
            output.getFD().sync();
        }
        // The entry is removed only after the write and sync succeed, so a failed write leaves the
        // payload in the call data.
        callData.remove("data");
    }

    static File pending(Context context) {
        File pending = file(context);
        return pending.isFile() && pending.length() > 0 ? pending : null;
    }

    static void clear(Context context) {
        file(context).delete();
    }
}
