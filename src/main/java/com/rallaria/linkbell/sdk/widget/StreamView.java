/*
 * Keeps the latest video frame in a bitmap and draws it fitted into the view, with optional
 * detection rectangles and a user zoom and pan. Frames arrive as raw pixels through drawImage, or
 * as H.264 data through hardDecodeImage, which feeds a MediaCodec decoder; showImage then converts
 * each output image from YUV to RGB. Both paths write mFrame, mRects and the image size under
 * mFrameLock and post a redraw, and onDraw reads them under the same lock. The gesture methods
 * change mScale and the offsets, which stay between 1 and 4 and are clamped to the zoomed area.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.View;

import com.rallaria.easycamsdk.IVPRect;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Shows the live video. Frames come either as RGB pixels decoded in software (drawImage) or as
 * H.264 that a hardware decoder, where the phone has one, turns into pictures (hardDecodeImage).
 * The picture is fitted into the view and can be zoomed (pinch, double tap) and panned.
 */
public class StreamView extends View {
    private static final float MAX_SCALE = 4f;

    private final Bitmap.Config mConfig;
    /**
     * Guards mFrame, mRects, mImageWidth and mImageHeight. The decode methods write them; onDraw,
     * getBitmap and getImage read them.
     */
    private final Object mFrameLock = new Object();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mRectPaint = new Paint();
    private final Matrix mMatrix = new Matrix();
    private Bitmap mFrame;
    /**
     * Rectangles in mImageWidth x mImageHeight coordinates, which can differ from the bitmap's
     * size. onDraw scales them onto the drawn picture.
     */
    private IVPRect[] mRects;
    private int mImageWidth;
    private int mImageHeight;
    /**
     * True between attach and detach. Detaching also releases the decoder.
     */
    private boolean mSurfaceReady;
    private boolean mPause;
    private boolean mForceSoftwareDecode;
    private float mScale = 1f;
    /**
     * The value of mScale when a pinch began. scaleVideo multiplies it by the pinch's total
     * factor.
     */
    private float mScaleAtStart = 1f;
    /**
     * Pan in view pixels, applied after the zoom. After clampOffset each offset lies between
     * size*(1-mScale) and 0.
     */
    private float mOffsetX;
    private float mOffsetY;

    private MediaCodec mCodec;
    private int mCodecWidth;
    private int mCodecHeight;
    /**
     * Shared ARGB buffer for per-pixel conversion in setPixels and showImage. It is reallocated
     * only when the pixel count changes.
     */
    private int[] mArgb;

    public StreamView(Context context, Bitmap.Config config) {
        super(context);
        mConfig = config;
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setColor(Color.GREEN);
        mRectPaint.setStrokeWidth(3);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSurfaceReady = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        mSurfaceReady = false;
        releaseCodec();
        super.onDetachedFromWindow();
    }

    public boolean isSurfaceReady() {
        return mSurfaceReady;
    }

    public boolean isHWDecoderSupported() {
        // False once software decoding is forced, or when no AVC decoder is found for a 1280x720
        // format.
        return !mForceSoftwareDecode && hasAvcDecoder();
    }

    public void setForceSoftwareDecode(boolean force) {
        mForceSoftwareDecode = force;
        if (force) {
            // Drops the open decoder right away, so none stays open while frames come the software
            // way.
            releaseCodec();
        }
    }

    public void setPause(boolean pause) {
        mPause = pause;
    }

    /** Shows one software-decoded frame: rgb holds w x h pixels in this view's bitmap config. */
    public void drawImage(ByteBuffer rgb, int w, int h, IVPRect[] rects, int fillLightState, int imgW, int imgH) {
        // While paused, or when the size is empty, the frame is dropped and the last picture stays
        // on screen.
        if (mPause || w <= 0 || h <= 0) {
            return;
        }
        synchronized (mFrameLock) {
            // The bitmap is reused while the size stays the same and replaced when the size
            // changes.
            if (mFrame == null || mFrame.getWidth() != w || mFrame.getHeight() != h) {
                mFrame = Bitmap.createBitmap(w, h, mConfig);
            }
            ((Buffer) rgb).rewind();
            try {
                mFrame.copyPixelsFromBuffer(rgb);
            } catch (RuntimeException e) {
                // Graphics without native pixel copy (e.g. a JVM test run): set the pixels one by one
                setPixels(rgb, w, h);
            }
            mRects = rects;
            // A zero or negative image size falls back to the frame size, so rectangles are then
            // read in frame pixels.
            mImageWidth = imgW > 0 ? imgW : w;
            mImageHeight = imgH > 0 ? imgH : h;
        }
        // postInvalidate rather than invalidate, so decoding threads may call this.
        postInvalidate();
    }

