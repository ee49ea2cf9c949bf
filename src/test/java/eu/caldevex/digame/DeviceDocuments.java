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
 * Test-side device part: the storage provider behind shared files, picked documents and document
 * trees, speaking the part of the documents protocol that the app uses (a DocumentsProvider itself
 * cannot be queried through Robolectric's resolver). Each document is a file named by its id.
 */
public class DeviceDocuments extends ContentProvider {
    static final String AUTHORITY = "eu.caldevex.digame.test.documents";
    private final Map<String, String> mimes = new HashMap<>();

    static DeviceDocuments install() {
        return Robolectric.buildContentProvider(DeviceDocuments.class).create(AUTHORITY).get();
    }

    static Uri tree() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    private File file(Uri uri) {
        File folder = new File(getContext().getCacheDir(), "device-documents");
        folder.mkdirs();
        return new File(folder, DocumentsContract.getDocumentId(uri));
    }

    Uri put(String name, String mime, byte[] bytes) throws IOException {
        Uri document = DocumentsContract.buildDocumentUri(AUTHORITY, name);
        Files.write(file(document).toPath(), bytes);
        mimes.put(name, mime);
        return document;
    }

    byte[] read(Uri document) throws IOException {
        return Files.readAllBytes(file(document).toPath());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        MatrixCursor cursor = new MatrixCursor(projection == null ? new String[] {OpenableColumns.DISPLAY_NAME} : projection);
        cursor.newRow().add(OpenableColumns.DISPLAY_NAME, DocumentsContract.getDocumentId(uri));
        return cursor;
    }

    @Override public String getType(Uri uri) { return mimes.get(DocumentsContract.getDocumentId(uri)); }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.createDocument: a new document in the given parent folder. */
    @Override
    public Bundle call(String method, String argument, Bundle extras) {
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        mimes.put(name, extras.getString(Document.COLUMN_MIME_TYPE));
        Bundle created = new Bundle();
        created.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(extras.getParcelable("uri"), name));
        return created;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
