/*
 * A documents provider used by the tests, installed under its own authority. Files live in a cache
 * folder, each named by its document id. put and read give the tests direct access to the bytes,
 * and the app reaches the same files through query, getType and openFile. call handles
 * createDocument by recording the mime type and returning a URI under the parent tree, so a
 * document the app creates and then writes through openFile lands in the file that read returns.
 */
package eu.caldevex.digame;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Test-side device part: the storage provider behind shared files, picked documents and trees, with
 * the documents protocol's calls that the app makes. Each document is a file named by its id.
 */
public class DeviceDocuments extends ContentProvider {
    static final String AUTHORITY = "eu.caldevex.digame.test.documents";
    /**
     * Maps document id to mime type; put and call fill it and getType reads it, so an id that was
     * never recorded gives null.
     */
    private final Map<String, String> mimes = new HashMap<>();

    static DeviceDocuments install() {
        return Robolectric.buildContentProvider(DeviceDocuments.class).create(AUTHORITY).get();
    }

    private File file(String id) {
        // mkdirs runs on every lookup, so the folder exists whichever method is called first; the
        // file itself may not exist yet.
        File folder = new File(getContext().getCacheDir(), "device-documents");
        folder.mkdirs();
        return new File(folder, id);
    }

    Uri put(String name, String mime, byte[] bytes) throws IOException {
        Files.write(file(name).toPath(), bytes);
        mimes.put(name, mime);
        return DocumentsContract.buildDocumentUri(AUTHORITY, name);
    }

    byte[] read(String name) throws IOException {
        return Files.readAllBytes(file(name).toPath());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        // A null projection yields only the display-name column; for a projection without that
        // column, MatrixCursor's row builder ignores the add, and every requested column stays
        // null.
        MatrixCursor cursor = new MatrixCursor(projection == null ? new String[] {OpenableColumns.DISPLAY_NAME} : projection);
        // The display name is the document id, so a document put as "foto.jpg" reports "foto.jpg".
        cursor.newRow().add(OpenableColumns.DISPLAY_NAME, DocumentsContract.getDocumentId(uri));
        return cursor;
    }

    @Override public String getType(Uri uri) { return mimes.get(DocumentsContract.getDocumentId(uri)); }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A write mode such as "w" parses to create-and-truncate, which is how a document created
        // through call first gets its file.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.createDocument: a new document in the given parent folder. */
    @Override
    public Bundle call(String method, String argument, Bundle extras) {
        // The display name becomes the document id, so two creates with the same name share one
        // file and one mime entry.
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        mimes.put(name, extras.getString(Document.COLUMN_MIME_TYPE));
        Bundle created = new Bundle();
        // The parent tree URI arrives in the "uri" extra, and the new document URI is returned
        // under the same key.
        created.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(extras.getParcelable("uri"), name));
        return created;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
