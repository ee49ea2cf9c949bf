package eu.caldevex.digame;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test
    public void sharedMediaIsHandedOverOnceAndOtherFilesAreSkipped() throws Exception {
        DeviceDocuments device = DeviceDocuments.install();
        byte[] photo = {(byte) 0xff, (byte) 0xd8, (byte) 0xfb, 1, 2, 3};
        ArrayList<Uri> shared = new ArrayList<>(List.of(device.put("foto.jpg", "image/jpeg", photo),
            device.put("nota.txt", "text/plain", "hola".getBytes())));
        // As Android delivers a share: the streams both as an extra and as clip data.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        share.setClipData(ClipData.newRawUri("", shared.get(0)));
        share.getClipData().addItem(new ClipData.Item(shared.get(1)));

        ActivityController<MainActivity> app = WebLayer.launch(null);
        WebLayer web = new WebLayer(app.get().getBridge());
        app.newIntent(share);
        assertEquals("{\"items\":[{\"name\":\"foto.jpg\",\"mime\":\"image\\/jpeg\",\"data\":\""
            + Base64.encodeToString(photo, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "\"}]}",
            web.call("DigameShare", "consumeSharedMedia", "{}").toString());
        assertEquals("{\"items\":[]}", web.call("DigameShare", "consumeSharedMedia", "{}").toString());
    }
}
