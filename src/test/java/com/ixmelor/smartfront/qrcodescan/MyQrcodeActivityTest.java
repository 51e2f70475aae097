/*
 * Logs wangwu in, opens the my-QR-code screen from the fourth tab of the bottom radio group, and
 * checks that the bitmap shown there decodes to wangwu's contact card text. The bitmap is written
 * as a PNG into the cache directory first, because CaptureActivity.scanningImage reads a file
 * path.
 */
package com.ixmelor.smartfront.qrcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.testing.AppTestRunner;
import com.ixmelor.smartfront.testing.Device;
import com.ixmelor.smartfront.testing.StubServers;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyQrcodeActivityTest {

    @Test
    public void myQrCodeShowsACodeThatTheScannerReadsAsMyCard() throws Exception {
        // Only the agent stub is needed, and its return value is unused because nothing is checked
        // on the server.
        StubServers.agent();
        Device device = new Device();
        device.launchAndLogIn("wangwu", "123456");
        ((RadioGroup) device.top().findViewById(R.id.radiogroup)).getChildAt(3).performClick();
        device.settle();
        device.click(R.id.my_qrcode);
        assertTrue(device.describe(), device.top() instanceof MyQrcodeActivity);

        // The image view must hold a BitmapDrawable, or the cast fails.
        Bitmap shown = ((BitmapDrawable) ((ImageView) device.top().findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my-qrcode.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shown.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The expected text has the same form that the scanner test hands on as a contact card.
        assertEquals("hnzy:contactapply://userinfo?uid=wangwu", CaptureActivity.scanningImage(file.getPath()).getText());
    }
}
