package com.rallaria.linkbell.sdk.decoder;

import android.util.Log;

import org.jcodec.common.logging.Logger;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

import java.nio.ByteBuffer;

/**
 * Software H.264 decoder for the live view: takes Annex-B access units and gives RGB frames.
 * The decoding itself is done by org.jcodec's H264Decoder.
 */
public class H264Decoder {
    /** Output 16-bit RGB_565 pixels (2 bytes each), as a Bitmap.Config.RGB_565 bitmap takes them. */
    public static final int COLOR_FORMAT_RGB565 = 1;
    /** Output 32-bit ARGB_8888 pixels in a Bitmap's byte order (R, G, B, A). */
    public static final int COLOR_FORMAT_RGBA8888 = 2;

    static {
        // jcodec prints its notes on standard output unless it has a sink: send them to the log
        Logger.addSink(m -> Log.d("jcodec", m.getMessage()));
    }

    private final int mColorFormat;
    private final org.jcodec.codecs.h264.H264Decoder mDecoder = new org.jcodec.codecs.h264.H264Decoder();
    private byte[][] mFrameBuf;
    private Picture mPicture;
    private int mWidth;
    private int mHeight;

    public H264Decoder(int colorFormat) {
        mColorFormat = colorFormat;
    }

    /** Decodes len bytes from the start of buf; the picture is then ready for decodeFrameToDirectBuffer. */
    public void consumeNalUnitsFromDirectBuffer(ByteBuffer buf, int len, long timestamp) {
        byte[] data = new byte[len];
        ByteBuffer src = buf.duplicate();
        src.clear();
        src.get(data, 0, len);
        if (mFrameBuf == null) {
            mFrameBuf = Picture.create(1920, 1088, ColorSpace.YUV420J).getData();
        }
        try {
            Picture pic = mDecoder.decodeFrame(ByteBuffer.wrap(data), mFrameBuf);
            if (pic != null) {
                Rect crop = pic.getCrop();
                mPicture = pic;
                mWidth = crop != null ? crop.getWidth() : pic.getWidth();
                mHeight = crop != null ? crop.getHeight() : pic.getHeight();
            }
        } catch (RuntimeException e) {
            mPicture = null;
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** Bytes of one output frame, or -1 while nothing has been decoded. */
    public int getOutputByteSize() {
        if (mWidth <= 0 || mHeight <= 0) {
            return -1;
        }
        return mWidth * mHeight * (mColorFormat == COLOR_FORMAT_RGB565 ? 2 : 4);
    }

    /** Writes the last decoded picture into out from its position, converted to the output colour format. */
    public void decodeFrameToDirectBuffer(ByteBuffer out) {
        Picture pic = mPicture;
        if (pic == null || out.remaining() < getOutputByteSize()) {
            return;
        }
        byte[] py = pic.getPlaneData(0);
        byte[] pu = pic.getPlaneData(1);
        byte[] pv = pic.getPlaneData(2);
        int stride = pic.getPlaneWidth(0);
        int cstride = pic.getPlaneWidth(1);
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                // jcodec keeps samples as signed bytes (value - 128), full range (YUV420J)
                int yy = py[y * stride + x] + 128;
                int u = pu[(y >> 1) * cstride + (x >> 1)];
                int v = pv[(y >> 1) * cstride + (x >> 1)];
                int r = clip(yy + ((91881 * v) >> 16));
                int g = clip(yy - ((22554 * u + 46802 * v) >> 16));
                int b = clip(yy + ((116130 * u) >> 16));
                if (mColorFormat == COLOR_FORMAT_RGB565) {
                    int p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                    out.put((byte) p);
                    out.put((byte) (p >> 8));
                } else {
                    out.put((byte) r);
                    out.put((byte) g);
                    out.put((byte) b);
                    out.put((byte) 0xff);
                }
            }
        }
    }

    private static int clip(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }
}
