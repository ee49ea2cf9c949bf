/*
 * Bridges a web layer to Android storage and the camera, moving migration copies in and out as
 * Base64 strings. Private storage works in three steps. connectPrivateStorage obtains a persistent
 * folder grant. savePrivateFile writes decoded bytes into that folder and records each document
 * URI in shared preferences. readPrivateFiles reads those recorded URIs back. saveFile stages its
 * data through MigrationPendingFile before opening the create-document picker, and saveFileResult
 * then copies the staged file into the chosen document. Picked files and camera photos are read by
 * readMigration or an inline copy of its loop, each capped at MAX_BYTES.
 */
package eu.caldevex.digame;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;

@CapacitorPlugin(name = "DigameMigration")
public class DigameMigrationPlugin extends Plugin {
    /**
     * Preference file name and keys: the tree key holds the granted folder URI as a string, and
     * the last key holds a JSON array of document URI strings written by savePrivateFile.
     */
    private static final String PRIVATE_STORAGE_PREFS = "digame_private_storage";
    private static final String PRIVATE_STORAGE_TREE = "tree_uri";
    private static final String PRIVATE_STORAGE_LAST = "last_uris";
    /**
     * Decoded size limit of 32 MiB, which is 33554432 bytes, applied to saved payloads and to
     * every read loop.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    /**
     * Set by takePhoto and taken and cleared by takePhotoResult; because it is a single field,
     * only one capture can be tracked at a time.
     */
    private Uri pendingCameraUri;
    /**
     * True between launching the create-document picker and saveFileResult, so a second saveFile
     * is rejected instead of replacing the staged file.
     */
    private boolean saveInProgress;