    private void setPixels(ByteBuffer rgb, int w, int h) {
        if (mArgb == null || mArgb.length != w * h) {
            mArgb = new int[w * h];
        }
        ((Buffer) rgb).rewind();
        for (int i = 0; i < w * h; i++) {
            if (mConfig == Bitmap.Config.RGB_565) {
                // Two bytes per pixel, low byte first, with each 5- or 6-bit channel shifted up to
                // 8 bits. For example, bytes 0x00 and 0xF8 give p = 0xF800, which becomes pure red
                // 248, 0, 0.
                int p = (rgb.get() & 0xff) | (rgb.get() & 0xff) << 8;
                mArgb[i] = Color.rgb((p >> 11) << 3, (p >> 5 & 0x3f) << 2, (p & 0x1f) << 3);
            } else {
                // Four bytes per pixel in R, G, B, A order. They are read by absolute index, so
                // the buffer position plays no part.
                mArgb[i] = Color.argb(rgb.get(i * 4 + 3) & 0xff, rgb.get(i * 4) & 0xff, rgb.get(i * 4 + 1) & 0xff, rgb.get(i * 4 + 2) & 0xff);
            }
        }
        mFrame.setPixels(mArgb, 0, w, 0, 0, w, h);
    }

    /** Decodes one H.264 frame with the phone's decoder; false when that fails. */
    public boolean hardDecodeImage(byte[] data, int len, int w, int h) {
        try {
            // The decoder is created on first use and recreated whenever the frame size changes.
            if (mCodec == null || w != mCodecWidth || h != mCodecHeight) {
                releaseCodec();
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
                // Flexible YUV 420 output, so each output image has the three planes that
                // showImage reads.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                mCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // No output surface: decoded frames stay in buffers and are read back through
                // getOutputImage.
                mCodec.configure(format, null, null, 0);
                mCodec.start();
                mCodecWidth = w;
                mCodecHeight = h;
            }
            // Waits at most 10 ms for a free input buffer. If none frees up, this frame is skipped
            // and false is returned.
            int in = mCodec.dequeueInputBuffer(10000);
            if (in < 0) {
                return false;
            }
            ByteBuffer input = mCodec.getInputBuffer(in);
            input.clear();
            input.put(data, 0, len);
            // Presentation time in microseconds, taken from the monotonic clock.
            mCodec.queueInputBuffer(in, 0, len, System.nanoTime() / 1000, 0);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Output is awaited for up to 10 ms, then further ready frames are drained without
            // waiting. A negative index ends the loop; this covers no frame yet as well as a
            // format or buffer change notice.
            int out = mCodec.dequeueOutputBuffer(info, 10000);
            while (out >= 0) {
                Image image = mCodec.getOutputImage(out);
                if (image != null) {
                    showImage(image);
                    image.close();
                }
                // Handed back to the codec without rendering, since there is no surface.
                mCodec.releaseOutputBuffer(out, false);
                out = mCodec.dequeueOutputBuffer(info, 0);
            }
            return true;
        } catch (Exception e) {
            // Any decoder error discards the decoder, so the next call starts a fresh one.
            releaseCodec();
            return false;
        }
    }

