/*
 * Checks that the QR scan screen, when started to burn a UID, reads the UID from a chosen picture.
 * The test renders a QR code with ZXing into a PNG file and starts QRCodeScan through
 * AddDeviceWizardTest with the BURN_UID and DEV_TYPE extras. It then clicks the pick-picture
 * button, answers the started pick intent with the file's URI, and expects the screen to finish
 * with RESULT_OK and the UID extra.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rallaria.linkbell.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeScanTest {

    @Test
    public void burnUidReturnsTheUidReadFromAPictureOfTheQrCode() throws Exception {
        BitMatrix m = new QRCodeWriter().encode("LBCS-000009-BURN", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // BitMatrix.get takes the column first, then the row; each set module becomes a black
        // pixel on white, one pixel per matrix cell.
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File png = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        QRCodeScan scan = AddDeviceWizardTest.start(QRCodeScan.class,
                new Intent(RuntimeEnvironment.getApplication(), QRCodeScan.class).putExtra("BURN_UID", true).putExtra("DEV_TYPE", 1));
        AddDeviceWizardTest.click(scan, R.id.btn_qr_pick_picture);
        Intent pick = shadowOf(scan).getNextStartedActivity();
        // receiveResult hands the activity the file URI as the result of that same pick intent, as
        // if the picker had returned it.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("LBCS-000009-BURN", shadowOf(scan).getResultIntent().getStringExtra("UID"));
    }
}