    private SharedPreferences privateStoragePrefs() {
        return getContext().getSharedPreferences(PRIVATE_STORAGE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * An empty stored string, including the default when no folder was granted, maps to null,
     * which callers treat as not connected.
     */
    private Uri privateStorageTree() {
        String value = privateStoragePrefs().getString(PRIVATE_STORAGE_TREE, "");
        return value.isEmpty() ? null : Uri.parse(value);
    }

    /**
     * Converts the tree URI into the document URI of the tree's root, which createDocument needs
     * as its parent.
     */
    private Uri privateStorageDocument(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    }

    /**
     * With reset true the list restarts with just this URI; otherwise the URI is appended, so
     * saving the same URI twice keeps both entries.
     */
    private void rememberPrivateFile(Uri file, boolean reset) throws Exception {
        JSONArray previous = reset ? new JSONArray() : new JSONArray(privateStoragePrefs().getString(PRIVATE_STORAGE_LAST, "[]"));
        previous.put(file.toString());
        privateStoragePrefs().edit().putString(PRIVATE_STORAGE_LAST, previous.toString()).apply();
    }

    @PluginMethod
    public void connectPrivateStorage(PluginCall call) {
        // Asks the user to pick a folder; the persistable flag lets the result callback keep
        // access beyond this session.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(call, intent, "connectPrivateStorageResult");
    }

    @ActivityCallback
    public void connectPrivateStorageResult(PluginCall call, ActivityResult result) {
        // A cancelled pick, or a result without a URI, rejects without touching stored state.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            call.reject("private storage cancelled");
            return;
        }
        try {
            Uri tree = result.getData().getData();
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // Persists read and write access to the chosen tree so later savePrivateFile calls can
            // still create documents after the process restarts.
            getContext().getContentResolver().takePersistableUriPermission(tree, flags);
            // Switching folders drops the remembered list, since its URIs belong to the previous
            // tree.
            privateStoragePrefs().edit().putString(PRIVATE_STORAGE_TREE, tree.toString()).remove(PRIVATE_STORAGE_LAST).apply();
            JSObject status = new JSObject();
            status.put("connected", true);
            call.resolve(status);
        } catch (Exception error) {
            call.reject("private storage connection failed", error);
        }
    }

    @PluginMethod
    public void privateStorageStatus(PluginCall call) {
        try {
            Uri tree = privateStorageTree();
            JSObject status = new JSObject();
            status.put("connected", tree != null);
            // Reports only how many URIs are remembered, not whether they are still readable; an
            // unparsable array goes to the reject path.
            status.put("last_files", new JSONArray(privateStoragePrefs().getString(PRIVATE_STORAGE_LAST, "[]")).length());
            call.resolve(status);
        } catch (Exception error) {
            call.reject("private storage status failed", error);
        }
    }

    @PluginMethod
    public void savePrivateFile(PluginCall call) {
        Uri tree = privateStorageTree();
        String name = call.getString("filename", "digame-copia-cifrada.digame");
        String data = call.getString("data", "");
        // newBatch true makes this save the first entry of a fresh remembered list.
        boolean reset = call.getBoolean("newBatch", false);
        if (tree == null) {
            call.reject("private storage not connected");
            return;
        }
        // Length check on the Base64 text before decoding: 33554432 * 4 / 3 is 44739242 in int
        // arithmetic, plus 4096 gives 44743338 characters. A full 32 MiB payload encodes to
        // 44739244 characters, so it passes.
        if (data.isEmpty() || data.length() > (MAX_BYTES * 4 / 3) + 4096) {
            call.reject("migration file too large");
            return;
        }
        try {
            Uri directory = privateStorageDocument(tree);
            ContentResolver contentResolver = getContext().getContentResolver();
            // Decodes with the URL-safe alphabet and no line breaks; malformed input throws and is
            // rejected below.
            byte[] payload = Base64.decode(data, Base64.NO_WRAP | Base64.URL_SAFE);
            // The decoded size is checked again because the character limit alone admits slightly
            // more than MAX_BYTES.
            if (payload.length > MAX_BYTES) throw new IllegalStateException("migration file too large");
            // The returned URI, not the requested name, is what gets written and remembered.
            Uri file = DocumentsContract.createDocument(contentResolver, directory, "application/octet-stream", name);
            if (file == null) throw new IllegalStateException("document unavailable");
            try (OutputStream output = contentResolver.openOutputStream(file)) {
                if (output == null) throw new IllegalStateException("document unavailable");
                output.write(payload);
            }
            // Recorded only after the bytes are written and the stream closed, so a failed write
            // adds no entry to the remembered list.
            rememberPrivateFile(file, reset);
            JSObject result = new JSObject();
            result.put("saved", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("private storage save failed", error);
        }
    }

    @PluginMethod
    public void readPrivateFiles(PluginCall call) {
        try {
            JSONArray uris = new JSONArray(privateStoragePrefs().getString(PRIVATE_STORAGE_LAST, "[]"));
            JSONArray files = new JSONArray();
            // Every remembered URI is read in full; one missing or oversized document rejects the
            // whole call rather than returning a partial list.
            for (int index = 0; index < uris.length(); index++) {
                files.put(readMigration(Uri.parse(uris.getString(index))));
            }
            // An empty list, such as right after connecting a folder, is reported as an error
            // rather than an empty result.
            if (files.length() == 0) throw new IllegalStateException("no private copy available");
            JSObject result = new JSObject();
            result.put("data", files);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("private storage read failed", error);
        }
    }

    @PluginMethod
    public void disconnectPrivateStorage(PluginCall call) {
        Uri tree = privateStorageTree();
        if (tree != null) {
            // A failed release is ignored so the local state is still cleared.
            try {
                getContext().getContentResolver().releasePersistableUriPermission(
                    tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
            } catch (Exception ignored) {}
        }
        // clear() wipes every key in the private-storage preference file, both the tree and the
        // remembered list.
        privateStoragePrefs().edit().clear().apply();
        JSObject result = new JSObject();
        result.put("connected", false);
        call.resolve(result);
    }

    @PluginMethod
    public void takePhoto(PluginCall call) {
        try {
            ContentValues values = new ContentValues();
            // The millisecond timestamp keeps display names distinct across captures.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "digame-foto-" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Creates an empty MediaStore image entry for the camera app to write into;
            // takePhotoResult deletes it on every path once it has a URI.
            pendingCameraUri = getContext().getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            );
            if (pendingCameraUri == null) throw new IllegalStateException("camera output unavailable");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            // Setting the URI as ClipData as well lets the grant flags below apply to the output
            // URI in the camera app.
            intent.setClipData(ClipData.newRawUri("digame-photo", pendingCameraUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(call, intent, "takePhotoResult");
        } catch (Exception error) {
            call.reject("camera start failed", error);
        }
    }

    @ActivityCallback
    public void takePhotoResult(PluginCall call, ActivityResult result) {
        // The field is copied and cleared first, so a later capture cannot reuse this URI,
        // whichever path returns below.
        Uri outputUri = pendingCameraUri;
        pendingCameraUri = null;
        if (result.getResultCode() != Activity.RESULT_OK || outputUri == null) {
            // A cancelled capture still leaves the inserted entry, so it is deleted before
            // rejecting.
            if (outputUri != null) getContext().getContentResolver().delete(outputUri, null, null);
            call.reject("camera cancelled");
            return;
        }
        try {
            // Reads the photo as Base64 under the same MAX_BYTES cap, then removes the MediaStore
            // entry so the picture does not remain in shared media.
            String payload = readMigration(outputUri);
            getContext().getContentResolver().delete(outputUri, null, null);
            JSObject picture = new JSObject();
            picture.put("data", payload);
            picture.put("mime", "image/jpeg");
            picture.put("name", "digame-foto.jpg");
            call.resolve(picture);
        } catch (Exception error) {
            if (outputUri != null) getContext().getContentResolver().delete(outputUri, null, null);
            call.reject("camera read failed", error);
        }
    }

    @PluginMethod
    public void saveFile(PluginCall call) {
        String filename = call.getString("filename", "digame-migration.digame");
        String data = call.getString("data", "");
        // Same Base64 length limit as savePrivateFile; MAX_BYTES is also handed to the staging
        // step.
        if (data.isEmpty() || data.length() > (MAX_BYTES * 4 / 3) + 4096) {
            call.reject("migration file too large");
            return;
        }
        if (saveInProgress) {
            call.reject("another copy is being saved");
            return;
        }
        try {
            // Staging runs before saveInProgress is set and before the picker opens, so a staging
            // failure returns with the flag still false and no picker shown.
            MigrationPendingFile.stage(getContext(), call.getData(), data, MAX_BYTES);
        } catch (Exception error) {
            call.reject("copy preparation failed", error);
            return;
        }
        saveInProgress = true;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        startActivityForResult(call, intent, "saveFileResult");
    }

    @ActivityCallback
    public void saveFileResult(PluginCall call, ActivityResult result) {
        // Cleared first so every outcome below, including cancellation, allows the next saveFile.
        saveInProgress = false;
        File pending = MigrationPendingFile.pending(getContext());
        // A missing staged file is handled like cancellation.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || pending == null) {
            MigrationPendingFile.clear(getContext());
            call.reject("save cancelled");
            return;
        }
        try {
            try (
                FileInputStream input = new FileInputStream(pending);
                OutputStream output = getContext().getContentResolver().openOutputStream(result.getData().getData())
            ) {
                if (output == null) throw new IllegalStateException("document unavailable");
                byte[] buffer = new byte[8192];
                int count;
                // Streams the staged file in 8 KiB chunks instead of loading it whole.
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                call.resolve();
            }
        } catch (Exception error) {
            call.reject("save failed", error);
        } finally {
            // Runs on success and failure alike, so the staged copy is removed after every
            // completed result.
            MigrationPendingFile.clear(getContext());
        }
    }

    @PluginMethod
    public void openFile(PluginCall call) {
        // Single-document picker; its callback returns the Base64 data together with the byte
        // count.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        startActivityForResult(call, intent, "openFileResult");
    }

    @PluginMethod
    public void openFiles(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        // Allows multiple selection; the callback handles picks delivered as ClipData or as a
        // single data URI.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(call, intent, "openFilesResult");
    }

    /**
     * Reads a content URI into memory and returns it as standard Base64 without line breaks. The
     * running total is checked after each chunk, so an oversized source stops once it passes
     * 33554432 bytes. At most one extra 8 KiB chunk is read before that happens, and none of the
     * data is returned.
     */
    private String readMigration(Uri uri) throws Exception {
        try (
            InputStream input = getContext().getContentResolver().openInputStream(uri);
            ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            if (input == null) throw new IllegalStateException("document unavailable");
            byte[] buffer = new byte[8192];
            int count;
            int total = 0;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > MAX_BYTES) throw new IllegalStateException("migration file too large");
                output.write(buffer, 0, count);
            }
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        }
    }

    @ActivityCallback
    public void openFilesResult(PluginCall call, ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("open cancelled");
            return;
        }
        try {
            Intent output = result.getData();
            ClipData clipData = output.getClipData();
            JSONArray files = new JSONArray();
            // With multiple selection the URIs arrive in ClipData; a single pick may arrive only
            // as the intent's data, which the else branch handles.
            if (clipData != null) {
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    files.put(readMigration(clipData.getItemAt(index).getUri()));
                }
            } else if (output.getData() != null) {
                files.put(readMigration(output.getData()));
            }
            // A result holding no URI at all is reported as unavailable rather than resolved with
            // an empty array.
            if (files.length() == 0) throw new IllegalStateException("document unavailable");
            JSObject value = new JSObject();
            value.put("data", files);
            call.resolve(value);
        } catch (Exception error) {
            call.reject("open failed", error);
        }
    }

    @ActivityCallback
    public void openFileResult(PluginCall call, ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("open cancelled");
            return;
        }
        // Same bounded read as readMigration, written inline so the loop's total can also be
        // returned as bytes.
        try (
            InputStream input = getContext().getContentResolver().openInputStream(result.getData().getData());
            ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            if (input == null) throw new IllegalStateException("document unavailable");
            byte[] buffer = new byte[8192];
            int count;
            int total = 0;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > MAX_BYTES) throw new IllegalStateException("migration file too large");
                output.write(buffer, 0, count);
            }
            JSObject value = new JSObject();
            value.put("data", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
            value.put("bytes", total);
            call.resolve(value);
        } catch (Exception error) {
            call.reject("open failed", error);
        }
    }
}