    private void showImage(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        if (mArgb == null || mArgb.length != w * h) {
            mArgb = new int[w * h];
        }
        // Converts each pixel with integer BT.601 factors; chroma covers 2x2 blocks, hence the
        // halved coordinates. For example, Y 235 with U and V at 128 gives c = 298*219 = 65262,
        // and each channel comes out at 65262 >> 8 = 254.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int yy = planes[0].getBuffer().get(y * planes[0].getRowStride() + x * planes[0].getPixelStride()) & 0xff;
                int ci = (y >> 1) * planes[1].getRowStride() + (x >> 1) * planes[1].getPixelStride();
                int u = (planes[1].getBuffer().get(ci) & 0xff) - 128;
                int v = (planes[2].getBuffer().get((y >> 1) * planes[2].getRowStride() + (x >> 1) * planes[2].getPixelStride()) & 0xff) - 128;
                // Luma below 16 is treated as black.
                int c = yy - 16 < 0 ? 0 : 298 * (yy - 16);
                mArgb[y * w + x] = Color.rgb(clip((c + 409 * v) >> 8), clip((c - 100 * u - 208 * v) >> 8), clip((c + 516 * u) >> 8));
            }
        }
        synchronized (mFrameLock) {
            if (mFrame == null || mFrame.getWidth() != w || mFrame.getHeight() != h) {
                mFrame = Bitmap.createBitmap(w, h, mConfig);
            }
            mFrame.setPixels(mArgb, 0, w, 0, 0, w, h);
            // Hardware-decoded frames carry no rectangles, so any old ones are cleared.
            mRects = null;
            mImageWidth = w;
            mImageHeight = h;
        }
        postInvalidate();
    }

    private static int clip(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    private static boolean hasAvcDecoder() {
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            return list.findDecoderForFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private void releaseCodec() {
        if (mCodec != null) {
            try {
                // Errors from stop are ignored so that release still runs.
                mCodec.stop();
            } catch (Exception ignored) {
            }
            mCodec.release();
            mCodec = null;
        }
    }

    /** Shows no picture until the next frame. */
    public void clearDraw() {
        synchronized (mFrameLock) {
            mFrame = null;
            mRects = null;
        }
        postInvalidate();
    }

    /** A copy of the frame now shown, at its own size, or null before the first frame. */
    public Bitmap getBitmap() {
        synchronized (mFrameLock) {
            // Copied into ARGB_8888 whatever mConfig is, so later frames cannot change the
            // returned bitmap.
            return mFrame == null ? null : mFrame.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** The frame now shown scaled to w x h (thumbnails), or null before the first frame. */
    public Bitmap getImage(int w, int h) {
        synchronized (mFrameLock) {
            return mFrame == null ? null : Bitmap.createScaledBitmap(mFrame, w, h, true);
        }
    }

    /** Double tap: zooms 2x around (x, y), or back to the whole picture. */
    public void autoScale(float x, float y) {
        if (mScale > 1f) {
            resetZoom();
        } else {
            zoomAround(2f, x, y);
        }
        invalidate();
    }

    public boolean enableMoveVideo() {
        return mScale > 1f;
    }

    public void moveVideo(float dx, float dy) {
        mOffsetX += dx;
        mOffsetY += dy;
        // Keeps the pan inside the zoomed area; at mScale 1 both offsets become 0.
        clampOffset();
        invalidate();
    }

    public void onScaleStart(float fx, float fy) {
        mScaleAtStart = mScale;
    }

    /** factor is the total change since onScaleStart. */
    public void scaleVideo(float factor, float fx, float fy) {
        // For example, with a pinch that starts at 1.5, a factor of 2 gives 3, and a factor of 4
        // gives 6, which is clamped to 4.
        zoomAround(mScaleAtStart * factor, fx, fy);
        invalidate();
    }

    public void onScaleEnd() {
        // zoomAround never lets mScale drop below 1, so this branch runs when the pinch ended
        // fully zoomed out.
        if (mScale <= 1f) {
            resetZoom();
            invalidate();
        }
    }

    public void onOrientationChanged() {
        resetZoom();
        invalidate();
    }

    private void zoomAround(float scale, float fx, float fy) {
        scale = Math.max(1f, Math.min(MAX_SCALE, scale));
        float k = scale / mScale;
        // Moves the offset so the content under (fx, fy) stays put. For example, zooming from 1 to
        // 2 around x 100 with offset 0 gives an offset of -100, and content x 100 is then drawn at
        // 100*2 - 100 = 100.
        mOffsetX = fx - (fx - mOffsetX) * k;
        mOffsetY = fy - (fy - mOffsetY) * k;
        mScale = scale;
        clampOffset();
    }

    private void resetZoom() {
        mScale = 1f;
        mOffsetX = 0;
        mOffsetY = 0;
    }

    private void clampOffset() {
        // The zoomed area is width*mScale wide, so offsets from width*(1-mScale) to 0 keep it over
        // the whole view. For example, with width 1080 and mScale 2, x stays within -1080 and 0.
        // Before layout, a width of 0 forces the offset to 0.
        float minX = getWidth() * (1 - mScale);
        float minY = getHeight() * (1 - mScale);
        mOffsetX = Math.min(0, Math.max(minX, mOffsetX));
        mOffsetY = Math.min(0, Math.max(minY, mOffsetY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mFrameLock) {
            if (mFrame == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            // Fits the whole frame and centres it. For example, a 1280x720 frame in a 1080x1920
            // view gets fit 0.84375, a 1080x607.5 rectangle and a top edge at 656.25.
            float fit = Math.min((float) getWidth() / mFrame.getWidth(), (float) getHeight() / mFrame.getHeight());
            RectF dst = new RectF(0, 0, mFrame.getWidth() * fit, mFrame.getHeight() * fit);
            dst.offset((getWidth() - dst.width()) / 2, (getHeight() - dst.height()) / 2);
            mMatrix.reset();
            // Zoom first, then pan, both in view coordinates, on top of the fit.
            mMatrix.postScale(mScale, mScale);
            mMatrix.postTranslate(mOffsetX, mOffsetY);
            canvas.save();
            canvas.concat(mMatrix);
            canvas.drawBitmap(mFrame, null, dst, mPaint);
            if (mRects != null && mImageWidth > 0 && mImageHeight > 0) {
                // Per-axis factors from rectangle coordinates to drawn pixels; null entries in
                // mRects are skipped.
                float sx = dst.width() / mImageWidth;
                float sy = dst.height() / mImageHeight;
                for (IVPRect r : mRects) {
                    if (r != null) {
                        canvas.drawRect(dst.left + r.x * sx, dst.top + r.y * sy,
                                dst.left + (r.x + r.width) * sx, dst.top + (r.y + r.height) * sy, mRectPaint);
                    }
                }
            }
            canvas.restore();
        }
    }
}
