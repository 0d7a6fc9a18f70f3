/*
 * Encodes text as a square black-and-white QR bitmap with zxing. Both public methods go through
 * create, which returns null for null or empty text, a size of zero or less, or any encoder
 * failure. createQRCodeWithLogo uses the highest correction level and paints a scaled logo over
 * the centre of that bitmap.
 */
package com.rallaria.linkbell.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/** QR codes drawn with zxing. Each method returns null when the code cannot be made. */
public class QRCodeCreater {

    public static Bitmap createBmpFromUid(String text, int size) {
        return create(text, size, ErrorCorrectionLevel.M);
    }

    /** A QR code with the logo drawn over its centre (high error correction keeps it readable). */
    public static Bitmap createQRCodeWithLogo(String text, int size, Bitmap logo) {
        Bitmap qr = create(text, size, ErrorCorrectionLevel.H);
        if (qr == null || logo == null) {
            return qr;
        }
        // The logo covers one fifth of the side; for example, size 500 gives a 100-pixel logo
        // drawn at 200,200.
        int logoSize = size / 5;
        Bitmap scaled = Bitmap.createScaledBitmap(logo, logoSize, logoSize, true);
        new Canvas(qr).drawBitmap(scaled, (size - logoSize) / 2f, (size - logoSize) / 2f, null);
        return qr;
    }

    private static Bitmap create(String text, int size, ErrorCorrectionLevel level) {
        if (text == null || text.isEmpty() || size <= 0) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, level);
            // Leaves a quiet zone one module wide around the code.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            // Reads one matrix cell per pixel in row-major order, so pixels[y * size + x] is cell
            // x of row y; setPixels with stride size copies those rows into the bitmap.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, size, 0, 0, size, size);
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }
}
