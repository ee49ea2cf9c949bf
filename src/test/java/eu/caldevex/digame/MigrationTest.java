/*
 * Tests the DigameMigration plugin's file calls against the DeviceDocuments provider. Each call
 * that opens a picker or the camera is started through the web layer, and the screen it opens is
 * then answered with a chosen result before the call's answer is read. The tests cover a connected
 * private-storage tree that is written, read back and disconnected; a copy that is staged in a
 * pending file until its save picker returns; single and multiple document picks; and a camera
 * photo whose media entry is deleted after it is read.
 */
package eu.caldevex.digame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    /**
     * The provider is installed before the launch, so document URIs resolve from the first call
     * on.
     */
    private final DeviceDocuments device = DeviceDocuments.install();
    private final WebLayer web = WebLayer.launch(null);
    private final MainActivity app = web.app.get();
    // The web layer sends these as URL-safe base64, "--8AAQ" and "-AID", and gets them back as
    // standard base64, "++8AAQ==" and "+AID".
    private final byte[] first = {(byte) 0xfb, (byte) 0xef, 0, 1};
    private final byte[] second = {(byte) 0xf8, 2, 3};

    /** Calls the method and answers the screen it started with the result the user gives. */
    private JSObject pick(String method, String options, String action, int result, Intent data) throws Exception {
        String id = web.start("DigameMigration." + method, options);
        // The started screen must be read before the result is sent, because receiveResult matches
        // the result to that intent.
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(app).receiveResult(started.intent, result, data);
        return web.answer(id);
    }

    @Test
    public void privateStorageIsConnectedWrittenReadAndForgotten() throws Exception {
        // The tree points at document "root"; files saved later become children of it through the
        // provider's call.
        assertEquals("{\"connected\":true}", pick("connectPrivateStorage", "{}", Intent.ACTION_OPEN_DOCUMENT_TREE,
            Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(DeviceDocuments.AUTHORITY, "root"))).toString());
        // Right after connecting, the status shows no files from a last batch.
        assertEquals("{\"connected\":true,\"last_files\":0}", web.call("DigameMigration.privateStorageStatus").toString());
        // The first save starts a new batch and the second joins it; reading back returns both in
        // save order.
        web.call("DigameMigration.savePrivateFile", "{\"filename\":\"a.digame\",\"newBatch\":true,\"data\":\"--8AAQ\"}");
        web.call("DigameMigration.savePrivateFile", "{\"filename\":\"b.digame\",\"data\":\"-AID\"}");
        // The save wrote into the provider's file named by the filename option.
        assertArrayEquals(second, device.read("b.digame"));
        assertEquals("{\"data\":[\"++8AAQ==\",\"+AID\"]}",
            web.call("DigameMigration.readPrivateFiles").toString());

        assertEquals("{\"connected\":false}", web.call("DigameMigration.disconnectPrivateStorage").toString());
        assertEquals("{\"connected\":false,\"last_files\":0}", web.call("DigameMigration.privateStorageStatus").toString());
        // Once disconnected, a save is refused instead of writing anywhere.
        assertEquals("private storage not connected", web.call("DigameMigration.savePrivateFile",
            "{\"data\":\"--8AAQ\"}").getString("rejected"));
    }

    @Test
    public void aCopyIsStagedThenWrittenToThePickedDocumentOnceAtATime() throws Exception {
        // The target document already exists and is empty, so the picker result points at a file
        // that openFile can truncate and write.
        Uri document = device.put("copia.digame", "application/octet-stream", new byte[0]);
        String save = web.start("DigameMigration.saveFile", "{\"filename\":\"copia.digame\",\"data\":\"--8AAQ\"}");
        IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("copia.digame", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The bytes are already staged in the pending file while the picker is still open.
        assertArrayEquals(first, java.nio.file.Files.readAllBytes(MigrationPendingFile.pending(app).toPath()));
        // While the first copy is pending, a second save is refused straight away.
        assertEquals("another copy is being saved", web.call("DigameMigration.saveFile",
            "{\"data\":\"-AID\"}").getString("rejected"));
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("{}", web.answer(save).toString());
        // After the picker answers, the staged bytes reach the picked document and the call
        // resolves empty.
        assertArrayEquals(first, device.read("copia.digame"));

        assertEquals("save cancelled", pick("saveFile", "{\"data\":\"-AID\"}",
            Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null).getString("rejected"));
        // A cancelled save leaves no pending file behind.
        assertNull(MigrationPendingFile.pending(app));
    }

    @Test
    public void pickedDocumentsAreReturnedAsBase64() throws Exception {
        Uri a = device.put("a.digame", "application/octet-stream", first);
        Uri b = device.put("b.digame", "application/octet-stream", second);
        assertEquals("{\"data\":\"++8AAQ==\",\"bytes\":4}", pick("openFile", "{}",
            Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, new Intent().setData(a)).toString());
        Intent both = new Intent();
        // A multiple selection arrives as ClipData, and the answer lists the documents in clip
        // order.
        both.setClipData(ClipData.newRawUri("", a));
        both.getClipData().addItem(new ClipData.Item(b));
        assertEquals("{\"data\":[\"++8AAQ==\",\"+AID\"]}", pick("openFiles", "{}",
            Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, both).toString());
    }

    @Test
    public void aPhotoIsReturnedFromTheCameraAndItsMediaEntryDeleted() throws Exception {
        String id = web.start("DigameMigration.takePhoto", "{}");
        IntentForResult camera = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app picks the output URI, and the test registers bytes for it so that reading it
        // after a successful capture returns them.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(first));
        // The result carries no data intent, so the photo bytes have to come from the output URI.
        shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("{\"data\":\"++8AAQ==\",\"mime\":\"image\\/jpeg\",\"name\":\"digame-foto.jpg\"}",
            web.answer(id).toString());
        // The first URI deleted is the capture's output, which shows the media entry is removed
        // after it is read.
        assertEquals(output, shadowOf(app.getContentResolver()).getDeletedUris().get(0));

        assertEquals("camera cancelled", pick("takePhoto", "{}", MediaStore.ACTION_IMAGE_CAPTURE,
            Activity.RESULT_CANCELED, null).getString("rejected"));
    }
}
