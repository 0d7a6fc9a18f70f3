/*
 * Turns each played frame into one text line and appends it to the given file. saveVideo puts the
 * frame fields and the rectangle list after the hex data, while saveAudio writes the hex alone.
 * Both go through append, which opens the file in append mode for every line and is synchronized
 * on the class, so lines written from different threads in this process never mix.
 */
package com.rallaria.linkbell.sdk.util;

import com.rallaria.easycamsdk.IVPRect;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends played frames to the playback cache files, one text line per frame, as
 * VthreeRemoteSdCardActivity reads them back:
 * video "HEX(data);wallClockMs;timeStamp;dataType;width;height;onLineNum;rects" (rects "-1" or
 * "x,y,w,h" joined by "#"), audio "HEX(pcm)". No data (an empty first field) marks the end.
 */
public class VideoAndAudioCacheUtils {

    public static void saveVideo(String filePath, byte[] data, int len, long timeStamp, int dataType, int width,
                                 int height, long wallClockMs, int frameRate, int onLineNum, IVPRect[] rects) {
        StringBuilder line = hex(data, len);
        line.append(';').append(wallClockMs).append(';').append(timeStamp).append(';').append(dataType)
                .append(';').append(width).append(';').append(height).append(';').append(onLineNum).append(';');
        // A null or empty array is written as "-1".
        if (rects == null || rects.length == 0) {
            line.append("-1");
        } else {
            for (int i = 0; i < rects.length; i++) {
                if (i > 0) {
                    line.append('#');
                }
                // For example, two rects give "0,0,10,10#5,5,20,20".
                line.append(rects[i].x).append(',').append(rects[i].y).append(',')
                        .append(rects[i].width).append(',').append(rects[i].height);
            }
        }
        append(filePath, line);
    }

    public static void saveAudio(String filePath, byte[] data, int len) {
        append(filePath, hex(data, len));
    }

    private static StringBuilder hex(byte[] data, int len) {
        // Two hex characters per byte, plus room for the numeric fields that follow.
        StringBuilder sb = new StringBuilder(len * 2 + 64);
        for (int i = 0; i < len; i++) {
            // Only the first len bytes are written, high nibble first in lowercase; byte 0xAF
            // (-81) becomes "af", because & 0xf drops the sign bits that the shift carries down.
            sb.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
        }
        return sb;
    }

    private static synchronized void append(String filePath, CharSequence line) {
        try (FileWriter out = new FileWriter(filePath, true)) {
            out.append(line).append('\n');
        } catch (IOException e) {
            // On failure the stack trace is printed and the line is lost; the caller gets no
            // signal.
            e.printStackTrace();
        }
    }
}
