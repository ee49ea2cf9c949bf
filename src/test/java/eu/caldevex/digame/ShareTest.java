/*
 * Checks that a share of several files hands over only the media item, and only once. The share
 * intent carries both a stream list and clip data in the same order. After the share is delivered
 * as a new intent, the first consume returns the JPEG with its name, mime type and URL-safe bytes;
 * the text file is skipped. The second consume is empty.
 */
package eu.caldevex.digame;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test
    public void sharedMediaIsHandedOverOnceAndOtherFilesAreSkipped() throws Exception {
        DeviceDocuments device = DeviceDocuments.install();
        // Sent to the web layer as URL-safe base64: "_9j7AQID".
        byte[] photo = {(byte) 0xff, (byte) 0xd8, (byte) 0xfb, 1, 2, 3};
        // Two documents with different mime types: the image is kept and the plain-text note is
        // skipped.
        ArrayList<Uri> shared = new ArrayList<>(List.of(device.put("foto.jpg", "image/jpeg", photo),
            device.put("nota.txt", "text/plain", "hola".getBytes())));
        // As Android delivers a share: the streams both as an extra and as clip data.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        share.setClipData(ClipData.newRawUri("", shared.get(0)));
        share.getClipData().addItem(new ClipData.Item(shared.get(1)));

        WebLayer web = WebLayer.launch(null);
        // Delivered to the running activity rather than at launch.
        web.app.newIntent(share);
        assertEquals("{\"items\":[{\"name\":\"foto.jpg\",\"mime\":\"image\\/jpeg\",\"data\":\"_9j7AQID\"}]}",
            web.call("DigameShare.consumeSharedMedia").toString());
        // The items were cleared by the first consume.
        assertEquals("{\"items\":[]}", web.call("DigameShare.consumeSharedMedia").toString());
    }
}
